/*
 * Puts one speech engine behind a single API. The constructor loads preferences, builds the mix,
 * online or offline engine named by the preferred type and wires it to a listener adapter. The
 * public methods then forward settings and start, stop and cancel calls to whichever engine
 * exists. Engine events come back through the adapters into the package-private on* methods, most
 * of which post small Runnable tasks to a Handler on the main looper instead of reporting from the
 * engine's thread. Those tasks read shared per-session fields such as fixResult, customText, type
 * and cancelled, which startRecognition resets or sets. Once release clears the handler, post
 * drops every further event with a warning.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.gardario.asr.fix.pro.USCFixRecognizer;
import cn.gardario.asr.mix.pro.USCMixRecognizer;
import cn.gardario.asr.mix.pro.USCRecognizerListener;
import cn.gardario.common.USCError;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.RecognizerPreference;
import cn.gardario.preference.ServerConfig;
import cn.gardario.pro.USCRecognizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one of three engines chosen by RecognizerPreference.recognizerType at construction: mix,
 * online or offline. Exactly one engine field is non-null, or none if the type matches no branch.
 * Every public method dispatches on whichever is set and does nothing for the others.
 */
public class UnifiedRecognizer
{
  public static final String MSG_RECOGNIZER_MODE_MIX = "MSG_RECOGNIZER_MODE_MIX";
  public static final String MSG_RECOGNIZER_MODE_AUTO = "MSG_RECOGNIZER_MODE_AUTO";
  public static final String MSG_RECOGNIZER_MODE_OFFLINE = "MSG_RECOGNIZER_MODE_OFFLINE";
  public static final String MSG_RECOGNIZER_MODE_ONLINE = "MSG_RECOGNIZER_MODE_ONLINE";
  /**
   * Shared by all instances for file names. Its resolution is one second, so two recordings saved
   * in the same second get the same name and the later one replaces the earlier.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
  String recordingDir = "";
  String appKey = "";
  String userId = "";
  String imei = "";
  String channel = "";
  String appName = "";
  String gpsLat = "";
  String gpsLng = "";
  String city = "";
  /**
   * Recognition mode of the current session, set by startRecognition or forced to MODE_ONLINE by
   * putCustomText.
   */
  private String mode;
  /**
   * Result type given at start or by putCustomText; FixEndTask passes it to offlineTrans2Protocol
   * when converting the offline result.
   */
  String type;
  String token;
  String pvrText = "";
  String scenario = "";
  String lastText = "";
  String partialText = "";
  private Handler mainHandler;
  USCMixRecognizer mixRecognizer = null;
  USCFixRecognizer fixRecognizer = null;
  USCRecognizer uscRecognizer = null;
  /**
   * Running semantic query, if any; stop and cancel each tell it to end and then drop the
   * reference.
   */
  SemanticQueryThread task = null;
  /**
   * When false, FixEndTask still delivers the offline result but skips onPVRResult.
   */
  boolean pvrEnabled = true;

  /**
   * Set by cancelRecognition and cleared again by startRecognition and putCustomText.
   */
  boolean cancelled = false;
  private boolean started = false;
  /**
   * Holds the argument of the last cancelRecognition; putCustomText cancels with false.
   */
  boolean cancelCallback = true;
  /**
   * Online text of the session: partial results are appended to it, putCustomText replaces it, and
   * startRecognition empties it.
   */
  String customText = "";
  /**
   * Offline result text built by onFixResult, emptied at each start and read by FixEndTask when
   * the offline engine ends.
   */
  String fixResult = "";
  /**
   * Comma-joined model names handed to the mix or fix engine's start. It is set only through
   * setRecognizerModel and only while the mix engine exists, so with the fix engine it stays
   * empty.
   */
  private String recognizerModel = "";
  String userDataKey = null;
  String userDataValue = null;
  private AudioFocusHelper audioFocusHelper;
  RecognizerListener callback = null;

  /**
   * Adapters are built in field initialisers, which run before the constructor body, so each
   * exists when the constructor hands it to the engine it creates.
   */
  private USCRecognizerListener mixListener = new MixRecognizerListener(this);
  private cn.gardario.pro.USCRecognizerListener uscListener = new OnlineListenerAdapter(this);
  private cn.gardario.asr.fix.pro.USCRecognizerListener fixListener = new FixListenerAdapter(this);
  ResultCallback resultListener = new ResultListenerAdapter(this);

