/*
 * Wraps the native local recognition library, which the static block loads when the class is
 * loaded. Each instance guards its native calls with an initialized flag. initialize releases any
 * earlier native state and sets the flag only when native init returns 0. Until then the guarded
 * methods return -1 without reaching native code; resetModel returns -1000, lookup null and
 * fetchResult an empty string. A session is startRecognition, repeated feedAudio, then
 * stopRecognition and fetchResult, or cancelRecognition instead. Static helpers check resource
 * CRCs, compile user data through a compiler handle that is destroyed after compiling, and shift
 * engine codes into a fixed negative range.
 */
package cn.gardario.asrfix;

import cn.gardario.asr.util.Logger;

/**
 * 本地识别引擎JNI层接口类<br>
 */

public class JniAsrFix {

    public final static int RESULT_OK = 0;
    public final static int RESULT_ACTIVE = 1;	
    public final static int RESULT_FINISHED = 2;
    public final static int RESULT_CANCELLED = 3;
    public final static int ERROR_GENERIC = -1;
    /**
     * Error codes count down from -1, so ERROR_INVALID_ARG is -2 and ERROR_NETWORK is -8.
     */
    public final static int ERROR_INVALID_ARG = ERROR_GENERIC - 1;
    public final static int ERROR_NOT_INITIALIZED = ERROR_GENERIC - 2;
    public final static int ERROR_IO = ERROR_GENERIC - 3;
    public final static int ERROR_MEMORY = ERROR_GENERIC - 4;
    public final static int ERROR_TIMEOUT = ERROR_GENERIC - 5;
    public final static int ERROR_LICENSE = ERROR_GENERIC - 6;
    public final static int ERROR_NETWORK = ERROR_GENERIC - 7;
    
    public final static int ERROR_BASE = -63600;
    /**
     * ERROR_MIN is -63999, so clampErrorCode always returns a value from -63999 to -63600.
     */
    public final static int ERROR_MIN = ERROR_BASE - 399;
    
    public final static int MODE_DEFAULT = 0;
    public final static int MODE_1 = 1;
    public final static int MODE_2 = 2;
    public final static int MODE_3 = 3;
    public final static int MODE_4 = 4;
    public final static int MODE_5 = 5;
    public final static int MODE_6 = 6;
    public final static int MODE_7 = 7;
    public final static int MODE_8 = 8;
    public final static int MODE_9 = 9;

    /**
     * STATE_IDLE equals RESULT_OK (0), the value native init returns on success.
     */
    private final static int STATE_IDLE = RESULT_OK;
    private final static int STATE_FAILED = -1;
    private final static int STATE_STOPPED = -2;
    private final static int STATE_ABORTED = -3;

    /* Checks the CRC of a resource file
     * Return:
     *    0: success
     * */
    private static native int crcCheck(String resourceFile);

    private native int init(String resourceDir, String nativeLibsDir);

    private native int setOptionInt(int optionId, int value);

    private native int setOptionString(int optionId, String value);

    private native int start(String grammar, int backup);

    private native int isactive(byte abyte0[], int i);

    private native int recognize(byte abyte0[], int i);

    private native int stop();

    private native String getResult();
    
    private native int cancel();
    
    public native static String getVersion();

    private native void release();

    private native int reset(String netModel,String localModel);

    private native String search(String grammar, String input);

    public native static int compileDecodeNet(String input, String output);

    public native static long initUserDataCompiler(String resourceDir);

    public native static int compileUserData(long worker, String names, String listName,String output);

    public native static void destroyUserDataCompiler(long mapIdx);

    public native static String getTagsInfo(long mapIdx);

    static {
        System.loadLibrary("asrfix");
    }

    /**
     * Set only by a successful initialize and cleared by releaseResources; every public instance
     * method except initialize checks it before any native call.
     */
    private boolean initialized = false;

    private void prepareStart() {
        // The isActive and cancelRecognition calls run only when not initialized, and then both
        // return -1 at once without calling native code.
        if (!initialized) {
        	 isActive(null, 0);
        	cancelRecognition();
        }
    }
    
