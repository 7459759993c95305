package cn.gardario.asr.fix.pro;

import android.content.Context;

import java.util.List;

/**
 * Every method here does nothing and returns a fixed failure value: false, null, -1 or an empty
 * string.
 */
public class USCFixRecognizer {

    public USCFixRecognizer(Context context, String sync_flag) {

    }

    public void setListener(USCRecognizerListener listener) {

    }

    public boolean initModel() {
        return false;
    }

    public boolean loadModel(String modelName) {
        return false;
    }

    public boolean isExistUserData() {
        return false;
    }

    public boolean setOption(int optionId, Object value) {
        return false;
    }

    public Object getOption(int optionId) {
        return null;
    }

    public void start(String grammar) {

    }

    public void stop() {

    }

    public void cancel() {

    }

    public void release() {

    }

    public static String getVersion() {
        return "";
    }

    /**
     * Always returns -1, whatever user data is passed.
     */
    public int setUserData(String userData) {
        return -1;
    }

    public int setUserData(String name, String fileDir) {
        return -1;
    }
	
	public int setUserData(String keyword_array_name, String top_net_name, String word_tree_name) {
        return -1;
    }

    public List getRecordingData() {
        return null;
    }

    public void setVADTimeout(int timeout, int params) {

    }

    public boolean updateFixMode(String fixId, List words) {
        return false;
    }

	/**
	 * Always returns -1, and the model is never reset.
	 */
	public int reset(String modelName, String userData) {
		return -1;
	}
	
}
