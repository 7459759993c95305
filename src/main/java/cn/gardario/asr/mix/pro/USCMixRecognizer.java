/*
 * Adapts the base mixed recognizer to this listener type. The local engine is enabled at
 * construction, and a far-field option is added. The base class's local-result, recording-stop and
 * user-data hooks become listener calls. setListener stores the listener both in the base class
 * and in this class's own field, which those hooks read, so the hooks report nothing until
 * setListener has run.
 */
package cn.gardario.asr.mix.pro;

import android.content.Context;

import cn.gardario.asr.util.Logger;
import cn.gardario.asr.mix.BaseMixRecognizer;

import java.util.Map;

/**
 * 混合识别器<br>
 */

public class USCMixRecognizer extends BaseMixRecognizer {

	public final static int OPTION_SET_FAR_FEILD = 331;
	private boolean farFieldEnabled = false;
	private USCRecognizerListener listener;

	/**
	 * 构造函数<br>
	 * @param context
	 * @param syncFlag
	 */
	public USCMixRecognizer(Context context, String syncFlag) {
		super(context, syncFlag);
		fixEngine.setEnabled(true);
	}

	@Override
	public boolean setOption(int optionId, Object value) {
		// Base options take precedence; only ids the base class rejects reach the far-field check.
		if(super.setOption(optionId, value)){
			return true;
		}
		if (OPTION_SET_FAR_FEILD == optionId) {
			// value is cast directly, so it must be a Boolean.
			setFarFeild((Boolean) value);
			return true;
		}else{
			return false;
		}
    }

	@Override
	public boolean loadModel(String mode) {
		if (super.loadModel(mode)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object getOption(int optionId) {
		return super.getOption(optionId);
	}

	public void setListener(USCRecognizerListener listener) {
		super.setListener(listener);
		this.listener = listener;
	}
	
	@Override
	public boolean setFarFeild(boolean farFieldEnabled) {
		// The local model type changes only when the base class accepts the switch.
		if(!super.setFarFeild(farFieldEnabled)){
			return false;
		}
		if (farFieldEnabled) {
			fixEngine.setModelType("far_feild");
		} else {
			fixEngine.setModelType("chinese");
		}
		return true;
	}

	@Override
	protected void handleFixResult(String usrInfo, boolean isLast) {
		// A result that fails to parse is dropped without telling the listener.
		if(listener != null && fixResult.parseLines(usrInfo)){
			listener.onFixResult(fixResult.results, fixResult.confidence);
		}
	}

	@Override
	protected void handleRecordingStop() {
		if (listener != null) {
			listener.onRecordingStop();
		}
	}
	
	@Override
	protected void handleUserDataUpload(int state){
		if (listener != null) {
			listener.onUploadUserData(errorMapper.toError(state));
		}
	}
	
	@Override
	public boolean initByModelDir(String modelsDir) {
		String modelPath = null;
		
		// A null or empty dir falls back to the app's files directory, the same path
		// USCFixRecognizer uses.
		if (null != modelsDir && modelsDir.length() != 0) {
			modelPath = modelsDir + "/GardaRio/asrfix";
		} else {
			modelPath = context.getApplicationContext().getFilesDir() + "/GardaRio/asrfix";
		}
		
		modelData.setModelDir(modelPath);
		modelData.setModelType(this.context, "ml");
		
		// Only the result of initData decides success; a failure is logged and reported as false.
		boolean isSuccess = modelData.initData(context);
		if (!isSuccess) {
			Logger.e("USCMixRecognizer.initByModelDir init data fail!");
			return false;
		}
		
		return true;
	}

	@Override
	public void setNetUserData(Map userData) {
		super.setNetUserData(userData);
	}

}
