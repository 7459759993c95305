/*
 * Holds the offline model directory and a type string; initData settles the directory the engine
 * loads from.
 */
package cn.gardario.asr.mix;

import android.content.Context;

import java.io.File;

/**
 * Where the offline engine's model files live, and of which type.
 */
public class ModelData {
	private String modelDir = "";
	private String modelType = "";

	public void setModelDir(String dir) {
		modelDir = dir;
	}

	public String getModelDir() {
		return modelDir;
	}

	public void setModelType(Context context, String type) {
		modelType = type;
	}

	/**
	 * Makes sure the model directory exists.
	 */
	public boolean initData(Context context) {
		// An empty name is replaced by the app's files directory, and the replacement stays in
		// modelDir for getModelDir.
		if (modelDir.isEmpty()) {
			modelDir = context.getFilesDir().getAbsolutePath();
		}
		File dir = new File(modelDir);
		// An existing directory passes without mkdirs; a path that names an existing file fails.
		return dir.isDirectory() || dir.mkdirs();
	}
}
