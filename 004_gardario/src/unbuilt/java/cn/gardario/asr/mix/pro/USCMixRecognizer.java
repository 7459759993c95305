/*
 * Extends MixRecognizer with a far-field option and passes parsed partial results, upload errors
 * and recording stop to a USCRecognizerListener. setOption and setFarFeild defer to the superclass
 * first and act only on its answer. Every callback checks recognizerListener, so results reach it
 * only after setListener has stored it.
 */
package cn.gardario.asr.mix.pro;

import android.content.Context;
import android.text.TextUtils;

import cn.gardario.asr.mix.MixRecognizer;
import cn.gardario.asr.utils.LogUtil;

import java.util.Map;

public class USCMixRecognizer extends MixRecognizer {
    /**
     * Option id handled in setOption below. Its value must be a Boolean.
     */
    public static final int OPTION_SET_FAR_FEILD = 0x14b;

    private static final String TAG = "USCMixRecognizer";

    private USCRecognizerListener recognizerListener;

    public USCMixRecognizer(Context context, String host) {
        super(context, host);
    }

    @Override
    public boolean setOption(int id, Object option) {
        // The superclass gets the first chance at every id. Only ids it rejects reach the switch.
        if (super.setOption(id, option))
            return true;
        switch (id) {
            case OPTION_SET_FAR_FEILD:
                // A non-Boolean value throws ClassCastException here, and a null value throws
                // NullPointerException on unboxing.
                setFarFeild((Boolean) option);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean loadModel(String languageRes) {
        if (super.loadModel(languageRes))
            return true;
        return false;
    }

    @Override
    public boolean setFarFeild(boolean isFarField) {
        // If the superclass refuses the change, the engine language is left as it was and false is
        // returned.
        if (!super.setFarFeild(isFarField))
            return false;
        if (isFarField) {
            asrEngine.setLanguage("far_feild");
        } else {
            asrEngine.setLanguage("chinese");
        }
        return true;
    }

    @Override
    public Object getOption(int id) {
        return super.getOption(id);
    }

    /**
     * The local copy is needed because onPartialResult, handleUploadError and onRecordingStop read
     * this field rather than the superclass's listener.
     */
    public void setListener(USCRecognizerListener listener) {
        super.setListener(listener);
        this.recognizerListener = listener;
    }

    @Override
    protected void onPartialResult(String text, boolean isLast) {
        // Nothing is delivered unless the parser accepts the text. The parser's results list and
        // resultId are then passed on together.
        if (recognizerListener != null && resultParser.parse(text)) {
            logResultData(text);
            recognizerListener.onFixResult(resultParser.results, resultParser.resultId);
        }
    }

    @Override
    protected void onRecordingStart() {
        // ignore
    }

    @Override
    public void setNetUserData(Map localAppList) {
        super.setNetUserData(localAppList);
    }

    @Override
    protected void handleUploadError(int code) {
        if (recognizerListener != null) {
            recognizerListener.onUploadUserData(errorFactory
                    .createProfessionError(code));
        }
    }

    @Override
    protected void onRecordingStop() {
        if (recognizerListener != null) {
            recognizerListener.onRecordingStop();
        }
    }

    @Override
	public void setFrontResetCacheByteTime(int fResetCacheByteTime) {
		super.setFrontResetCacheByteTime(fResetCacheByteTime);
	}

	/**
	 * Joins the parsed results with tabs and appends the result id. For example, results ["a","b"]
	 * with id 7 become "a\tb\t7". Nothing happens unless a log listener is set.
	 */
	private void logResultData(String text) {
        if (this.logListener != null) {
            String logResult = "";
            for (int i = 0; i < resultParser.results.size(); i++) {
                if (!TextUtils.isEmpty(logResult))
                    logResult += "\t";
                logResult += resultParser.results.get(i);
            }
            LogUtil.d(TAG, "doLogData : " + logResult + "\t" + resultParser.resultId);
            this.logListener.onLogData(5, 2, logResult + "\t" + resultParser.resultId);
        }
    }
}