  /**
   * The second string argument is passed unchanged to whichever engine constructor runs; the other
   * three are only stored. If the preferred type matches none of the three branches, no engine is
   * built: most later calls then do nothing, and startRecognition reports an unsupported mode.
   */
  public UnifiedRecognizer(Context paramContext, String paramString1, String paramString2, String paramString3, String paramString4)
  {
    this.appKey = paramString2;
    this.userId = paramString3;
    this.recordingDir = paramString4;
    PrivatePreference.init(paramContext);
    // The preference classes are initialised before recognizerType and the other preference values
    // are read below.
    RecognizerPreference.init();
    ServerConfig.init();
    // Bound to the context's main looper, so posted tasks run on the UI thread whichever thread
    // builds this object.
    this.mainHandler = new Handler(paramContext.getMainLooper());
    if (RecognizerPreference.recognizerType.equals("RECOGNIZER_TYPE_MIX"))
    {
      this.uscRecognizer = null;
      this.fixRecognizer = null;
      this.mixRecognizer = new USCMixRecognizer(paramContext, paramString1);
      LogUtil.d("Recognizer", "mix sdk version:" + USCMixRecognizer.getVersion());
      LogUtil.d("Recognizer", "asrfix so version:" + this.mixRecognizer.getFixEngineVersion());
      // A domain is applied only when the preference holds a non-empty value; otherwise none is
      // set here.
      if ((RecognizerPreference.asrRecognizerDomain != null) && (!RecognizerPreference.asrRecognizerDomain.equals("")))
      {
        this.mixRecognizer.setNetEngine(RecognizerPreference.asrRecognizerDomain);
        LogUtil.d("Recognizer", "recognizer domain:" + RecognizerPreference.asrRecognizerDomain);
      }
      this.mixRecognizer.setListener(this.mixListener);
      this.mixRecognizer.setOption(30, PrivatePreference.getBooleanValue("super_debug", false));
      this.mixRecognizer.setOption(3, false);
      // VAD timeouts, result timeout and reset cache time all come from preferences; setVadTimeout
      // can change the VAD pair later.
      this.mixRecognizer.setVADTimeout(RecognizerPreference.vadTimeoutBeforeTalk, RecognizerPreference.vadTimeoutAfterTalk);
      this.mixRecognizer.setNetGetResultTimeout(RecognizerPreference.netGetResultTimeout);
      this.mixRecognizer.setFrontResetCacheByteTime(RecognizerPreference.frontResetCacheByteTime);
      this.mixRecognizer.setOption(300, false);
      this.mixRecognizer.getParams().setVADEnabled(true);
      // Mix and fix engines finish initialising on their own threads, started from the main
      // looper so that the callback the caller sets right after the constructor is there to hear
      // onInitDone; the online branch posts onInitDone for the same reason.
      post(new Runnable() { public void run() { new MixInitThread(UnifiedRecognizer.this).start(); } });
    }
    else if (RecognizerPreference.recognizerType.equals("RECOGNIZER_TYPE_USC"))
    {
      this.mixRecognizer = null;
      this.fixRecognizer = null;
      this.uscRecognizer = new USCRecognizer(paramContext, paramString1);
      LogUtil.d("Recognizer", "usc sdk version:" + USCRecognizer.getVersion());
      if ((RecognizerPreference.asrRecognizerDomain != null) && (!RecognizerPreference.asrRecognizerDomain.equals("")))
        this.uscRecognizer.setEngine(RecognizerPreference.asrRecognizerDomain);
      this.uscRecognizer.setListener(this.uscListener);
      this.uscRecognizer.setVADTimeout(RecognizerPreference.vadTimeoutBeforeTalk, RecognizerPreference.vadTimeoutAfterTalk);
      this.uscRecognizer.setSampleRate(RecognizerPreference.uploadSampleRate);
      if (RecognizerPreference.recordingSampleRate == 8000)
        this.uscRecognizer.setOption(46, null);
      this.uscRecognizer.setTimeout(RecognizerPreference.netGetResultTimeout);
      this.uscRecognizer.setOption(41, Boolean.valueOf(false));
      post(new Runnable() { public void run() { if (callback != null) callback.onInitDone(); } });
    }
    else if (RecognizerPreference.recognizerType.equals("RECOGNIZER_TYPE_FIX"))
    {
      this.uscRecognizer = null;
      this.mixRecognizer = null;
      this.fixRecognizer = new USCFixRecognizer(paramContext, paramString1);
      LogUtil.d("Recognizer", "fix sdk version:" + USCFixRecognizer.getVersion());
      this.fixRecognizer.setOption(3, false);
      // Posted rather than started here. When the constructor runs on the main thread, the init
      // thread starts only after the constructor returns, by which time the listener below is set.
      post(new Runnable() { public void run() { new FixInitThread(UnifiedRecognizer.this).start(); } });
      this.fixRecognizer.setListener(this.fixListener);
      this.fixRecognizer.setVADTimeout(RecognizerPreference.vadTimeoutBeforeTalk, RecognizerPreference.vadTimeoutAfterTalk);
    }
    // Applies the preferred recording folder so the engine keeps audio from the first session; an
    // empty folder changes nothing.
    setRecordingDir(RecognizerPreference.recordingFolder);
    // The focus helper exists only when recordingMute is set; requestAudioFocus and
    // abandonAudioFocus check both before acting.
    if (RecognizerPreference.recordingMute)
      this.audioFocusHelper = new AudioFocusHelper(paramContext);
  }

