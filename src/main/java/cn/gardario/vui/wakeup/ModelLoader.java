/*
 * Makes sure the wake-up model files exist under WakeUpConfig.modelDir with the expected MD5, and
 * copies them out of the app's assets when a file is absent or mismatched. initModels picks one of
 * two tables, maps each row index to an asset directory and calls loadModel per file, stopping at
 * the first failure. loadModel checks an existing file with FileChecksum and otherwise hands off
 * to copyAssetsToFile.
 */
package cn.gardario.vui.wakeup;

import android.content.Context;

import cn.gardario.asr.utils.FileChecksum;
import cn.gardario.common.FileTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.WakeUpConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ModelLoader {
	/**
	 * Each row is a target file name and the MD5 its copy must match; row order matters because
	 * initModels picks the asset directory from the row index.
	 */
	private final String[][] modelsMain = {
    		{ "am.dat", "664b6f97b1ef49eee85d6468bcadca81" },
    		{ "wakeup.dat", "0c0bc0b745c89ce056ded4d036079dfd" },
    };
    
    /**
     * Used instead of modelsMain when initModels gets bTestMode true; only the first row's
     * checksum differs.
     */
    private final String[][] modelsAlt = {
    		{ "am.dat",  "7e90673c681b177f342dc025151b1bb0" },
    		{ "wakeup.dat", "0c0bc0b745c89ce056ded4d036079dfd" },
    };
    private static ModelLoader instance;
    
    public static ModelLoader getInstance() {
    	if(null == instance) {
    		instance = new ModelLoader();
    	}
    	return instance;
    }
    public static boolean loadModel(Context context, String srcDir, String filename, String md5, boolean checkOnly) {
        String filePath = WakeUpConfig.modelDir + filename;
		File f = null;
		// With checkOnly true this check is skipped and the file is rewritten from assets.
		if (false == checkOnly) {
			f = new File(filePath);
			if (f.exists()) {
				if (FileChecksum.matches(md5, f)) {
					LogUtil.e("WakeUpModelData", "checkMD5 model file " + filePath + " is ok");
					return true;
				} else {
					LogUtil.e("WakeUpModelData", "reset model file " + filePath);
					return copyAssetsToFile(context, srcDir, filePath);
				}
			}
		}
		return copyAssetsToFile(context, srcDir, filePath);
    }
    /**
	 * 将 assets 目录下的文件依次写入到指定路径的文件中
	 */
	public static boolean copyAssetsToFile(Context context, String sAssetsName,
			String wirtePath) {
		InputStream fis = null;
		FileOutputStream fos = null;
		try {
			/* 设置写入的路径和文件名 */
			FileTool.isPathValid(wirtePath);
			File wf = new File(wirtePath);
			// Every file listed under the asset directory is appended, in list order, to the one
			// output stream, so the target becomes the concatenation of that directory's files.
			String[] fileNames = context.getAssets().list(sAssetsName);
			/* 输出文件流 */
			fos = new FileOutputStream(wf);
			/* 写入到wirtePath */
			byte[] buffer = new byte[1024 * 10];
			for (int i = 0; i < fileNames.length; i++) {
				fis = context.getAssets().open(sAssetsName + "/" + fileNames[i]);
				int bufferSize = 0;
				while ((bufferSize = fis.read(buffer, 0, buffer.length)) > 0) {
					fos.write(buffer, 0, bufferSize);
				}
			}
			fis.close();
			fis = null;
			fos.close();
			fos = null;
		} catch (Exception e) {
			LogUtil.d("WakeUpModelData", "init asr model error");
			e.printStackTrace();
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

    public boolean initModels(Context context, boolean bTestMode) {
    	String srcPath = "";
        if (false == bTestMode) {
        	for (int i = 0; i < modelsMain.length; ++i) {
    		  	String name = modelsMain[i][0];
    		  	String md5 = modelsMain[i][1];
				// Example: row 0 copies from asset directory am0 into am.dat, and row 1 copies
				// from wakeup into wakeup.dat.
				if (i == 0) {
					srcPath = "am0";
				}
				else if (i == 1) {
					srcPath = "wakeup";
				}
				
				if (false == loadModel(context, srcPath, name, md5, false)) {
					LogUtil.d("WakeUpModelData", "ModelData initModel error:" + name);
					return false;
				}
            }
        } else {
        	for (int i = 0; i < modelsAlt.length; ++i) {
      		  	String name = modelsAlt[i][0];
      		  	String md5 = modelsAlt[i][1];
  				if (i == 0) {
  					srcPath = "am1";
  				}
  				else if (i == 1) {
  					srcPath = "wakeup";
  				}
  				
  				if (false == loadModel(context, srcPath, name, md5, false)) {
  					LogUtil.d("WakeUpModelData", "ModelData initModel error:" + name);
  					return false;
  				}
            }
        }
        return true;
    }
}
