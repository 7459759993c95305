/*
 * Puts one of three speech engines behind a single callback-driven API; the constructor picks the
 * engine once from RecognizerPreference.recognizerType. At most one of mixRecognizer,
 * uscRecognizer and fixRecognizer is non-null, and each public method sends its call to whichever
 * engine exists through an if-else chain. Engine events arrive through three listener objects that
 * feed shared private handlers. Those handlers build up online text in onlineResult and offline
 * text in localResult, save captured audio to a file and report to the RecognizerCallback. When
 * online recognition ends and the callback supplies no final text, an OnlinePvrTask is started
 * with the user values gathered by the setters, and its result is posted to the main thread.
 * startRecognition clears both result buffers, so each session starts empty.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.gardario.asr.fix.pro.USCFixRecognizer;
import cn.gardario.asr.mix.pro.USCMixRecognizer;
import cn.gardario.asr.mix.pro.USCRecognizerListener;
import cn.gardario.common.USCError;
import cn.gardario.common.logpush.UscLogPush;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VoiceRecognizer {

    /**
     * Second-resolution, underscore-separated timestamp pattern for recording file names. Two
     * recordings saved within the same second get the same name, and the later one replaces the
     * earlier because the stream opens with append set to false.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());

    //ASR请求参数
    private String appId = "";
    /**
     * These request values are read only when onNetEnd2 builds an OnlinePvrTask. appId is filled
     * from the constructor's userId argument, not from appKey.
     */
    private String productId = "";
    private String deviceId = "";
    private String userTag = "";
    private String userGender = "";
    private String userRegion = "";
    private String latitude = "";
    private String longitude = "";
    private String userCity = "";
    /**
     * Set by startRecognition or retryOnline. recognitionType is passed to the callback's
     * getFixResult and getOnlineResult converters.
     */
    private String recognitionMode;
    private String recognitionType;
    /**
     * userSource starts as null, unlike the empty-string defaults of the other request fields.
     */
    private String userSource;
    private String mac = "";
    private String scene = "";
    private String sceneParam = "";

    //语音识别引擎
    private USCMixRecognizer mixRecognizer = null;
    private USCFixRecognizer fixRecognizer = null;
    /**
     * At most one engine is created. Every dispatching method tests the engine fields in an
     * if-else chain and acts only on the first non-null one.
     */
    private USCRecognizer uscRecognizer = null;

    private Context context = null;
    /**
     * Bound to the main looper so PVR results are delivered on the main thread. release() sets it
     * to null, and after that handleOnlinePvrResult drops results.
     */
    private Handler mainHandler = null;

    //在线PVR任务
    private OnlinePvrTask onlineTask = null;

    //结果状态管理
    private boolean resultEnabled = true;

    //存储在线、离线识别的结果
    private String onlineResult = "";
    /**
     * onlineResult grows by concatenation in onNetResult2, while saveFixResult replaces
     * localResult as a whole.
     */
    private String localResult = "";

    /**
     * May stay null, and every use is null-checked. The model-init threads read it later, so a
     * callback set just after construction may still receive onModelReady and onInitComplete.
     */
    private RecognizerCallback callback = null;

    /**
     * Comma-joined model list set by setRecognizerModel and passed to start() for the mix and fix
     * engines. It is empty until set.
     */
    private String recognizerModel = "";
    private String deviceModel;
    private String userInfo1 = null;
    private String userInfo2 = null;

    /**
     * RecognizerPreference is loaded before any of its fields are read. A recognizerType that
     * matches none of the three strings leaves every engine null, so the dispatching calls do
     * nothing and startRecognition reports error 3.
     */
    public VoiceRecognizer(Context context, String appKey, String productId, String deviceId, String userId) {
        this.productId = productId;
        this.deviceId = deviceId;
        this.appId = userId;
        PrivatePreference.init(context);
        RecognizerPreference.load();

        this.context = context;
        mainHandler = new Handler(context.getMainLooper());
        if (RecognizerPreference.recognizerType.equals("RECOGNIZER_TYPE_MIX")) {
            uscRecognizer = null;
            fixRecognizer = null;
            mixRecognizer = new USCMixRecognizer(context, appKey);
            LogUtil.d("Recognizer", "mix sdk version:" + USCMixRecognizer.getVersion());
            if (RecognizerPreference.netEngine != null
                    && !RecognizerPreference.netEngine.equals(""))
                mixRecognizer.setNetEngine(RecognizerPreference.netEngine);
            mixRecognizer.setListener(mixListener);
            mixRecognizer.setOption(3, false);
            // initModel runs on a background thread. onModelReady and then onInitComplete fire on
            // that thread, not on the main thread, once initModel returns.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    LogUtil.d("Recognizer","UscMixRecognizer initModel");
                    mixRecognizer.initModel();
                    LogUtil.d("Recognizer","UscMixRecognizer initModel done!");
                    if (callback != null) {
                        callback.onModelReady();
                    }
                    if (callback != null) {
                        callback.onInitComplete();
                    }
                }
            }.start();
            mixRecognizer.setVADTimeout(RecognizerPreference.vadFrontTimeout, RecognizerPreference.vadBackTimeout);
            mixRecognizer.setSampleRate(RecognizerPreference.sampleRate);
            mixRecognizer.setNetGetResultTimeout(RecognizerPreference.netTimeout);
        } else if (RecognizerPreference.recognizerType.equals("RECOGNIZER_TYPE_USC")) {
            mixRecognizer = null;
            fixRecognizer = null;
            uscRecognizer = new USCRecognizer(context, appKey);
            LogUtil.d("Recognizer", "usc sdk version:" + USCRecognizer.getVersion());
            if (RecognizerPreference.netEngine != null
                    && !RecognizerPreference.netEngine.equals(""))
                uscRecognizer.setEngine(RecognizerPreference.netEngine);
            uscRecognizer.setListener(uscListener);
            uscRecognizer.setVADTimeout(RecognizerPreference.vadFrontTimeout, RecognizerPreference.vadBackTimeout);
            uscRecognizer.setSampleRate(RecognizerPreference.sampleRate);

            // 8k采样率时打开对应选项
            if (RecognizerPreference.audioSampleRate == 8000) {
                uscRecognizer.setOption(46, null);
            }
            uscRecognizer.setTimeout(RecognizerPreference.netTimeout);
            uscRecognizer.setOption(41, false);
            if (callback != null) {
                callback.onInitComplete();
            }
        } else if (RecognizerPreference.recognizerType.equals("RECOGNIZER_TYPE_FIX")) {
            uscRecognizer = null;
            mixRecognizer = null;
            fixRecognizer = new USCFixRecognizer(context, appKey);
            LogUtil.d("Recognizer", "fix sdk version:" + USCFixRecognizer.getVersion());
            fixRecognizer.setOption(3, false);
            // Same background model init as the mix branch. Here the listener and VAD timeouts are
            // set after the thread has started.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    LogUtil.d("Recognizer","UscFixRecognizer initModel");
                    fixRecognizer.initModel();
                    LogUtil.d("Recognizer","UscFixRecognizer initModel done!");
                    if (callback != null) {
                        callback.onModelReady();
                    }
                    if (callback != null) {
                        callback.onInitComplete();
                    }
                }
            }.start();
            fixRecognizer.setListener(fixListener);
            fixRecognizer.setVADTimeout(RecognizerPreference.vadFrontTimeout, RecognizerPreference.vadBackTimeout);
        }
        // Turns on engine-side audio capture when a recording path is already stored in
        // preferences. An empty path leaves capture as it was.
        setRecordingDataPath(RecognizerPreference.recordingDataPath);
    }

    /**
     * Plain assignment with no locking. The new callback receives every later event, including
     * events raised from the init threads.
     */
    public void setCallback(RecognizerCallback callback) {
        this.callback = callback;
    }

    /**
     * MIX模式监听
     */
    private USCRecognizerListener mixListener = new USCRecognizerListener() {
        @Override
        public void onRecognizerStart() {
            onRecognizerStart2();
        }

        @Override
        public void onUpdateVolume(int value) {
            onUpdateVolume2(value);
        }

        @Override
        public void onVADTimeout() {
            onVadTimeout();
        }

        // The mix engine reports offline and online completion through separate events, so both
        // onFixEnd2 and onNetEnd2 can run for one session.
        @Override
        public void onFixEnd(USCError error) {
            onFixEnd2(error);
        }

        @Override
        public void onNetEnd(USCError error) {
            onNetEnd2(error);
        }

        @Override
        public void onRecordingDataStart() {

        }

        public void onFixResult(List resultList, float rec) {
            onFixResult2(resultList, rec);
        }

        @Override
        public void onNetResult(String result, boolean last) {
            onNetResult2(result, last);
        }

        @Override
        public void onUploadUserData(USCError error) {
            onUploadUserData2(error);
        }

        @Override
        public void onRecordingStop() {
            // The mix stop event carries no audio, so onRecordingStop2 reads the audio from the
            // engine through option 10.
            onRecordingStop2((List) null);
        }

        @Override
        public void onCancel() {
            // For the mix engine, callback.onCancel comes from this listener event;
            // cancelRecognition calls it directly only for the other two engines.
            if (callback != null) {
                callback.onCancel();
            }
        }
    };

    /**
     * 在线监听
     */
    private cn.gardario.pro.USCRecognizerListener uscListener = new cn.gardario.pro.USCRecognizerListener() {

        @Override
        public void onSpeechStart() {
        }

        @Override
        public void onResult(String result, boolean last) {
            // The online-only engine delivers only network results, so its events map to the net
            // handlers.
            onNetResult2(result, last);
        }

        @Override
        public void onEnd(USCError error) {
            onNetEnd2(error);
        }

        @Override
        public void onRecognizerStart() {
            onRecognizerStart2();
        }

        @Override
        public void onUpdateVolume(int value) {
            onUpdateVolume2(value);

        }

        @Override
        public void onVADTimeout() {
            onVadTimeout();
        }

        @Override
        public void onUploadUserData(USCError error) {
            onUploadUserData2(error);
        }

        @Override
        public void onRecordingStop(List recordingDataList) {
            // Unlike the other two engines, the online engine passes its captured audio list in
            // the stop event itself.
            onRecordingStop2(recordingDataList);

        }
    };

    /**
     * 离线监听
     */
    private cn.gardario.asr.fix.pro.USCRecognizerListener fixListener = new cn.gardario.asr.fix.pro.USCRecognizerListener() {

        @Override
        public void onRecordingDataStart() {

        }

        @Override
        public void onRecognizerStart() {
            onRecognizerStart2();
        }

        @Override
        public void onUpdateVolume(int value) {
            onUpdateVolume2(value);
        }

        @Override
        public void onVADTimeout() {
            onVadTimeout();
        }

        @Override
        public void onEnd(USCError error) {
            // The offline engine's end event is handled as offline completion.
            onFixEnd2(error);
        }

        @Override
        public void onRecordingStop() {
            onRecordingStop2((List)null);
        }

        @Override
        public void onResult(List resultList, float rec) {
            onFixResult2(resultList, rec);
        }

    };

    /**
     * 在线PVR解析结果回调监听
     */
    private PvrResultListener pvrListener = new PvrResultListener() {

        @Override
        public void onPvrResult(String result) {
            // Results go through handleOnlinePvrResult and are posted to the main thread. Errors
            // are reported directly on the calling thread as recognizer 1.
            handleOnlinePvrResult(result);
        }

        @Override
        public void onPvrError(ErrorUtil error) {
            if (callback != null) {
                callback.onError(1, error);
            }
        }
    };

    /**
     * 录音开始
     */
    private void onRecognizerStart2() {
        LogUtil.d("Recognizer", "onRecordingStart");
        // With pauseMusic on, start and stop each send the same toggle broadcast. Music is
        // therefore paused at start and toggled back at stop, which depends on the two events
        // coming in pairs.
        if (RecognizerPreference.pauseMusic) {
            togglePauseMusic();
        }
        if (callback != null) {
            callback.onRecordingStart();
        }
    }

    /**
     * 录音结束
     */
    private void onRecordingStop2(List recordingDataList) {
        LogUtil.d("Recognizer", "onRecordingStop");
        if (RecognizerPreference.pauseMusic) {
            togglePauseMusic();
        }
        if (callback != null) {
            callback.onRecordingStop();
        }

        // Audio is saved only when a recording path is set. The mix and fix engines are asked for
        // buffered audio through option 10; the online engine's list comes in as the parameter.
        if (!TextUtils.isEmpty(RecognizerPreference.recordingDataPath)) {
            List pcmDataList = null;
            if (mixRecognizer != null) {
                pcmDataList = (List) mixRecognizer.getOption(10);
                if (pcmDataList != null && pcmDataList.size() > 0) {
                    // new ArrayList takes a snapshot of the engine's list, and writePcmFile then
                    // works on that snapshot.
                    writePcmFile(RecognizerPreference.recordingDataPath, new ArrayList(pcmDataList));
                }
            } else if (fixRecognizer != null) {
                pcmDataList = (List) fixRecognizer.getOption(10);
                if (pcmDataList != null && pcmDataList.size() > 0) {
                    writePcmFile(RecognizerPreference.recordingDataPath, new ArrayList(pcmDataList));
                }
            } else if (recordingDataList != null && recordingDataList.size() > 0 && uscRecognizer != null) {
                writePcmFile(RecognizerPreference.recordingDataPath, new ArrayList(recordingDataList));
            }
        }
    }

    /**
     * 音量值
     */
    private void onUpdateVolume2(int value) {
        if (callback != null) {
            callback.onVolume(value);
        }
    }

    /**
     * VAD超时，无说话
     */
    private void onVadTimeout() {
        LogUtil.d("Recognizer", "onVADTimeout");
        if (callback != null) {
            callback.onVadTimeout();
        }
    }

    /**
     * 离线识别结束
     */
    private void onFixEnd2(USCError error) {
        LogUtil.e("Recognizer", "onFixEnd：" + error);
        if (error != null) {
            if (callback != null) {
                // Engine codes are shifted down by 1000000 before reporting. For example, an
                // engine code of 1000042 is reported as 42 with recognizer 2.
                callback.onError(2, new ErrorUtil(error.code - 1000000,
                        error.msg));
            }
        } else {
            final String fixResult = "";
            if (callback != null) {
                //返回本地识别生成的结果
                callback.onIntermediateResult(2, localResult);
                //由回调转换本地识别结果
                final String localText = callback.getFixResult(recognitionType, localResult);
                // The check comes after onIntermediateResult and getFixResult, so those still run
                // when results are disabled; only onFinalResult is suppressed.
                if (!resultEnabled) {
                    return;
                }
                callback.onFinalResult(2, localText);
            }
        }
    }

    /**
     * 本地识别结果
     * @param resultList
     * @param rec
     */
    private void onFixResult2(List resultList, float rec) {
        LogUtil.d("Recognizer", "onFixResult:result " + resultList + ",score " + rec);
        // A null list leaves localResult unchanged. Otherwise the hypotheses are joined with
        // newlines and the score is added on its own line: ["a","b"] with 0.8 gives "a\nb\n0.8",
        // and an empty list gives "\n0.8".
        if (resultList != null) {
            String result = "";
            for (int i = 0; i < resultList.size(); i++) {
                if (!TextUtils.isEmpty(result)) {
                    result += "\n";
                }
                result += (String) resultList.get(i);
            }
            result += ("\n" + String.valueOf(rec));
            saveFixResult(result);
        }
    }

    /**
     * 保存本地识别的结果
     * @param result
     */
    private void saveFixResult(String result) {
        // Logs the previous localResult and then overwrites it.
        LogUtil.d("Recognizer", "onFixResult:result " + localResult);
        localResult = result;
    }

    /**
     * 在线识别结束
     */
    private void onNetEnd2(USCError error) {
        if (error == null) {
            LogUtil.e("Recognizer", "onNetEnd");

        } else {
            LogUtil.e("Recognizer", "onNetEnd:" + "error " + error);
        }
        // On error, only the error is reported. No PVR request is made and any running onlineTask
        // is left alone.
        if (error != null) {
            reportError(1,
                    new ErrorUtil(error.code - 1000000, error.msg));
        } else {
            String onlineText = "";
            // getOnlineResult may turn the collected text into final text. A non-empty return is
            // delivered at once as the final result, and no PVR request follows.
            if (callback != null) {
                //在线识别结束，返回在线语音识别的文本
                callback.onIntermediateResult(1, onlineResult);
                //由回调处理在线识别结果
                onlineText = callback.getOnlineResult(recognitionType, onlineResult);
            }

            if (!TextUtils.isEmpty(onlineText)) {
                if (callback != null) {
                    callback.onFinalResult(1, onlineText);
                }
            } else {
                // Empty converted text, or no callback at all, leads to the online PVR request
                // unless results are disabled.
                if (!resultEnabled) {
                    return;
                }
                // Cancels any earlier request so that only the new task stays referenced, because
                // the field is overwritten just below.
                if (onlineTask != null) {
                    onlineTask.cancelTask();
                }
                String voiceId = "";
                if (mixRecognizer != null) {
                    // Only the mix and online engines are queried for the voice id through option
                    // 17. With the offline engine the id stays empty, and a null reply is changed
                    // to empty below.
                    voiceId = (String) mixRecognizer.getOption(17);
                } else if (uscRecognizer != null) {
                    voiceId = (String) uscRecognizer.getOptionValue(17);
                }

                if (voiceId == null) {
                    voiceId = "";
                }
                UscLogPush.addVoiceLog("voiceId", voiceId);

                Log.d("Recognizer", "MAC:" + mac + ";SCENE:" + scene + ";SCENEPARAM:"
                        + sceneParam);
                // Passes the current onlineResult and the user values as they stand now. Setter
                // calls made after this point affect only later requests.
                onlineTask = new OnlinePvrTask(pvrListener, // 监听
                        onlineResult, // ASR识别结果
                        appId, productId, deviceId,// 用户相关信息
                        userTag, userGender, userRegion, latitude, longitude, // 用户相关信息
                        userCity, voiceId, // 用户相关信息
                        deviceModel, userInfo1, userInfo2, // 用户相关信息
                        userSource, mac, scene, sceneParam); // 用户相关信息

                onlineTask.setTimeouts(RecognizerPreference.pvrConnectTimeout, RecognizerPreference.pvrReadTimeout);
                onlineTask.start();
            }
        }
    }

    /**
     * 上报错误
     *
     * @param recognizer
     * @param error
     */
    private void reportError(int recognizer, ErrorUtil error) {
        // As used in this class, recognizer 1 means online failures and 3 means unsupported or
        // missing modes. Offline errors call callback.onError with 2 directly.
        LogUtil.e("Recognizer", "onError:" + "recognizer " + recognizer + ",error " + error);
        if (callback != null) {
            callback.onError(recognizer, error);
        }
    }

    /**
     * 在线语音识别结果
     *
     * @param result
     * @param last
     */
    private void onNetResult2(String result, boolean last) {
        LogUtil.d("Recognizer", "onNetResult:result " + result + ",last " + last);
        // Partial results are appended, so onlineResult holds the whole session's text; "hel"
        // followed by "lo" gives "hello". The callback sees only each new piece.
        onlineResult = onlineResult + result;
        if (callback != null) {
            callback.onNetResult(result);
        }

    }

    /**
     * 上传用户词表结果
     *
     * @param error
     */
    private void onUploadUserData2(USCError error) {
        // Both outcomes are logged at error level only; the callback is not told.
        if (error != null) {
            Log.e("Recognizer", "onUploadUserData:" + "error " + error.toString());
        } else {
            Log.e("Recognizer", "onUploadUserData success.");
        }
    }

    /**
     * 文件名称命名
     * @param ext
     * @return
     */
    private String buildFileName(String ext) {
        // With ext "wav", the name has the form yyyy_MM_dd_HH_mm_ss.wav, formatted in the device's
        // default locale.
        return dateFormat.format(new Date(System.currentTimeMillis())) + "." + ext;
    }

    /**
     * 写音频文件
     *
     * @param dir
     * @param buffList
     */
    private void writePcmFile(String dir, List buffList) {
        // Chunk lengths are summed first because the WAV header must state the data size before
        // any audio is written. Null chunks count as zero.
        int dataSize = 0;

        if (buffList != null && buffList.size() > 0) {
            synchronized (buffList) {
                for (int i = 0; i < buffList.size(); i++) {
                    byte[] pcmData = (byte[]) buffList.get(i);
                    if (pcmData != null) {
                        dataSize += pcmData.length;
                    }
                }
            }
        }
        WavHeader wavHeader = new WavHeader();
        // chunkSize counts every byte after the first 8: the remaining 36 header bytes plus the
        // data. For example, 32000 data bytes give 32036.
        wavHeader.chunkSize = dataSize + 36;
        wavHeader.fmtChunkSize = 16;
        wavHeader.bitsPerSample = 16;
        wavHeader.numChannels = 1;
        wavHeader.audioFormat = 1;
        // The header always describes 16000 Hz mono 16-bit PCM. The sample-rate preferences are
        // not read here.
        wavHeader.sampleRate = 16000;
        // blockAlign = 1 * 16 / 8 = 2 bytes per frame, so byteRate = 2 * 16000 = 32000 bytes per
        // second.
        wavHeader.blockAlign = (short) (wavHeader.numChannels * wavHeader.bitsPerSample / 8);
        wavHeader.byteRate = wavHeader.blockAlign * wavHeader.sampleRate;
        wavHeader.dataSize = dataSize;

        byte[] waveHeaderData = null;
        try {
            waveHeaderData = wavHeader.toBytes();
        } catch (IOException e) {
            waveHeaderData = null;
        }

        String fileName = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File waveFile = null;

        // A standard PCM WAV header is 44 bytes. A toBytes failure or any other length selects the
        // .pcm extension.
        if (waveHeaderData == null || waveHeaderData.length != 44) {
            // 如果为空或者wav head的长度不对，则输出raw audio文件
            waveFile = new File(dir, buildFileName("pcm"));
        } else {
            // 否则则输出wav格式的音频文件
            waveFile = new File(dir, buildFileName("wav"));
        }

        // The result of mkdirs is ignored. If the directory cannot be created, the
        // FileNotFoundException below is only printed and no file is written.
        File waveFileParent = waveFile.getParentFile();
        if (waveFileParent != null) {
            waveFileParent.mkdirs();
        }

        try {
            fos = new FileOutputStream(waveFile, false);
            bos = new BufferedOutputStream(fos);

            if (waveHeaderData != null) {
                bos.write(waveHeaderData, 0, waveHeaderData.length);
            }

            // Chunks are written in list order while holding the list's monitor, the same lock
            // taken during the size pass.
            if (buffList != null && buffList.size() > 0) {
                synchronized (buffList) {
                    for (int i = 0; i < buffList.size(); i++) {
                        bos.write((byte[]) buffList.get(i));
                    }
                }
            }

            LogUtil.d("Recognizer", "writePcmFile: " + waveFile.getAbsolutePath());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing bos flushes its buffer into fos. The second close on fos has no further
            // effect, because FileOutputStream ignores a repeated close.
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

    public void setDomain(String domain) {
        LogUtil.d("Recognizer", "new usc domain:" + domain);
        // Option 200 is set only on the online or mix engine. The offline engine ignores the
        // domain.
        if (uscRecognizer != null) {
            uscRecognizer.setOption(200, domain);
        } else if (mixRecognizer != null) {
            mixRecognizer.setOption(200, domain);
        }
    }

    /**
     * 设置用户标签
     *
     * @param userTag
     */
    public void setUserTag(String userTag) {
        // Like the other user setters below, this only stores the value; it is sent when onNetEnd2
        // builds the next PVR task.
        this.userTag = userTag;
    }

    /**
     * 设置用户性别
     *
     * @param userGender
     */
    public void setUserGender(String userGender) {
        this.userGender = userGender;
    }

    /**
     * 设置用户来源渠道
     *
     * @param userSource
     */
    public void setUserSource(String userSource) {
        this.userSource = userSource;
    }

    /**
     * 设置mac地址
     *
     * @param mac
     */
    public void setMac(String mac) {
        // mac, scene and sceneParam are also written to the log when a PVR task is built.
        this.mac = mac;
    }

    /**
     * 设置场景
     *
     * @param scene
     */
    public void setScene(String scene) {
        this.scene = scene;
    }

    /**
     * 设置场景参数
     *
     * @param sceneParam
     */
    public void setSceneParam(String sceneParam) {
        this.sceneParam = sceneParam;
    }

    /**
     * 设置用户所在地区
     *
     * @param userRegion
     */
    public void setUserRegion(String userRegion) {
        this.userRegion = userRegion;
    }

    /**
     * 设置地理位置信息
     *
     * @param lat
     * @param lng
     */
    public void setGPS(String lat, String lng) {
        // Latitude and longitude are kept as strings without parsing or range checks.
        LogUtil.d("Recognizer", "setGPS:" + "lat " + lat + ",lng " + lng);
        this.latitude = lat;
        this.longitude = lng;
    }

    /**
     * 设置用户所在城市
     *
     * @param userCity
     */
    public void setUserCity(String userCity) {
        this.userCity = userCity;
    }

    /**
     * 获取当前选定的识别器模式
     *
     * @return
     */
    public String getModeName() {
        // "MODE_ONLINE" is also returned when recognizerType matches none of the three types, even
        // though no engine exists then.
        String name = "MODE_ONLINE";
        if ("RECOGNIZER_TYPE_MIX".equals(RecognizerPreference.recognizerType)) {
            name = "MODE_MIX";
        } else if ("RECOGNIZER_TYPE_USC".equals(RecognizerPreference.recognizerType)) {
            name = "MODE_ONLINE";
        } else if ("RECOGNIZER_TYPE_FIX".equals(RecognizerPreference.recognizerType)) {
            name = "MODE_OFFLINE";
        }
        return name;
    }

    /**
     * 设置远场识别模式
     *
     * @param farField true:远场模式 false:近场模式
     */
    public void setFarField(boolean farField) {
        // The online-only engine has no far-field setting, so the call does nothing for it.
        if (mixRecognizer != null) {
            mixRecognizer.setFarFeild(farField);
        } else if (fixRecognizer != null) {
            fixRecognizer.setOption(331, farField);
        }
    }

    /**
     * 设置上传用户词表内容
     */
    public void setUserData(String type, String name, String content) {
        // Only the engines with local recognition accept this user data; the online-only engine
        // ignores it.
        if (mixRecognizer != null) {
            mixRecognizer.setUserData(type, name, content);
        } else if (fixRecognizer != null) {
            fixRecognizer.setUserData(type, name, content);
        }
    }

    public void setNetUserData(final Map netUserData) {
        LogUtil.d("Recognizer", "setNetUserData:" + "netUserData " + netUserData);
        // Runs on a new thread so the caller returns at once. Any exception thrown in it stays on
        // that thread.
        new Thread(new Runnable() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public void run() {
                // Keys must be Integer and values List, because of the casts below. A list of 1000
                // or more entries is cut to its first 999: 1500 entries become 999, while 999
                // entries stay 999. subList gives a view backed by the caller's list.
                Map newMap = new HashMap();
                // 达到1000条的列表，只上传前999条；
                if (netUserData != null) {
                    // Holds the caller's map monitor only while copying; the upload happens after
                    // the lock is released.
                    synchronized (netUserData) {
                        Iterator iterator = netUserData.keySet().iterator();
                        while (iterator.hasNext()) {
                            int key = (Integer) iterator.next();
                            List list = (List) netUserData.get(key);
                            if (list != null && list.size() >= 1000) {
                                newMap.put(key, list.subList(0, 999));
                            } else {
                                newMap.put(key, list);
                            }
                        }
                    }
                }

                // Only the mix and online engines receive network user data.
                if (mixRecognizer != null) {
                    LogUtil.d("Recognizer", "mUscMixRecognizer setNetUserData begin");
                    mixRecognizer.setNetUserData(newMap);
                    LogUtil.d("Recognizer", "mUscMixRecognizer setNetUserData end");
                } else if (uscRecognizer != null) {
                    LogUtil.d("Recognizer", "mUscRecognizer setNetUserData begin");
                    uscRecognizer.setUserData(newMap);
                    LogUtil.d("Recognizer", "mUscRecognizer setNetUserData end");
                }
            }
        }).start();

    }

    /**
     * 加载语法库模型文件
     */
    public void loadGrammar(ArrayList modelFiles) {
        LogUtil.d("Recognizer", "initGrammarModel:" + "models " + modelFiles);
        // File names are joined with commas; ["a.dat","b.dat"] becomes "a.dat,b.dat". A null or
        // empty list gives "".
        StringBuffer compileModels = new StringBuffer();
        if (modelFiles != null && modelFiles.size() > 0) {
            for (int i = 0; i < modelFiles.size(); i++) {
                if (compileModels.length() > 0) {
                    compileModels.append(",");
                }
                compileModels.append((String) modelFiles.get(i));
            }
        }
        LogUtil.d("Recognizer", "sb : " + compileModels.toString());
        if (mixRecognizer != null) {
            mixRecognizer.loadModel(compileModels.toString());
        } else if (fixRecognizer != null) {
            fixRecognizer.loadModel(compileModels.toString());
        }
    }

    /**
     * 重置语法编译
     */
    public void resetGrammarModel(String modelName, String modelPath) {
        // err stays 0 when neither local engine exists, so no error is reported in that case.
        int err = 0;
        LogUtil.d("Recognizer", "resetGrammarModel model:" + modelPath);
        if (mixRecognizer != null) {
            err = mixRecognizer.reset(modelPath, "");
        } else if (fixRecognizer != null) {
            err = fixRecognizer.reset(modelPath, "");
        }
        LogUtil.d("Recognizer", "resetGrammarModel error:" + err);
        // -1000 is checked before the general negative case and maps to -100004. Every other
        // negative value maps to -100003.
        if (err == -1000) {
            if (callback != null) {
                callback.onError(2, new ErrorUtil(
                        -100004, "离线模型正在初始化，请稍后再试"));
            }
        } else if (err < 0) {
            if (callback != null) {
                callback.onError(2,
                        new ErrorUtil(-100003, "导入的离线数据文件不合法"));
            }
        }
    }

    public void setRecognizerModel(ArrayList modelFiles) {
        // Only the mix engine updates recognizerModel here. With any other engine the call changes
        // nothing.
        if (mixRecognizer != null) {
            StringBuffer compileModels = new StringBuffer();
            if (modelFiles != null && modelFiles.size() > 0) {
                for (int i = 0; i < modelFiles.size(); i++) {
                    if (compileModels.length() > 0) {
                        compileModels.append(",");
                    }
                    compileModels.append((String) modelFiles.get(i));
                }
            }

            recognizerModel = compileModels.toString();
        }

    }

    public void setRecordingDataPath(String path) {
        // A null or empty path does nothing: an earlier path is not cleared and capture is not
        // turned off.
        if (!TextUtils.isEmpty(path)) {
            RecognizerPreference.recordingDataPath = path;
            if (mixRecognizer != null) {
                mixRecognizer.setOption(10, true);
            } else if (uscRecognizer != null) {
                uscRecognizer.setRecordingDataEnable(true);
            } else if (fixRecognizer != null) {
                fixRecognizer.setOption(10, true);
            }
        }
    }

    /**
     * 设置VAD超时时间
     *
     * @param bos 前端超时时间 ms
     * @param eos 后端超时时间 ms
     */
    public void setVADTimeout(int bos, int eos) {
        // The start and end silence timeouts, in milliseconds, are passed unchanged to whichever
        // engine exists.
        if (mixRecognizer != null) {
            mixRecognizer.setVADTimeout(bos, eos);
        } else if (uscRecognizer != null) {
            uscRecognizer.setVADTimeout(bos, eos);
        } else if (fixRecognizer != null) {
            fixRecognizer.setVADTimeout(bos, eos);
        }
    }

    /**
     * 设置语种
     *
     * @param language
     */
    public void setLanguage(String language) {
        // The offline engine has no language setting here, so only the mix and online engines
        // change.
        if (mixRecognizer != null) {
            mixRecognizer.setLanguage(language);
        } else if (uscRecognizer != null) {
            uscRecognizer.setLanguage(language);
        }
    }

    /**
     * 开始录音识别
     *
     * @param recognizerMode 识别模式,MODE_OFFLINE离线，MODE_ONLINE在线，MODE_MIX混合
     * @param recognizerType 识别类型
     */
    public void startRecognition(String recognizerMode, String recognizerType) {
        LogUtil.d("Recognizer", "startRecognition: " + "mode " + recognizerMode + ",type " + recognizerType
                + ",mRecognizerModel " + recognizerModel);
        recognitionMode = recognizerMode;
        recognitionType = recognizerType;

        // reset recognition value
        localResult = "";
        onlineResult = "";

        if (mixRecognizer != null) {
            // The mix engine maps the mode to option 1: online gives 1, offline gives 2, and mix
            // gives 0. Any other mode is rejected before start.
            if ("MODE_ONLINE".equals(recognitionMode)) {
                mixRecognizer.setOption(1, 1);
            } else if ("MODE_OFFLINE".equals(recognitionMode)) {
                mixRecognizer.setOption(1, 2);
            } else if ("MODE_MIX".equals(recognitionMode)) {
                mixRecognizer.setOption(1, 0);
            } else {
                reportError(3,
                        new ErrorUtil(-100001, "该语音识别模式不支持"));
                return;
            }
            LogUtil.d("Recognizer", "recognizer start");
            mixRecognizer.start(recognizerModel);
            LogUtil.d("Recognizer", "recognizer start end");
        } else if (uscRecognizer != null) {
            if ("MODE_ONLINE".equals(recognitionMode)) {
                // The online-only engine accepts only MODE_ONLINE, and the offline engine accepts
                // only MODE_OFFLINE.
                uscRecognizer.start();
            } else {
                reportError(3,
                        new ErrorUtil(-100001, "该语音识别模式不支持"));
            }
        } else if (fixRecognizer != null) {
            if ("MODE_OFFLINE".equals(recognitionMode)) {
                fixRecognizer.start(recognizerModel);
            } else {
                reportError(3,
                        new ErrorUtil(-100001, "该语音识别模式不支持"));
            }
        } else {
            // Reached when the constructor created no engine.
            reportError(3,
                    new ErrorUtil(-100001, "该语音识别模式不支持"));
        }
    }

    /**
     * 执行停止录音操作
     */
    public void stopRecognition() {
        LogUtil.d("Recognizer", "stopRecognition");
        // The task is stopped and the field cleared, so a later onNetEnd2 starts fresh without
        // touching the old task.
        if (onlineTask != null) {
            onlineTask.stopTask();
            onlineTask = null;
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
     * 执行取消录音操作
     */
    public void cancelRecognition() {
        LogUtil.d("Recognizer", "cancelRecognition");
        // Cancels any pending PVR request before the engine, so no final PVR result follows a
        // cancel started here.
        if (onlineTask != null) {
            onlineTask.cancelTask();
            onlineTask = null;
        }

        if (mixRecognizer != null) {
            mixRecognizer.cancel();
        } else if (uscRecognizer != null) {
            // The online and offline engines get callback.onCancel here directly. The mix engine
            // reports cancel through its listener instead.
            uscRecognizer.cancel();
            if (callback != null) {
                callback.onCancel();
            }
        } else if (fixRecognizer != null) {
            fixRecognizer.cancel();
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    /**
     * 直接给出在线识别结果,跳过识别过程
     *
     * @param onlineResultText
     */
    public void retryOnline(String recognitionType, String onlineResultText) {
        // Cancels the current session and any PVR request first. It then runs end-of-online
        // handling with the given text as if the engine had produced it, and a PVR request starts
        // unless getOnlineResult returns non-empty text.
        cancelRecognition();
        recognitionMode = "MODE_ONLINE";
        this.recognitionType = recognitionType;
        this.onlineResult = onlineResultText;
        onNetEnd2((USCError) null);
    }

    /**
     * 设备型号
     */
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * 用户个性业务参数一 、二 的支持
     */
    public void setUserInfo(String userInfo1, String userInfo2) {
        this.userInfo1 = userInfo1;
        this.userInfo2 = userInfo2;
    }

    /**
     * 处理在线PVR回调结果
     */
    void handleOnlinePvrResult(final String result) {
        LogUtil.d("Recognizer", "handOnlinePVRResult:" + "result " + result);
        // After release() mainHandler is null, so the result is logged but never delivered.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFinalResult(1, result);
                    }
                }
            });
        }
    }

    /**
     * 给语音识别引擎喂入音频
     */
    public void writePcmData(byte[] data) {
        // Null or empty buffers are ignored. The offline engine is not fed here.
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
     * 设置语音识别降噪效果
     *
     * @param islpf true 降噪开启 false 降噪关闭
     */
    public void setNoiseCancel(boolean islpf) {
        if (mixRecognizer != null) {
            // The same setting uses option 102 on the mix engine and option 30 on the online
            // engine; the offline engine is untouched.
            mixRecognizer.setOption(102, islpf);
        } else if (uscRecognizer != null) {
            uscRecognizer.setOption(30, islpf);
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // With mainHandler cleared, any PVR result that arrives later is dropped.
        mainHandler = null;

        // The listener is detached before release, so engine events after this point no longer
        // reach the shared handlers. The listener field is also set to null.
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
    }

    private void togglePauseMusic() {
        LogUtil.d("Recognizer", "togglePauseMusic");
        // Sends the same togglepause broadcast every time, using the Context passed to the
        // constructor; whether music pauses or resumes depends on the player's current state.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "togglepause");
        context.sendBroadcast(i);
    }
}