  public void setCallback(RecognizerListener paramRecognizerCallback)
  {
    this.callback = paramRecognizerCallback;
  }

  /**
   * Runs the task on the main looper. After release has cleared the handler, or when given a null
   * task, it logs a warning and drops the task.
   */
  void post(Runnable paramRunnable)
  {
    if ((this.mainHandler != null) && (paramRunnable != null))
    {
      this.mainHandler.post(paramRunnable);
      return;
    }
    LogUtil.w("Recognizer", "mHandler: " + this.mainHandler + ", runnable " + paramRunnable);
  }

  /** Recording has started: audio focus is taken for it. */
  final void recordingStarted()
  {
    // isStarted reports this flag; recordingStopped clears it again.
    this.started = true;
    requestAudioFocus();
  }

  /** Recording has ended by stop, cancel or error: audio focus is given back. */
  final void recordingStopped()
  {
    this.started = false;
    abandonAudioFocus();
  }

  public boolean isStarted()
  {
    return this.started;
  }

  /** Online partial results are joined in arrival order into the online text. */
  final void onPartialResult(String paramString)
  {
    this.customText += paramString;
  }

  final void onRecognizerStart()
  {
    LogUtil.d("Recognizer", "onRecordingStart");
    post(new RecordingStartTask(this));
  }

  void onRecordingStop(List<byte[]> paramList)
  {
    LogUtil.d("Recognizer", "onRecordingStop");
    post(new RecordingStopTask(this));
    List localList;
    // Audio is saved only when a recording folder is set. The mix and fix engines return their
    // kept audio as option 10, while the online engine's buffers must be passed in, and the mix
    // adapter always passes null. Each list is copied before writing.
    if (!TextUtils.isEmpty(RecognizerPreference.recordingFolder))
      if (this.mixRecognizer != null)
      {
        localList = (List)this.mixRecognizer.getOption(10);
        if ((localList != null) && (localList.size() > 0))
          writeWavFile(RecognizerPreference.recordingFolder, new ArrayList(localList));
      }
      else if (this.fixRecognizer != null)
      {
        localList = (List)this.fixRecognizer.getOption(10);
        if ((localList != null) && (localList.size() > 0))
          writeWavFile(RecognizerPreference.recordingFolder, new ArrayList(localList));
      }
      else if ((paramList != null) && (paramList.size() > 0) && (this.uscRecognizer != null))
      {
        writeWavFile(RecognizerPreference.recordingFolder, new ArrayList(paramList));
      }
  }

  void onUpdateVolume(int paramInt)
  {
    post(new VolumeUpdateTask(this, paramInt));
  }

  final void onVadTimeout()
  {
    LogUtil.d("Recognizer", "onVADTimeout");
    post(new VadTimeoutTask(this));
  }

  /**
   * FixEndTask reads fixResult when it runs, so a result stored by onFixResult before this call is
   * included.
   */
  void onFixEnd(USCError paramUSCError)
  {
    post(new FixEndTask(this, paramUSCError));
  }