    public static boolean isCrcValid(String resourceFile) {
    	// Only a native result of 0 counts as valid; any other code gives false.
    	if(crcCheck(resourceFile) == 0) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Initialize the local recognizer<br>
     * @param resourceDir
     * @param nativeLibsDir
     * @return an integer indicating the initialization result
     */
    public int initialize(final String resourceDir, final String nativeLibsDir){
    	// releaseResources clears the flag first, so a failed init leaves the instance
    	// uninitialized rather than still marked ready from before.
    	releaseResources();
        final int initResult = init(resourceDir, nativeLibsDir);
        if(initResult == STATE_IDLE) {
            initialized = true;
        }
        return initResult;
    }

    /**
     * 查询Model是否已经初始化<br>
     * @return 句柄是否已经被初始化
     */
    public boolean isInitialized(){
    	return initialized;
    }

    /**
     * 初始化用户语法数据<br>
     * @param fstName
     * @param udbName
     * @return int类型的错误码
     */
    public int resetModel(String fstName, String udbName) {
        // -1000 marks an uninitialized instance here, unlike the -1 the other guarded methods
        // return.
        if(initialized){
        	return reset(fstName, udbName);
        }
    	return -1000;
    }

    /**
     * 识别过程启动<br>
     * @param bnfName 语法名字
     * @param daemonOption
     * @return int类型的错误码
     */
    public int startRecognition(String bnfName, int daemonOption) {
    	prepareStart();
        if (!initialized) {
            return -1;
        }
        return start(bnfName, daemonOption);
    }

    /**
     * 预识别检验<br>
     * @param data
     * @param len
     * @return int类型的错误码
     */
    public int isActive(byte[] data, int len) {
        if (!initialized)
            return -1;
        return isactive(data, len);
    }

    /**
     * 识别过程中实时将录音数据采样提交给识别器<br>
     * @param data
     * @param len
     * @return int类型的错误码
     */
    public int feedAudio(byte [] data, int len) {
        if (!initialized)
            return -1;
        return recognize(data, len);
    }

    /**
     * 停止识别并启动识别结果<br>
     * @return int类型的错误码
     */
    public int stopRecognition() {
        if (!initialized)
            return -1;
        return stop();
    }

    /**
     * 取消识别过程<br>
     * @return int类型的错误码
     */
    public int cancelRecognition() {
        if (!initialized)
            return -1;
        return cancel();
    }

    /**
     * 单词查找<br>
     */
    public String lookup(String bnfName, String udbName) {
    	if (initialized) {
    		return search(bnfName, udbName);
    	}
    	return null;
    }

    /**
     * 设置识别器的参数<br>
     * @param optionId
     * @param value
     * @return int类型的错误码
     */
    public int setIntOption(int optionId, int value) {
        if (!initialized)
            return -1;
        return setOptionInt(optionId, value);
    }

    /**
     * 设置识别器的参数<br>
     * @param optionId
     * @param value
     * @return int类型的错误码
     */
    public int setStringOption(int optionId, String value) {
        if (!initialized)
            return -1;
        return setOptionString(optionId, value);
    }

    /**
     * 获取识别结果<br>
     * @return 识别结果
     */
    public String fetchResult() {
    	// An uninitialized instance yields an empty string here, while lookup yields null.
    	if (initialized) {
    		return getResult();
    	} else {
    		return "";
    	}
    }

    /**
     * Force release the resources<br>
     */
    public void releaseResources(){
        // Only an initialized instance calls the native release, so a second call does nothing.
        if (initialized) {
            release();
            initialized = false;
        }
    }

    public static int compileUserDataFiles(String keyfile, String netfile, String mapfile, String fstfile) {
    	long mapIdx = 0;
    	Logger.i("compile  initUserDataCompiler");
    	mapIdx = initUserDataCompiler(mapfile);
    	// A zero handle means no compiler was created; -1 is returned and there is nothing to
    	// destroy.
    	if(mapIdx == 0) {
    		return -1;
    	}
    	Logger.i("compile  compileUserData");
    	int err = compileUserData(mapIdx, keyfile, netfile, fstfile);
    	Logger.i("compile  destroyUserDataCompiler");
    	// The handle is destroyed whatever compileUserData returned, and its code is passed back
    	// unchanged.
    	destroyUserDataCompiler(mapIdx);
    	return err;
    }
    
    public static int clampErrorCode(int errorCode) {
        // Example: 5 becomes -63595, which is above ERROR_BASE, so it is set to -63998. -500
        // becomes -64100, which is below ERROR_MIN, so it is set to -63999. -10 gives -63610 and 0
        // gives -63600, both unchanged.
        errorCode += ERROR_BASE;
        if (errorCode > ERROR_BASE) {
            errorCode = ERROR_MIN + 1;
        } else if (errorCode < ERROR_MIN) {
            errorCode = ERROR_MIN;
        }
        return errorCode;
    }

}
