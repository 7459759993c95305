/*
 * Wraps one of three speech engines, chosen once in the constructor from
 * RecognizerPreference.recognizerType: a mixed online/offline engine, an online-only engine or an
 * offline-only engine. The callbacks of whichever engine exists are funnelled into shared handle*
 * methods. Those methods post RecognizerListener calls to the main looper, so the listener hears
 * the mixed and offline model-init notices on a worker thread and everything else on the main
 * thread. Online text is accumulated from partial results. When the online engine ends, that text
 * is either turned into a protocol string by the listener or sent to a SemanticQueryThread whose
 * answer comes back through pvrListener. Offline text is stored on each fix result and delivered
 * when the offline engine ends. Expected call order is constructor, setRecognizerListener, then
 * startRecognition followed by stopRecognition or cancelRecognition for each utterance, and
 * release last.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.gardario.asr.fix.pro.USCFixRecognizer;
import cn.gardario.asr.mix.pro.USCMixRecognizer;
import cn.gardario.asr.mix.pro.USCRecognizerListener;
import cn.gardario.audio.AudioFocusHelper;
import cn.gardario.common.USCError;
import cn.gardario.common.logpush.USCLogPush;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.RecognizerPreference;
import cn.gardario.pro.USCRecognizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Recognizer {

    private static final String TAG = "Recognizer";

    /**
     * Shared by every instance; it names recording files by the local time to the second.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
            "yyyy_MM_dd_HH_mm_ss", Locale.getDefault());

    private String appKey = "";
    private String userId = "";
    private String appSecret = "";
    private String imei = "";
    private String channel = "";
    /**
     * mode and type are set by startRecognition or putCustomText; type is handed to the listener's
     * online and offline protocol translation.
     */
    private String mode;
    private String type;
    private String profile = "";
    private String latitude = "";
    private String longitude = "";
    private String address = "";

    private String userTag = "";
    private String scenario = "";
    private String extraInfo = "";
    private String extraData = "";

    private Handler mainHandler;

    /**
     * At most one of these three engine references is non-null after construction, and none if the
     * preference names no known type. Public methods test them in the order mix, online, offline
     * and act on the first one found.
     */
    private USCMixRecognizer mixRecognizer = null;
    private USCFixRecognizer fixRecognizer = null;
    private USCRecognizer uscRecognizer = null;
    /**
     * The semantic query in flight, if any. It is cancelled before a new query starts and by
     * cancelRecognition, and stopped by stopRecognition.
     */
    private SemanticQueryThread pvrRequest = null;
    /**
     * Nothing in the class assigns this field, so it stays true. When false, handleFixEnd and the
     * empty-translation branch of handleNetEnd return before any semantic result is sent.
     */
    private boolean pvrEnabled = true;
    /**
     * Set by cancelRecognition and cleared by startRecognition and putCustomText. It suppresses
     * online end handling and semantic results that arrive after a cancel.
     */
    private boolean resultCanceled;
    /**
     * Written by cancelRecognition; handleCancel reports onCancel to the listener only while it is
     * true.
     */
    private boolean cancelCallback = true;
    /**
     * Concatenation of every partial online result since the last startRecognition, or the text
     * given to putCustomText.
     */
    private String onlineResult = "";
    /**
     * Last offline result built by handleFixResult, cleared by startRecognition and read by
     * handleFixEnd.
     */
    private String offlineResult = "";
    /**
     * Comma-joined model list passed to start() of the mixed and offline engines; only
     * setRecognizerModel with a mixed engine ever fills it.
     */
    private String recognizerModel = "";
    private String userInfo1 = null;
    private String userInfo2 = null;
    private String position;
    private AudioFocusHelper audioFocusHelper;

    private RecognizerListener recognizerListener = null;

    /**
     * Adapter for the mixed engine. onSpeechStart and onRecordingDataStart are ignored,
     * onRecordingStop passes no buffer because handleRecordingStop fetches audio from the engine
     * itself, and onCancel is the only cancel path for this engine.
     */
    private USCRecognizerListener mixListener = new USCRecognizerListener() {

        @Override
        public void onUpdateVolume(int value) {
            handleUpdateVolume(value);
        }

        @Override
        public void onVADTimeout() {
            handleVadTimeout();
        }

        @Override
        public void onSpeechStart() {
        }

        @Override
        public void onRecordingStop() {
            handleRecordingStop(null);
        }

        @Override
        public void onRecordingDataStart() {

        }

        @Override
        public void onRecognizerStart() {
            handleRecognizerStart();
        }

        @Override
        public void onNetResult(String result, boolean last) {
            handleNetResult(result, last);
        }

        @Override
        public void onNetEnd(USCError error) {
            handleNetEnd(error);
        }

        @Override
        public void onFixResult(List result, float s) {
            handleFixResult(result, s);
        }

        @Override
        public void onFixEnd(USCError error) {
            handleFixEnd(error);
        }

        @Override
        public void onUploadUserData(USCError error) {
            handleUploadUserData(error);
        }

        @Override
        public void onCancel() {
            handleCancel();
        }
    };

    /**
     * Adapter for the online-only engine. Its onResult and onEnd share the online handlers with
     * the mixed engine, and its onRecordingStop hands over the captured audio buffer directly.
     */
    private cn.gardario.pro.USCRecognizerListener uscListener = new cn.gardario.pro.USCRecognizerListener() {

        @Override
        public void onUpdateVolume(int volume) {
            handleUpdateVolume(volume);
        }

        @Override
        public void onVADTimeout() {
            handleVadTimeout();
        }

        @Override
        public void onSpeechStart() {
        }

        @Override
        public void onResult(String result, boolean last) {
            handleNetResult(result, last);
        }

        @Override
        public void onRecordingStop(List buffer) {
            handleRecordingStop(buffer);
        }

        @Override
        public void onRecognizerStart() {
            handleRecognizerStart();
        }

        @Override
        public void onEnd(USCError error) {
            handleNetEnd(error);
        }

        @Override
        public void onUploadUserData(USCError error) {
            handleUploadUserData(error);
        }

    };

    /**
     * Adapter for the offline-only engine; results and end go through the same fix handlers the
     * mixed engine uses.
     */
    private cn.gardario.asr.fix.pro.USCRecognizerListener fixListener = new cn.gardario.asr.fix.pro.USCRecognizerListener() {

        @Override
        public void onUpdateVolume(int volume) {
            handleUpdateVolume(volume);
        }

        @Override
        public void onVADTimeout() {
            handleVadTimeout();
        }

        @Override
        public void onRecordingDataStart() {
        }

        @Override
        public void onRecordingStop() {
            handleRecordingStop(null);
        }

        @Override
        public void onRecognizerStart() {
            handleRecognizerStart();
        }

        @Override
        public void onResult(List result, float s) {
            handleFixResult(result, s);
        }

        @Override
        public void onEnd(USCError error) {
            handleFixEnd(error);
        }

    };

    /**
     * Both paths check resultCanceled, so nothing reaches the listener after a cancel. Errors are
     * posted to the main thread.
     */
    private ResultCallback pvrListener = new ResultCallback() {
        @Override
        public void onSuccess(final String result) {
            // This runs on the query thread; handleOnlinePvrResult does the post to the main
            // thread for the success path.
            if (resultCanceled) {
                LogUtil.w(TAG, "mResultCancel= " + resultCanceled + ", Recognizer has been canceled!");
                return;
            }

            handleOnlinePvrResult(result);
        }

        @Override
        public void onError(final ErrorUtil error) {
            if (resultCanceled) {
                LogUtil.w(TAG, "mResultCancel= " + resultCanceled + ", Recognizer has been canceled!");
                return;
            }
            postToMain(new Runnable() {
                @Override
                public void run() {
                    if (recognizerListener != null) {
                        recognizerListener.onError(1, error);
                    }
                }
            });
        }
    };

    /**
     * appId goes to the engine constructor, while userId, appSecret and appKey are kept only for
     * the semantic query built in handleNetEnd.
     */
    public Recognizer(Context context, String appId, String userId, String appSecret, String appKey) {
        this.userId = userId;
        this.appSecret = appSecret;
        this.appKey = appKey;

        // Both preference stores must be initialised before recognizerType and the other settings
        // are read below.
        PrivatePreference.init(context);
        RecognizerPreference.init();

        // All listener callbacks except the mix and fix init notifications are posted
        // to the main looper through this handler.
        mainHandler = new Handler(context.getMainLooper());

        if (RecognizerPreference.recognizerType
                .equals("RECOGNIZER_TYPE_MIX")) {
            uscRecognizer = null;
            fixRecognizer = null;

            mixRecognizer = new USCMixRecognizer(context, appId);

            LogUtil.d(TAG, "mix sdk version:" + USCMixRecognizer.getVersion());
            LogUtil.d(TAG, "asrfix so version:" + mixRecognizer.getFixEngineVersion());

            if (RecognizerPreference.asrRecognizerDomain != null
                    && !RecognizerPreference.asrRecognizerDomain.equals("")) {
                mixRecognizer.setNetEngine(RecognizerPreference.asrRecognizerDomain);
                LogUtil.d(TAG, "recognizer domain:" + RecognizerPreference.asrRecognizerDomain);
            }

            mixRecognizer.setListener(mixListener);
            // Each setOption call passes a numeric key defined by the engine library; the two
            // debug switches come from private preferences and default to false.
            mixRecognizer.setOption(30,
                    PrivatePreference.getBooleanValue("super_debug", false));
            mixRecognizer.setOption(31,
                    PrivatePreference.getBooleanValue("write_log", false));
            mixRecognizer.setOption(3, false);
            mixRecognizer
                    .setVADTimeout(RecognizerPreference.vadTimeoutBeforeTalk,
                            RecognizerPreference.vadTimeoutAfterTalk);
            mixRecognizer.setNetGetResultTimeout(RecognizerPreference.netGetResultTimeout);
            mixRecognizer.setFrontResetCacheByteTime(RecognizerPreference.frontResetCacheByteTime);
            mixRecognizer.setOption(300, false);
            mixRecognizer.getParams().setVADEnabled(true);

            // initModel runs on a new thread so the constructor returns at once. onModelLoaded and
            // onInitDone are called on that worker thread, not the main thread, and they fire even
            // when initModel returns false. The listener field is read when the thread reaches
            // these calls, so a listener set soon after construction can still receive them.
            Thread t = new Thread() {

                @Override
                public void run() {
                    super.run();
                    LogUtil.d(TAG, "UscMixRecognizer initModel");
                    boolean b = mixRecognizer.initModel();
                    LogUtil.d(TAG, "UscMixRecognizer initModel done, result: " + b);
                    if (recognizerListener != null) {
                        recognizerListener.onModelLoaded();
                    }
                    if (recognizerListener != null) {
                        recognizerListener.onInitDone();
                    }
                }
            };
            t.start();
        } else if (RecognizerPreference.recognizerType
                .equals("RECOGNIZER_TYPE_USC")) {
            mixRecognizer = null;
            fixRecognizer = null;

            uscRecognizer = new USCRecognizer(context, appId);
            LogUtil.d(TAG, "usc sdk version:" + USCRecognizer.getVersion());
            if (RecognizerPreference.asrRecognizerDomain != null
                    && !RecognizerPreference.asrRecognizerDomain.equals("")) {
                uscRecognizer.setEngine(RecognizerPreference.asrRecognizerDomain);
            }
            uscRecognizer.setListener(uscListener);
            uscRecognizer.setVADTimeout(RecognizerPreference.vadTimeoutBeforeTalk,
                    RecognizerPreference.vadTimeoutAfterTalk);
            uscRecognizer.setSampleRate(RecognizerPreference.uploadSampleRate);
            // A recording rate of exactly 8000 adds one more engine option; any other rate leaves
            // it unset.
            if (RecognizerPreference.recordingSampleRate == 8000) {
                uscRecognizer.setOption(46, null);
            }
            uscRecognizer.setTimeout(RecognizerPreference.netGetResultTimeout);
            uscRecognizer.setOption(41, false);
            // Posted, so that the listener set right after the constructor hears it.
            postToMain(new Runnable() {

                @Override
                public void run() {
                    if (recognizerListener != null) {
                        recognizerListener.onInitDone();
                    }
                }
            });
        } else if (RecognizerPreference.recognizerType
                .equals("RECOGNIZER_TYPE_FIX")) {
            uscRecognizer = null;
            mixRecognizer = null;

            fixRecognizer = new USCFixRecognizer(context, appId);

            LogUtil.d(TAG, "fix sdk version:" + USCFixRecognizer.getVersion());

            fixRecognizer.setOption(3, false);

            // Same background model load as the mixed branch; the completion notices also arrive
            // on the worker thread whether or not loading worked.
            Thread t = new Thread() {

                @Override
                public void run() {
                    super.run();
                    LogUtil.d(TAG, "UscFixRecognizer initModel");
                    fixRecognizer.initModel();
                    LogUtil.d(TAG, "UscFixRecognizer initModel done!");
                    if (recognizerListener != null) {
                        recognizerListener.onModelLoaded();
                    }
                    if (recognizerListener != null) {
                        recognizerListener.onInitDone();
                    }
                }
            };
            t.start();

            fixRecognizer.setListener(fixListener);
            fixRecognizer.setVADTimeout(RecognizerPreference.vadTimeoutBeforeTalk,
                    RecognizerPreference.vadTimeoutAfterTalk);
        }

        // set record audio fileDir
        setRecordingDir(RecognizerPreference.recordingFolder);

        // set record mute
        if (RecognizerPreference.recordingMute) {
            // The helper only exists when recording mute is on; requestAudioFocus and
            // abandonAudioFocus check both conditions, so with mute off they only log.
            audioFocusHelper = new AudioFocusHelper(context);
        }
    }

    /**
     * Every posted runnable reads this field when it runs, so replacing or clearing it affects
     * callbacks that are already queued.
     */
    public void setRecognizerListener(RecognizerListener listener) {
        this.recognizerListener = listener;
    }

    /**
     * After release() clears mainHandler, every later notification is dropped with a warning.
     */
    private void postToMain(Runnable runnable) {
        if (mainHandler == null || runnable == null) {
            LogUtil.w(TAG, "mHandler: " + mainHandler + ", runnable " + runnable);
            return;
        }
        mainHandler.post(runnable);
    }

    /**
     * Focus is requested on the main thread just before the listener learns that recording
     * started, and it is given back in handleRecordingStop, handleCancel and handleError.
     */
    private void handleRecognizerStart() {
        LogUtil.d(TAG, "onRecordingStart");
        postToMain(new Runnable() {
            @Override
            public void run() {
                requestAudioFocus();
                if (recognizerListener != null) {
                    recognizerListener.onRecordingStart();
                }
            }
        });
    }

    /**
     * The listener notice is posted, but the audio file is written right away on the calling
     * engine thread. The mixed and offline engines are asked for their buffer through option 10,
     * while the online engine's buffer arrives as the argument. Each list is copied into a new
     * ArrayList before writing. Nothing is written when the recording folder is empty or the
     * buffer is null or empty.
     */
    private void handleRecordingStop(List buffer) {
        LogUtil.d(TAG, "onRecordingStop");

        postToMain(new Runnable() {
            @Override
            public void run() {
                abandonAudioFocus();
                if (recognizerListener != null) {
                    recognizerListener.onRecordingStop();
                }
            }
        });

        if (!TextUtils.isEmpty(RecognizerPreference.recordingFolder)) {
            if (mixRecognizer != null) {
                List sendBuffer = (List) mixRecognizer.getOption(10);
                if (sendBuffer != null && sendBuffer.size() > 0) {
                    writeWavFile(RecognizerPreference.recordingFolder, new ArrayList(sendBuffer));
                }
            } else if (fixRecognizer != null) {
                List sendBuffer = (List) fixRecognizer
                        .getOption(10);
                if (sendBuffer != null && sendBuffer.size() > 0) {
                    writeWavFile(RecognizerPreference.recordingFolder, new ArrayList(sendBuffer));
                }
            } else {
                if (buffer != null && buffer.size() > 0 && uscRecognizer != null) {
                    writeWavFile(RecognizerPreference.recordingFolder, new ArrayList(buffer));
                }
            }
        }
    }

    private void handleUpdateVolume(final int volume) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (recognizerListener != null) {
                    recognizerListener.onUpdateVolume(volume);
                }
            }
        });
    }

    private void handleVadTimeout() {
        LogUtil.d(TAG, "onVADTimeout");

        postToMain(new Runnable() {
            @Override
            public void run() {
                if (recognizerListener != null) {
                    recognizerListener.onVADTimeout();
                }
            }
        });
    }

    /**
     * Offline results are delivered with recognizer id 2. handleNetEnd checks resultCanceled, but
     * this method does not, so an offline end still reaches the listener after a cancel.
     */
    private void handleFixEnd(final USCError error) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    LogUtil.e(TAG, "onFixEnd: " + error);
                } else {
                    LogUtil.d(TAG, "onFixEnd: " + error);
                }

                if (error == null) {
                    String nlpResult = "";
                    if (recognizerListener != null) {
                        // The raw text goes first, and then the listener's own translation of it.
                        // The translation is sent back as the semantic result even when empty,
                        // because no query thread is used offline.
                        recognizerListener.onRecognitionResult(2,
                                offlineResult);
                        nlpResult = recognizerListener.offlineTrans2Protocol(type, offlineResult);
                    }
                    if (!pvrEnabled) {
                        return;
                    }

                    if (recognizerListener != null) {
                        recognizerListener.onPVRResult(2, nlpResult);
                    }

                } else {
                    if (TextUtils.isEmpty(error.msg)) {
                        // This fills in a default message by changing the engine's error object
                        // itself.
                        error.msg = "离线引擎识别错误";
                    }

                    if (recognizerListener != null) {
                        // Engine codes are shifted down by one million; for example, an engine
                        // code of -5 is reported as -1000005.
                        recognizerListener.onError(2,
                                new ErrorUtil(error.code - 1000000, error.msg));
                    }
                }
            }
        });
    }

    /**
     * Joins the candidate strings with newlines and puts the score on a final line. For example,
     * ["a","b"] with 0.8 gives "a\nb\n0.8". An empty item before any text adds no separator, so
     * ["","b"] gives "b\n0.8", and an empty list gives "\n0.8". A null list leaves the previous
     * result in place. The value is stored without posting and read later by the posted
     * handleFixEnd.
     */
    private void handleFixResult(final List result, final float s) {
        LogUtil.d(TAG, "onFixResult: result " + result + ", score " + s);
        if (result != null) {
            String value = "";
            for (int i = 0; i < result.size(); i++) {
                if (!TextUtils.isEmpty(value)) {
                    value = value + "\n";
                }
                value = value + (String) result.get(i);
            }
            value = value + "\n" + String.valueOf(s);
            setOfflineResult(value);
        }
    }

    private void setOfflineResult(String result) {
        // Logs the value being replaced, not the new one.
        LogUtil.d(TAG, "onFixResult: result " + offlineResult);
        offlineResult = result;
    }

    /**
     * Runs on the main thread after every partial result posted earlier, so onlineResult is
     * complete by then. On success the raw text goes out with id 1. If the listener's own
     * translation is non-empty, it is used as the semantic result. Otherwise a SemanticQueryThread
     * is started, and its answer returns through pvrListener. Errors go through handleError, which
     * posts again and gives up audio focus.
     */
    private void handleNetEnd(final USCError error) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    LogUtil.d(TAG, "onNetEnd: error " + error);
                } else {
                    LogUtil.e(TAG, "onNetEnd: error " + error);
                }
                if (resultCanceled) {
                    LogUtil.w(TAG, "mResultCancel=" + resultCanceled
                            + ", Recognizer has been canceled!");
                    return;
                }
                if (error == null) {
                    String nlpResult = "";
                    if (recognizerListener != null) {
                        recognizerListener.onRecognitionResult(1,
                                onlineResult);

                        nlpResult = recognizerListener.onlineTrans2Protocol(type, onlineResult);

                    }
                    if (!TextUtils.isEmpty(nlpResult)) {
                        if (recognizerListener != null) {
                            recognizerListener.onPVRResult(1, nlpResult);
                        }
                    } else {
                        if (!pvrEnabled) {
                            return;
                        }
                        // Only one query runs at a time; an earlier one still running is cancelled
                        // so its answer cannot arrive after the new one.
                        if (pvrRequest != null) {
                            pvrRequest.requestCancel();
                        }
                        String voiceId = "";
                        // The voice id is read through option 17 of whichever engine is
                        // online-capable; with neither, or a null value, it is an empty string.
                        if (mixRecognizer != null) {
                            voiceId = (String) mixRecognizer.getOption(17);
                        } else if (uscRecognizer != null) {
                            voiceId = (String) uscRecognizer
                                    .getOptionValue(17);
                        }
                        if (voiceId == null) {
                            voiceId = "";
                        }
                        LogUtil.d(TAG, "voiceId: " + voiceId);
                        USCLogPush.addVoiceLog("voiceId", voiceId);

                        // The scenario sent with each query is always reset from the preference,
                        // replacing any value given earlier through setScenario.
                        setScenario(RecognizerPreference.nluParamScenario);
                        pvrRequest = new SemanticQueryThread(pvrListener, onlineResult, appKey, userId, appSecret, imei,
                                channel, profile, latitude, longitude, address, voiceId,
                                userInfo1, userInfo2, position, userTag,
                                scenario, extraInfo, extraData);
                        pvrRequest.setTimeouts(RecognizerPreference.nluConnectTimeout,
                                RecognizerPreference.nluReadTimeout);
                        // If a cancel set the flag while the query was being built, the thread is
                        // created but never started.
                        if (resultCanceled) {
                            LogUtil.w(TAG, "mResultCancel=" + resultCanceled
                                    + ",Recognizer has been canceled!");
                            return;
                        }
                        pvrRequest.start();
                    }

                } else {
                    if (TextUtils.isEmpty(error.msg)) {
                        error.msg = "网络异常，请重试";
                    }
                    handleError(1,
                            new ErrorUtil(error.code - 1000000, error.msg));
                }
            }
        });
    }

    /**
     * The mixed engine reaches this through its onCancel callback, while the other two engines are
     * sent here directly by cancelRecognition. Focus is always given back, but onCancel is skipped
     * after a silent cancel.
     */
    private void handleCancel() {
        LogUtil.d(TAG, "onCancel");

        postToMain(new Runnable() {
            @Override
            public void run() {
                abandonAudioFocus();
                if (cancelCallback && recognizerListener != null) {
                    recognizerListener.onCancel();
                } else {
                    LogUtil.d(TAG, "mCancelCallback: " + cancelCallback
                            + ", mRecognizerListener " + recognizerListener);
                }
            }
        });
    }

    /**
     * Recognizer ids used with this method are 1 for the online engine and 3 for an unsupported
     * mode. Offline errors call onError with 2 directly, without giving up focus.
     */
    private void handleError(final int recognizer, final ErrorUtil error) {
        LogUtil.e(TAG, "onError: recognizer " + recognizer + ", error " + error);
        postToMain(new Runnable() {
            @Override
            public void run() {
                abandonAudioFocus();
                if (recognizerListener != null) {
                    recognizerListener.onError(recognizer, error);
                }
            }
        });
    }

    /**
     * The append happens inside the posted runnable, so onlineResult is extended on the main
     * thread in arrival order. Each partial result is forwarded unchanged, not the running total.
     */
    private void handleNetResult(final String result, final boolean last) {
        LogUtil.d(TAG, "onNetResult: result " + result + ", last " + last);
        postToMain(new Runnable() {
            @Override
            public void run() {
                onlineResult += result;
                if (recognizerListener != null) {
                    recognizerListener.onRecognitionParticalResult(result);
                }
            }
        });
    }

    /**
     * Only logs the outcome of a user data upload; the listener is not told.
     */
    private void handleUploadUserData(USCError error) {
        if (error == null) {
            LogUtil.d(TAG, "onUploadUserData: success.");
        } else {
            LogUtil.e(TAG, "onUploadUserData: error " + error);
        }

    }

    /**
     * The name is built from the date-and-time pattern above plus the given suffix, so its
     * precision is one second.
     */
    private String formatFileName(String suffix) {
        return timeFormat.format(new Date(System.currentTimeMillis())) + "." + suffix;
    }

    /**
     * Builds a 44-byte WAV header for mono 16-bit PCM at 16000 Hz around the raw chunks. For
     * example, 32000 bytes of audio give subChunk2Size 32000, chunkSize 32036, blockAlign 1*16/8 =
     * 2 and byteRate 2*16000 = 32000. Null chunks add nothing to the length.
     */
    private void writeWavFile(String fileDir, List data) {
        LogUtil.d(TAG, "writeWavFile: recordingDir " + fileDir);
        int len = 0;
        if (data != null && data.size() > 0) {
            // Locking on the list keeps the size sum consistent with any other code that
            // synchronises on the same list.
            synchronized (data) {
                for (int i = 0; i < data.size(); i++) {
                    byte[] temp = (byte[]) data.get(i);
                    if (temp != null) {
                        len += temp.length;
                    }
                }
            }
        }
        WaveHeader header = new WaveHeader();
        // 长度字段 chunk_size
        header.chunkSize = len + 36;
        // 子块1的大小
        header.subChunk1Size = 16;
        // 位深
        header.bitsPerSample = 16;
        // 声道
        header.numChannels = 1;
        // 音频格式
        header.audioFormat = 1;
        // 采样率
        header.sampleRate = 16000;
        // 块对齐
        header.blockAlign = (short) (header.numChannels * header.bitsPerSample / 8);
        // 字节率
        header.byteRate = header.blockAlign * header.sampleRate;
        // 数据块大小
        header.subChunk2Size = len;
        byte[] h = null;
        try {
            h = header.getHeader();
        } catch (IOException e) {
            h = null;
        }
        File file = null;
        // A header that cannot be built, or is not 44 bytes long, switches the file extension to
        // pcm. A null header means only the raw audio is written, while a header of another length
        // is still written under the pcm name.
        if (h != null && h.length == 44) {
            file = new File(fileDir, formatFileName("wav"));
        } else {
            file = new File(fileDir, formatFileName("pcm"));
        }

        // Missing folders on the path are created first; the mkdirs result is ignored, and a
        // failure shows up as the FileNotFoundException below.
        File file_path = file.getParentFile();
        if (file_path != null) {
            file_path.mkdirs();
        }
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, false);
            bos = new BufferedOutputStream(fos);
            if (h != null) {
                bos.write(h, 0, h.length);
            }
            if (data != null && data.size() > 0) {
                synchronized (data) {
                    for (int i = 0; i < data.size(); i++) {
                        bos.write((byte[]) data.get(i));
                    }
                }
            }
            LogUtil.d(TAG, "writeRecordFile: " + file.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered stream flushes the data. The separate close of the file stream
            // covers the case where the buffered wrapper was never created.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Domain key 200 is applied to the online or mixed engine only; an offline-only instance
     * ignores the call.
     */
    public void setUscDomain(String domain) {
        LogUtil.d(TAG, "setUscDomain: domain " + domain);
        if (uscRecognizer != null) {
            uscRecognizer.setOption(200, domain);
        } else if (mixRecognizer != null) {
            mixRecognizer.setOption(200, domain); }
    }

    public void setImei(String imei) {
        LogUtil.d(TAG, "setIMEI: imei " + imei);
        this.imei = imei;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setScenario(String scenario) {
        LogUtil.d(TAG, "setScenario: scene " + scenario);
        this.scenario = scenario;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setGps(String latitude, String longitude) {
        LogUtil.d(TAG, "setGPS: lat " + latitude + ", lng " + longitude);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Reports the mode that matches the configured engine type and falls back to MODE_ONLINE for
     * an unknown type; it does not reflect the mode passed to startRecognition.
     */
    public String getMode() {
        if ("RECOGNIZER_TYPE_MIX".equals(RecognizerPreference.recognizerType)) {
            return "MODE_MIX";
        } else if ("RECOGNIZER_TYPE_USC".equals(RecognizerPreference.recognizerType)) {
            return "MODE_ONLINE";
        } else if ("RECOGNIZER_TYPE_FIX".equals(RecognizerPreference.recognizerType)) {
            return "MODE_OFFLINE";
        }
        return "MODE_ONLINE";
    }

    /**
     * The mixed engine has a dedicated setter, while the offline engine takes option 331; an
     * online-only instance ignores this.
     */
    public void setFarField(boolean enable) {
        LogUtil.d(TAG, "setFarFeild: enable " + enable);
        if (mixRecognizer != null) {
            mixRecognizer.setFarFeild(enable);
        } else if (fixRecognizer != null) {
            fixRecognizer.setOption(331, enable);
        }
    }



    /**
     * The engine's status code is only logged, never returned or reported.
     */
    public void compileFixUserData(String path, String slot, String value) {
        LogUtil.d(TAG, "compileFixUserData");
        int result = 0;
        if (mixRecognizer != null) {
            result = mixRecognizer.setUserData(path, slot, value);
        } else if (fixRecognizer != null) {
            result = fixRecognizer.setUserData(path, slot, value);
        }
        LogUtil.d(TAG, "result: " + result);
    }

    /**
     * The logging loop assumes Integer keys; the map is then handed unchanged to whichever
     * online-capable engine exists.
     */
    public void setNetUserData(Map userMap) {
        LogUtil.d(TAG, "setNetUserData");
        if (userMap != null) {
            for (Integer key : (Set<Integer>) userMap.keySet()) {
                LogUtil.d(TAG, "    key:" + key + ", value:" + userMap.get(key));
            }
        }
        if (mixRecognizer != null) {
            mixRecognizer.setNetUserData(userMap);
        } else if (uscRecognizer != null) {
            uscRecognizer.setUserData(userMap);
        }
    }

    /**
     * Joins model names with commas, so ["a","b"] becomes "a,b", and a null or empty list becomes
     * "". It returns false without loading anything when there is no mixed or offline engine.
     */
    public boolean initGrammarModel(ArrayList models) {
        LogUtil.d(TAG, "initGrammarModel: models " + models);
        StringBuffer mBuffer = new StringBuffer();
        if (models != null && models.size() > 0) {
            for (int i = 0; i < models.size(); i++) {
                if (mBuffer.length() > 0) {
                    mBuffer.append(",");
                }
                mBuffer.append((String) models.get(i));
            }
        }

        boolean result = false;
        String modelPath = mBuffer.toString();
        if (mixRecognizer != null) {
            result = mixRecognizer.loadModel(modelPath);
        } else if (fixRecognizer != null) {
            result = fixRecognizer.loadModel(modelPath);
        }
        LogUtil.d(TAG, "load models: " + modelPath + ", result: " + result);
        return result;
    }

    /**
     * key is only logged. A reset status of -1000 is reported as error -100004, any other negative
     * status as -100003, and both use recognizer id 2. Zero or positive, or no offline-capable
     * engine (status stays 0), sends nothing.
     */
    public void resetGrammarModel(String key, String model) {
        LogUtil.d(TAG, "resetGrammarModel: tag " + key + ", model: " + model);
        int j = 0;
        if (mixRecognizer != null) {
            j = mixRecognizer.reset(model, "");
        } else if (fixRecognizer != null) {
            j = fixRecognizer.reset(model, "");
        }
        LogUtil.d(TAG, "resetGrammarModel error: " + j);
        if (j == -1000) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    if (recognizerListener != null) {
                        recognizerListener.onError(2,
                                new ErrorUtil(-100004,
                                        "离线模型正在初始化，请稍后再试"));
                    }
                }
            });
        } else if (j < 0) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    if (recognizerListener != null) {
                        recognizerListener.onError(2,
                                new ErrorUtil(-100003,
                                        "数据加载中，请稍后再试"));
                    }
                }
            });
        }
    }

    /**
     * Only a mixed engine stores the list; for the other engine types the call does nothing.
     */
    public void setRecognizerModel(ArrayList models) {
        if (mixRecognizer != null) {
            StringBuffer mBuffer = new StringBuffer();
            if (models != null && models.size() > 0) {
                for (int i = 0; i < models.size(); i++) {
                    if (mBuffer.length() > 0) {
                        mBuffer.append(",");
                    }
                    mBuffer.append((String) models.get(i));
                }
            }
            recognizerModel = mBuffer.toString();
        }
    }

    /**
     * The folder is written into the static preference read by handleRecordingStop, and the active
     * engine is told to keep its recorded audio. A null or empty path is ignored, so it cannot
     * turn recording off.
     */
    public void setRecordingDir(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            RecognizerPreference.recordingFolder = filePath;

            if (mixRecognizer != null) {
                mixRecognizer.setOption(10, true);
            } else if (uscRecognizer != null) {
                uscRecognizer.setRecordingDataEnable(true);
            } else if (fixRecognizer != null) {
                fixRecognizer.setOption(10, true);
            }
        }
    }

    public void setVadTimeout(int before, int after) {
        if (mixRecognizer != null) {
            mixRecognizer.setVADTimeout(before, after);
        } else if (uscRecognizer != null) {
            uscRecognizer.setVADTimeout(before, after);
        } else if (fixRecognizer != null) {
            fixRecognizer.setVADTimeout(before, after);
        }
    }

    public void setLanguage(String language) {
        if (mixRecognizer != null) {
            mixRecognizer.setLanguage(language);
        } else if (uscRecognizer != null) {
            uscRecognizer.setLanguage(language);
        }
    }

    /**
     * Both result buffers and the cancel flag are reset before any engine starts, so callbacks
     * from the previous session that arrive later are mixed into the new one.
     */
    public void startRecognition(String mode, String type) {
        LogUtil.d(TAG, "startRecognition: mode " + mode + ",type " + type
                + ",mRecognizerModel " + recognizerModel);

        if (mixRecognizer != null) {
            mixRecognizer.setFrameDrop(4);
        }

        this.mode = mode;
        this.type = type;

        offlineResult = "";
        onlineResult = "";
        resultCanceled = false;
        if (mixRecognizer != null) {
            // Option 1 receives 1, 2 or 0 for online, offline or mixed recognition. Any other mode
            // string is reported as error -100001 with id 3, and the engine is not started.
            if ("MODE_ONLINE".equals(this.mode)) { // 纯联网模式
                mixRecognizer.setOption(1, 1);
            } else if ("MODE_OFFLINE".equals(this.mode)) { // 纯离线模式
                mixRecognizer.setOption(1, 2);
            } else if ("MODE_MIX".equals(this.mode)) { // 混合模式
                mixRecognizer.setOption(1, 0);
            } else {
                handleError(3, new ErrorUtil(
                        -100001, "该语音识别模式不支持"));
                return;
            }
            LogUtil.d(TAG, "recognizer start");
            mixRecognizer.setFrameDrop(4);
            mixRecognizer.start(recognizerModel);
            LogUtil.d(TAG, "recognizer start end");
        } else if (uscRecognizer != null) {
            // The online-only engine accepts only MODE_ONLINE and the offline-only engine only
            // MODE_OFFLINE; any other mode gets the same unsupported-mode error.
            if ("MODE_ONLINE".equals(this.mode)) { // 纯联网模式
            } else {
                handleError(3, new ErrorUtil(
                        -100001, "该语音识别模式不支持"));
                return;
            }
            uscRecognizer.start();
        } else if (fixRecognizer != null) {
            if ("MODE_OFFLINE".equals(this.mode)) { // 纯离线模式
            } else {
                handleError(3, new ErrorUtil(
                        -100001, "该语音识别模式不支持"));
                return;
            }
            fixRecognizer.start(recognizerModel);
        } else {
            handleError(3, new ErrorUtil(
                    -100001, "该语音识别模式不支持"));
        }
    }

    /**
     * Any semantic query is told to stop and then forgotten before the engine is stopped.
     */
    public void stopRecognition() {
        LogUtil.d(TAG, "stopRecognition");

        if (pvrRequest != null) {
            pvrRequest.requestStop();
            pvrRequest = null;
        }

        if (mixRecognizer != null) {
            mixRecognizer.stop();
        } else if (uscRecognizer != null) {
            uscRecognizer.stop();
        } else if (fixRecognizer != null) {
            fixRecognizer.stop();
        }
    }

    /**
     * The flag is set before anything else, so runnables already queued by handleNetEnd or
     * pvrListener return without reporting. The mixed engine reports the cancel through its own
     * onCancel callback, while the other two engines are followed by a direct handleCancel.
     */
    public void cancelRecognition(boolean callback) {
        LogUtil.d(TAG, "cancelRecognition: callback " + callback);
        resultCanceled = true;
        cancelCallback = callback;

        if (pvrRequest != null) {
            pvrRequest.requestCancel();
            pvrRequest = null;
        }

        if (mixRecognizer != null) {
            mixRecognizer.cancel();
        } else if (uscRecognizer != null) {
            uscRecognizer.cancel();
            handleCancel();
        } else if (fixRecognizer != null) {
            fixRecognizer.cancel();
            handleCancel();
        }
    }

    /**
     * Sends given text through the semantic pipeline as if it had been recognized online. The
     * silent cancel drops any recognition in progress first. resultCanceled is then cleared, so
     * the posted handleNetEnd processes the given text.
     */
    public void putCustomText(String type, String text) {
        LogUtil.d(TAG, "putCustomText: type " + type + ", text " + text);
        // Passing false keeps handleCancel from calling onCancel for this internal cancel, and the
        // flag is reset at once so the posted end handling below is not dropped.
        cancelRecognition(false);
        resultCanceled = false;
        mode = "MODE_ONLINE";
        this.type = type;
        onlineResult = text;
        handleNetEnd(null);
    }

    public void setUserInfo(String userInfo1, String userInfo2) {
        this.userInfo1 = userInfo1;
        this.userInfo2 = userInfo2;
    }

    /**
     * Only a JSON object counts as valid, so a top-level array fails. Null is never passed in,
     * because handleOnlinePvrResult tests for empty text first.
     */
    private boolean isValidJson(String content) {
        boolean valid = false;
        try {
            new JSONObject(content);
            valid = true;
        } catch (JSONException e) {
            e.printStackTrace();
            valid = false;
        }
        return valid;
    }

    /**
     * Every query answer reaches the listener as a JSON object with id 1. Empty or null text
     * becomes an error object with code 5000, and text that is not a JSON object becomes one with
     * code 5001.
     */
    private void handleOnlinePvrResult(final String result) {
        LogUtil.d(TAG, "handOnlinePVRResult: result " + result);
        postToMain(new Runnable() {
            @Override
            public void run() {
                String temp;
                if (TextUtils.isEmpty(result)) {
                    temp = "{\"rc\": 1,"
                            + "\"text\": \"\","
                            + "\"service\": \"cn.gardario.error\","
                            + "\"code\": \"ANSWER\","
                            + "\"error\": {"
                            + "\"code\": \"5000\","
                            + "\"message\": \"暂时无法获取语义结果\""
                            + "}"
                            + "}";
                } else if (!isValidJson(result)) {
                    temp = "{\"rc\": 1,"
                            + "\"text\": \"\","
                            + "\"service\": \"cn.gardario.error\","
                            + "\"code\": \"ANSWER\","
                            + "\"error\": {"
                            + "\"code\": \"5001\","
                            + "\"message\": \"语义结果格式错误\""
                            + "}"
                            + "}";
                } else {
                    temp = result;
                }
                if (recognizerListener != null) {
                    recognizerListener.onPVRResult(1, temp);
                }
            }
        });
    }

    /**
     * Caller-supplied audio goes only to the mixed or online engine; the offline engine and null
     * or empty arrays are ignored.
     */
    public void writePcmData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        if (mixRecognizer != null) {
            mixRecognizer.writePcmData(data, 0, data.length);
        } else if (uscRecognizer != null) {
            uscRecognizer.writePcmData(data, 0, data.length);
        }
    }

    /**
     * The same switch uses option 102 on the mixed engine and option 30 on the online engine; the
     * offline engine is not touched.
     */
    public void setFrontEnabled(boolean enabled) {
        if (mixRecognizer != null) {
            mixRecognizer.setOption(102, enabled);
        } else if (uscRecognizer != null) {
            uscRecognizer.setOption(30, enabled);
        }
    }

    /**
     * Clearing mainHandler first stops new posts, but runnables already queued on the main looper
     * still run. Listeners are unhooked before the engine is released, so no late callback reaches
     * this object.
     */
    public void release() {
        LogUtil.d(TAG, "release");

        mainHandler = null;

        if (mixRecognizer != null) {
            mixRecognizer.setListener(null);
            mixListener = null;
            mixRecognizer.release();
        } else if (uscRecognizer != null) {
            uscRecognizer.setListener(null);
            uscListener = null;
        } else if (fixRecognizer != null) {
            fixRecognizer.setListener(null);
            fixListener = null;
            fixRecognizer.release();
        }

        audioFocusHelper = null;
    }

    /**
     * Called from the posted start runnable on the main thread; it does nothing unless recording
     * mute is on and the helper was created.
     */
    public void requestAudioFocus() {
        LogUtil.d(TAG, "requestAudioFocus");
        if (RecognizerPreference.recordingMute && audioFocusHelper != null) {
            audioFocusHelper.requestAudioFocus();
        }
    }

    /**
     * Paired with requestAudioFocus, and called when recording stops, when a cancel is handled and
     * when an error is handled.
     */
    public void abandonAudioFocus() {
        LogUtil.d(TAG, "abandonAudioFocus");
        if (RecognizerPreference.recordingMute && audioFocusHelper != null) {
            audioFocusHelper.abandonAudioFocus();
        }
    }
}