  /**
   * Joins the hypotheses one per line and adds the score as the last line: ["a", "b"] with 0.8
   * gives "a\nb\n0.8", and an empty list gives "\n0.8". A null list leaves the previous fixResult,
   * which startRecognition empties.
   */
  void onFixResult(List<String> paramList, float paramFloat)
  {
    LogUtil.d("Recognizer", "onFixResult: result " + paramList + ", score " + paramFloat);
    if (paramList != null)
    {
      String str = "";
      for (int i = 0; i < paramList.size(); i++)
      {
        if (!TextUtils.isEmpty(str))
          str = str + "\n";
        str = str + paramList.get(i);
      }
      setFixResult(str + "\n" + String.valueOf(paramFloat));
    }
  }

  private void setFixResult(String paramString)
  {
    LogUtil.d("Recognizer", "onFixResult: result " + this.fixResult);
    this.fixResult = paramString;
  }

  void onNetEnd(USCError paramUSCError)
  {
    post(new NetEndHandler(this, paramUSCError));
  }

  final void onCancel()
  {
    LogUtil.d("Recognizer", "onCancel");
    post(new CancelCallbackTask(this));
  }

  void onError(int paramInt, ErrorUtil paramErrorUtil)
  {
    LogUtil.e("Recognizer", "onError: recognizer " + paramInt + ", error " + paramErrorUtil);
    post(new ErrorCallbackTask(this, paramInt, paramErrorUtil));
  }

  /**
   * Each piece goes to the main looper as a PartialResultTask; the last flag is only logged.
   */
  void onNetResult(String paramString, boolean paramBoolean)
  {
    LogUtil.d("Recognizer", "onNetResult: result " + paramString + ", last " + paramBoolean);
    post(new PartialResultTask(this, paramString));
  }

  /**
   * The upload outcome is only logged; nothing reaches the callback.
   */
  void onUploadUserData(USCError paramUSCError)
  {
    if (paramUSCError == null)
      LogUtil.d("Recognizer", "onUploadUserData: success.");
    else
      LogUtil.e("Recognizer", "onUploadUserData: error " + paramUSCError);
  }

  /**
   * Current time formatted as yyyy_MM_dd_HH_mm_ss, then a dot and the given extension.
   */
  private String buildFileName(String paramString)
  {
    return DATE_FORMAT.format(new Date(System.currentTimeMillis())) + "." + paramString;
  }

