/*
 * Java face of the native wake-up library: status constants plus native methods for the engine
 * lifecycle, audio recognition, options and user-data compiling.
 */
package cn.gardario.vui.wakeup;

public class WakeUpJni {
	static {
		// Runs when the class is first initialized; if the library cannot be loaded, that first
		// use fails with UnsatisfiedLinkError.
		System.loadLibrary("wakeup");
	}

    /**
     * RecognitionThread compares the engine start result against this value.
     */
    public static final int ASR_RECOGNIZER_OK = 0;
    public static final int ASR_RECOGNIZER_NO_RESULT = 1;
    public static final int ASR_RECOGNIZER_PARTIAL_RESULT = 2;
    public static final int ASR_FATAL_ERROR = -1;
    public static final String ASR_GET_NO_RESULT = "";

	public native int init(String initPath, short threshold);
	public native int start(String keyword, String grammarPath, String fillerPath);
	public native int stop();
	public native int recognize(byte[] buffer, int length);
	public native String getResult();
	public native byte[] getpcm();
	public native void release();
	public native int setOptionInt(int dbs, int exuse);
	public native int setOptionString(int dbs, String exuse);
	
/*-----------begin----------compileUserData------------*/
    public native long initUserDataCompiler(String rootpath);
    /**
     * getTagsInfo, compileUserData and destroyUserDataCompiler take the handle that
     * initUserDataCompiler returns.
     */
    public native String getTagsInfo(long compiler);
    public native int compileUserData(long compiler, String grammarPath, String grammarName);
    public native void destroyUserDataCompiler(long compiler);
    public native int crcCheck(String filePath);
/*------------end-----------compileUserData------------*/
    
/*-----------begin----------WakeUp------------*/
    public native int isactive(byte[] buf,int timeout);
    public native int cancel();
/*-----------end------------WakeUp------------*/

}