  /**
   * First sums the buffer sizes, since the header needs the data length before any sample is
   * written. It then writes the header and the buffers, in list order, into one new file in the
   * given folder.
   */
  private void writeWavFile(String paramString, List<byte[]> paramList)
  {
    BufferedOutputStream localBufferedOutputStream = null;
    FileOutputStream localFileOutputStream = null;
    LogUtil.d("Recognizer", "writeWavFile: recordingDir " + paramString);
    int i = 0;
    if ((paramList != null) && (paramList.size() > 0))
      synchronized (paramList)
      {
        for (int j = 0; j < paramList.size(); j++)
        {
          byte[] arrayOfByte3 = paramList.get(j);
          // Null entries add nothing to the size.
          if (arrayOfByte3 != null)
            i += arrayOfByte3.length;
        }
      }
    WavHeader localWavHeader = new WavHeader();
    // The header fields after its first 8 bytes take 36 bytes, so chunkSize is the data size plus
    // 36: two 3200-byte buffers give dataSize 6400 and chunkSize 6436.
    localWavHeader.chunkSize = (i + 36);
    localWavHeader.fmtSize = 16;
    localWavHeader.bitsPerSample = 16;
    localWavHeader.audioFormat = 1;
    localWavHeader.numChannels = 1;
    // The header always declares 16 kHz mono 16-bit PCM, whatever rate the engine recorded at.
    localWavHeader.sampleRate = 16000;
    // With these values blockAlign is 1 * 16 / 8 = 2 and byteRate is 2 * 16000 = 32000 bytes per
    // second.
    localWavHeader.blockAlign = ((short)(localWavHeader.audioFormat * localWavHeader.bitsPerSample / 8));
    localWavHeader.byteRate = (localWavHeader.blockAlign * localWavHeader.sampleRate);
    localWavHeader.dataSize = i;
    byte[] arrayOfByte2;
    try
    {
      arrayOfByte2 = localWavHeader.toBytes();
    }
    catch (IOException localObject)
    {
      // Without a header the file is still written, holding only the raw samples under a .pcm
      // name.
      arrayOfByte2 = null;
    }
    File localObject = null;
    // a complete 44-byte header means a WAV file, otherwise raw PCM
    if ((arrayOfByte2 != null) && (arrayOfByte2.length == 44))
      localObject = new File(paramString, buildFileName("wav"));
    else
      localObject = new File(paramString, buildFileName("pcm"));
    // Missing folders are created so the file can be opened; if they can't be made, the open below
    // throws and the recording is lost.
    File localFile = localObject.getParentFile();
    if (localFile != null)
      localFile.mkdirs();
    try
    {
      // With append false, an existing file of the same name, such as one saved in the same
      // second, is replaced.
      localFileOutputStream = new FileOutputStream(localObject, false);
      localBufferedOutputStream = new BufferedOutputStream(localFileOutputStream);
      if (arrayOfByte2 != null)
        localBufferedOutputStream.write(arrayOfByte2, 0, arrayOfByte2.length);
      if ((paramList != null) && (paramList.size() > 0))
        synchronized (paramList)
        {
          for (int j = 0; j < paramList.size(); j++)
          {
            byte[] arrayOfByte1 = paramList.get(j);
            localBufferedOutputStream.write(arrayOfByte1);
          }
        }
      LogUtil.d("Recognizer", "writeRecordFile: " + localObject.getAbsolutePath());
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      // Write failures are only printed; the recording is lost but no error reaches the callback.
      localFileNotFoundException.printStackTrace();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    finally
    {
      // Closing the buffered stream flushes its remaining bytes and closes the file stream it
      // wraps; closing the file stream again covers the case where the buffered stream was never
      // created.
      if (localBufferedOutputStream != null)
        try
        {
          localBufferedOutputStream.close();
        }
        catch (IOException localIOException3)
        {
          localIOException3.printStackTrace();
        }
      if (localFileOutputStream != null)
        try
        {
          localFileOutputStream.close();
        }
        catch (IOException localIOException2)
        {
          localIOException2.printStackTrace();
        }
    }
  }

  /**
   * Passed as option 200 to the online or mix engine; the offline engine gets no domain here.
   */
  public void setUscDomain(String paramString)
  {
    LogUtil.d("Recognizer", "setUscDomain: domain " + paramString);
    if (this.uscRecognizer != null)
      this.uscRecognizer.setOption(200, paramString);
    else if (this.mixRecognizer != null)
      this.mixRecognizer.setOption(200, paramString);
  }

  public void setPvrEnabled(boolean paramBoolean)
  {
    this.pvrEnabled = paramBoolean;
  }

  public void setImei(String paramString)
  {
    LogUtil.d("Recognizer", "setIMEI: imei " + paramString);
    this.imei = paramString;
  }

  public void setChannel(String paramString)
  {
    this.channel = paramString;
  }

  public void setToken(String paramString)
  {
    this.token = paramString;
  }

  public void setScenario(String paramString)
  {
    LogUtil.d("Recognizer", "setScenario: scene " + paramString);
    this.scenario = paramString;
  }

  public void setAppName(String paramString)
  {
    this.appName = paramString;
  }

  public void setGps(String paramString1, String paramString2)
  {
    LogUtil.d("Recognizer", "setGPS: lat " + paramString1 + ", lng " + paramString2);
    this.gpsLat = paramString1;
    this.gpsLng = paramString2;
  }

  public void setCity(String paramString)
  {
    this.city = paramString;
  }

  /**
   * Derived from the preference, not from which engine was built, and an unknown type reports
   * MODE_ONLINE. The returned strings are the modes startRecognition accepts.
   */
  public String getRecognizerMode()
  {
    if ("RECOGNIZER_TYPE_MIX".equals(RecognizerPreference.recognizerType))
      return "MODE_MIX";
    if ("RECOGNIZER_TYPE_USC".equals(RecognizerPreference.recognizerType))
      return "MODE_ONLINE";
    if ("RECOGNIZER_TYPE_FIX".equals(RecognizerPreference.recognizerType))
      return "MODE_OFFLINE";
    return "MODE_ONLINE";
  }

  /**
   * The mix engine uses its own setter and the offline engine option 331; the online engine is
   * left alone.
   */
  public void setFarField(boolean paramBoolean)
  {
    LogUtil.d("Recognizer", "setFarFeild: enable " + paramBoolean);
    if (this.mixRecognizer != null)
      this.mixRecognizer.setFarFeild(paramBoolean);
    else if (this.fixRecognizer != null)
      this.fixRecognizer.setOption(331, paramBoolean);
  }

  /**
   * The engine's return code is only logged; with the online engine nothing is compiled and the
   * logged result is 0.
   */
  public void compileFixUserData(String paramString1, String paramString2, String paramString3)
  {
    LogUtil.d("Recognizer", "compileFixUserData");
    int i = 0;
    if (this.mixRecognizer != null)
      i = this.mixRecognizer.setUserData(paramString1, paramString2, paramString3);
    else if (this.fixRecognizer != null)
      i = this.fixRecognizer.setUserData(paramString1, paramString2, paramString3);
    LogUtil.d("Recognizer", "result: " + i);
  }

  /**
   * Keys are cast to Integer while logging, so a map with other key types throws before anything
   * reaches the engine. The offline engine ignores the map.
   */
  public void setNetUserData(Map paramMap)
  {
    LogUtil.d("Recognizer", "setNetUserData");
    Iterator localIterator;
    int j;
    if (paramMap != null)
    {
      localIterator = paramMap.keySet().iterator();
      while (localIterator.hasNext())
      {
        j = ((Integer)localIterator.next()).intValue();
        LogUtil.d("Recognizer", "    key:" + j + ", value:" + paramMap.get(Integer.valueOf(j)));
      }
    }
    if (this.mixRecognizer != null)
      this.mixRecognizer.setNetUserData(paramMap);
    else if (this.uscRecognizer != null)
      this.uscRecognizer.setUserData(paramMap);
  }

  /**
   * Model names are joined with commas: ["a", "b"] loads "a,b", and a null or empty list loads an
   * empty string. Returns false with the online engine.
   */
  public boolean initGrammarModel(ArrayList<String> paramArrayList)
  {
    LogUtil.d("Recognizer", "initGrammarModel: models " + paramArrayList);
    StringBuffer localStringBuffer = new StringBuffer();
    if ((paramArrayList != null) && (paramArrayList.size() > 0))
      for (int i = 0; i < paramArrayList.size(); i++)
      {
        if (localStringBuffer.length() > 0)
          localStringBuffer.append(",");
        localStringBuffer.append(paramArrayList.get(i));
      }
    String str = localStringBuffer.toString();
    boolean bool = false;
    if (this.mixRecognizer != null)
      bool = this.mixRecognizer.loadModel(str);
    else if (this.fixRecognizer != null)
      bool = this.fixRecognizer.loadModel(str);
    LogUtil.d("Recognizer", "load models: " + str + ", result: " + bool);
    return bool;
  }

  /**
   * The tag is only logged. A reset code of -1000 posts ModelInitErrorTask, any other negative
   * code posts DataLoadingErrorTask, and zero or positive codes post nothing. With the online
   * engine the code stays 0.
   */
  public void resetGrammarModel(String paramString1, String paramString2)
  {
    LogUtil.d("Recognizer", "resetGrammarModel: tag " + paramString1 + ", model: " + paramString2);
    int i = 0;
    if (this.mixRecognizer != null)
      i = this.mixRecognizer.reset(paramString2, "");
    else if (this.fixRecognizer != null)
      i = this.fixRecognizer.reset(paramString2, "");
    LogUtil.d("Recognizer", "resetGrammarModel error: " + i);
    if (i == -1000)
      post(new ModelInitErrorTask(this));
    else if (i < 0)
      post(new DataLoadingErrorTask(this));
  }

  /**
   * Stored only with the mix engine; the list is comma-joined as in initGrammarModel, and a null
   * list stores an empty string.
   */
  public void setRecognizerModel(ArrayList<String> paramArrayList)
  {
    if (this.mixRecognizer != null)
    {
      StringBuffer localStringBuffer = new StringBuffer();
      if ((paramArrayList != null) && (paramArrayList.size() > 0))
        for (int i = 0; i < paramArrayList.size(); i++)
        {
          if (localStringBuffer.length() > 0)
            localStringBuffer.append(",");
          localStringBuffer.append(paramArrayList.get(i));
        }
      this.recognizerModel = localStringBuffer.toString();
    }
  }

  /**
   * A null or empty folder is ignored and the previous one stays. The folder is written to the
   * static preference, so it also applies to any other instance.
   */
  public void setRecordingDir(String paramString)
  {
    if (!TextUtils.isEmpty(paramString))
    {
      RecognizerPreference.recordingFolder = paramString;
      // keep the recorded audio so it can be written out when recording stops
      if (this.mixRecognizer != null)
        this.mixRecognizer.setOption(10, Boolean.valueOf(true));
      else if (this.uscRecognizer != null)
        this.uscRecognizer.setRecordingDataEnable(true);
      else if (this.fixRecognizer != null)
        this.fixRecognizer.setOption(10, Boolean.valueOf(true));
    }
  }

  public void setVadTimeout(int paramInt1, int paramInt2)
  {
    if (this.mixRecognizer != null)
      this.mixRecognizer.setVADTimeout(paramInt1, paramInt2);
    else if (this.uscRecognizer != null)
      this.uscRecognizer.setVADTimeout(paramInt1, paramInt2);
    else if (this.fixRecognizer != null)
      this.fixRecognizer.setVADTimeout(paramInt1, paramInt2);
  }

  public void setLanguage(String paramString)
  {
    if (this.mixRecognizer != null)
      this.mixRecognizer.setLanguage(paramString);
    else if (this.uscRecognizer != null)
      this.uscRecognizer.setLanguage(paramString);
  }

  /**
   * Per-session state is reset before the mode check, so even a rejected start clears the previous
   * results.
   */
  public void startRecognition(String paramString1, String paramString2)
  {
    LogUtil.d("Recognizer", "startRecognition: mode " + paramString1 + ",type " + paramString2 + ",mRecognizerModel " + this.recognizerModel);
    if (this.mixRecognizer != null)
      this.mixRecognizer.setFrameDrop(4);
    this.mode = paramString1;
    this.type = paramString2;
    this.fixResult = "";
    this.customText = "";
    this.cancelled = false;
    if (this.mixRecognizer != null)
    {
      if ("MODE_ONLINE".equals(this.mode))
        this.mixRecognizer.setOption(1, Integer.valueOf(1));
      else if ("MODE_OFFLINE".equals(this.mode))
        this.mixRecognizer.setOption(1, Integer.valueOf(2));
      else if ("MODE_MIX".equals(this.mode))
        this.mixRecognizer.setOption(1, Integer.valueOf(0));
      else
      {
        // Rejected modes go through onError and the engine is not started. The online engine
        // accepts only MODE_ONLINE, the offline one only MODE_OFFLINE, and with no engine every
        // mode is rejected.
        onError(3, new ErrorUtil(-100001, "该语音识别模式不支持"));
        return;
      }
      LogUtil.d("Recognizer", "recognizer start");
      this.mixRecognizer.setFrameDrop(4);
      this.mixRecognizer.start(this.recognizerModel);
      LogUtil.d("Recognizer", "recognizer start end");
    }
    else if (this.uscRecognizer != null)
    {
      if ("MODE_ONLINE".equals(this.mode))
        this.uscRecognizer.start();
      else
        onError(3, new ErrorUtil(-100001, "该语音识别模式不支持"));
    }
    else if (this.fixRecognizer != null)
      if ("MODE_OFFLINE".equals(this.mode))
        this.fixRecognizer.start(this.recognizerModel);
      else
        onError(3, new ErrorUtil(-100001, "该语音识别模式不支持"));
    else
      onError(3, new ErrorUtil(-100001, "该语音识别模式不支持"));
  }

  public void stopRecognition()
  {
    LogUtil.d("Recognizer", "stopRecognition");
    if (this.task != null)
    {
      this.task.requestStop();
      this.task = null;
    }
    if (this.mixRecognizer != null)
      this.mixRecognizer.stop();
    else if (this.uscRecognizer != null)
      this.uscRecognizer.stop();
    else if (this.fixRecognizer != null)
      this.fixRecognizer.stop();
  }

  /**
   * The mix engine reports its cancel back through MixRecognizerListener.onCancel, so onCancel is
   * called directly only for the online and offline engines.
   */
  public void cancelRecognition(boolean paramBoolean)
  {
    LogUtil.d("Recognizer", "cancelRecognition: callback " + paramBoolean);
    this.cancelled = true;
    this.cancelCallback = paramBoolean;
    if (this.task != null)
    {
      this.task.requestCancel();
      this.task = null;
    }
    if (this.mixRecognizer != null)
      this.mixRecognizer.cancel();
    else if (this.uscRecognizer != null)
    {
      this.uscRecognizer.cancel();
      onCancel();
    }
    else if (this.fixRecognizer != null)
    {
      this.fixRecognizer.cancel();
      onCancel();
    }
  }

  public void putCustomText(String paramString1, String paramString2)
  {
    LogUtil.d("Recognizer", "putCustomText: type " + paramString1 + ", text " + paramString2);
    cancelRecognition(false);
    // the cancel above is only for the session in progress; the text itself must get through
    this.cancelled = false;
    // Acts as if an online session had ended without error carrying this text: onNetEnd(null)
    // posts the same NetEndHandler that an engine's end would.
    this.mode = "MODE_ONLINE";
    this.type = paramString1;
    this.customText = paramString2;
    onNetEnd(null);
  }

  public void setUserData(String paramString1, String paramString2)
  {
    this.userDataKey = paramString1;
    this.userDataValue = paramString2;
  }

  /**
   * True when the string parses as a JSON object; a parse error is printed and gives false.
   */
  final boolean isValidJson(String paramString)
  {
    try
    {
      new JSONObject(paramString);
      return true;
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
    return false;
  }

  /**
   * Posted to the main looper like the other engine events.
   */
  final void handleOnlinePvrResult(String paramString)
  {
    LogUtil.d("Recognizer", "handOnlinePVRResult: result " + paramString);
    post(new PvrResultTask(this, paramString));
  }

  /**
   * Null or empty buffers are dropped; the offline engine takes no external PCM here.
   */
  public void writePcmData(byte[] paramArrayOfByte)
  {
    if ((paramArrayOfByte == null) || (paramArrayOfByte.length == 0))
      return;
    if (this.mixRecognizer != null)
      this.mixRecognizer.writePcmData(paramArrayOfByte, 0, paramArrayOfByte.length);
    else if (this.uscRecognizer != null)
      this.uscRecognizer.writePcmData(paramArrayOfByte, 0, paramArrayOfByte.length);
  }

  /**
   * The mix engine uses option 102 and the online engine option 30; the offline engine is left
   * alone.
   */
  public void setAudioEnabled(boolean paramBoolean)
  {
    if (this.mixRecognizer != null)
      this.mixRecognizer.setOption(102, Boolean.valueOf(paramBoolean));
    else if (this.uscRecognizer != null)
      this.uscRecognizer.setOption(30, Boolean.valueOf(paramBoolean));
  }

  /**
   * The handler is cleared first, so any engine event still arriving is dropped by post. The
   * online engine only has its listener detached, while the mix and offline engines are also
   * released. Clearing the focus helper turns later focus calls into no-ops.
   */
  public void release()
  {
    LogUtil.d("Recognizer", "release");
    this.mainHandler = null;
    if (this.mixRecognizer != null)
    {
      this.mixRecognizer.setListener(null);
      this.mixListener = null;
      this.mixRecognizer.release();
    }
    else if (this.uscRecognizer != null)
    {
      this.uscRecognizer.setListener((cn.gardario.pro.USCRecognizerListener) null);
      this.uscListener = null;
    }
    else if (this.fixRecognizer != null)
    {
      this.fixRecognizer.setListener(null);
      this.fixListener = null;
      this.fixRecognizer.release();
    }
    this.audioFocusHelper = null;
  }

  public void requestAudioFocus()
  {
    LogUtil.d("Recognizer", "requestAudioFocus");
    if ((RecognizerPreference.recordingMute) && (this.audioFocusHelper != null))
      this.audioFocusHelper.requestFocus();
  }

  public void abandonAudioFocus()
  {
    LogUtil.d("Recognizer", "abandonAudioFocus");
    if ((RecognizerPreference.recordingMute) && (this.audioFocusHelper != null))
      this.audioFocusHelper.abandonFocus();
  }
}
