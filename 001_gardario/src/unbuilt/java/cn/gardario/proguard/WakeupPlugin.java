/*
 * Wraps a WakeupEngine for keyword wakeup and passes its callbacks on to a single WakeupListener.
 * initialize builds the engine only when PreferenceConfig.wakeupSwitch is "ON", configures it from
 * PreferenceConfig, and loads the model on a background thread. When the switch is off, engine
 * stays null and the engine-facing methods do nothing. The recognizing flag is shared by the
 * public calls and the engine callback: startWakeup sets it and ignores repeat calls while it is
 * true, and the recording-stop, error and cancel paths clear it. Optional raw audio capture and an
 * optional append-only log file are set up in initEngine; the log is flushed on stop or cancel and
 * closed in release.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.text.TextUtils;

import cn.gardario.asr.utils.LogUtil;
import cn.gardario.asr.utils.USCLogDataLisenter;
import cn.gardario.common.FileHelper;
import cn.gardario.common.USCError;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.preference.PreferenceConfig;
import cn.gardario.preference.PrivatePreference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WakeupPlugin extends BasePlugin {

	/**
	 * Null until initialize runs with the switch on, and null again after release, so each public
	 * method checks it before use.
	 */
	private WakeupEngine engine = null;
	private boolean benchmarkPending = false;
	private boolean wakeupFailed = false;
	/**
	 * True from startWakeup, or from the recording-start callback, until recording stops, an error
	 * arrives or cancelWakeup runs.
	 */
	private boolean recognizing = false;
	/**
	 * Append-mode stream for engine log records. It is null when no log directory is set or the
	 * file could not be opened, and records are then dropped.
	 */
	private FileOutputStream logStream;
	private WakeupListener listener = null;

	private static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
	/**
	 * Writer for the current hourly PCM file, kept between audio chunks so that appends reuse it.
	 */
	FileHelper recordFile;

	/**
	 * 识别回调
	 */
	private RecognizerListener2 engineCallback = new RecognizerListener2() {

		@Override
		public void onWakeUpInitDone() {
			LogUtil.d("WakeupPlugin",
					"onWakeUpInitDone");
			if (listener != null) {
				listener.onInitDone();
			}
		}

		@Override
		public void onWakeUpRecordingStart() {
			LogUtil.d("WakeupPlugin",
					"onWakeUpRecordingStart");
			if (listener != null) {
				listener.onStart();
			}
			recognizing = true;
		}

		@Override
		public void onWakeUpRecordingStop() {
			LogUtil.d("WakeupPlugin",
					"onWakeUpRecordingStop");
			if (listener != null) {
				listener.onStop();
			}
			recognizing = false;
		}

		@Override
		public void onWakeUpRecognizeStop() {
			LogUtil.d("WakeupPlugin",
					"onWakeUpRecognizeStop :　" + benchmarkPending + "  " + wakeupFailed);
		}

		@Override
		public void onWakeUpSuccess(String result) {
			LogUtil.d("WakeupPlugin",
					"onWakeUpSuccess: result " + result);
			notifySuccess(result);
		}

		// The engine error becomes an ErrorUtil, with code -1 when the engine passes null, so the
		// listener gets a non-null error.
		@Override
		public void onWakeUpError(USCError error) {
			LogUtil.d("WakeupPlugin",
					"onWakeUpError: error " + error);

			ErrorUtil err = null;
			if (error != null) {
				err = new ErrorUtil(error.code, error.msg);
			} else {
				err = new ErrorUtil(-1, "唤醒未知错误");
			}
			if (listener != null) {
				listener.onError(err);
			}

			// Clearing recognizing here lets the next startWakeup restart the engine.
			recognizing = false;
			wakeupFailed = false;
		}
	};

	public WakeupPlugin(Context context) {
		super(context);
	}

	public void initialize() {
		initEngine();
	}

	/**
	 * 初始化唤醒
	 */
	private void initEngine() {

		LogUtil.d("WakeupPlugin", "initWakeup");

		// Any switch value other than "ON" leaves engine null. The app key is stored encrypted and
		// is decrypted only when the engine is built.
		if("ON".equals(PreferenceConfig.wakeupSwitch)){
			engine = new WakeupEngine(context, PrivatePreference
					.decrypt(PreferenceConfig.encryptedAppKey));
			engine.setOption(30,
					PrivatePreference.getBooleanValue("super_debug", false));
			engine.setListener(engineCallback);

			engine.setOption(300, true);
			engine.setVADTimeout(PreferenceConfig.vadFrontTimeout, PreferenceConfig.vadBackTimeout);
			engine.setBenchmark((float)PreferenceConfig.wakeupBenchmark);
			engine.getParams().setVADEnabled(true);
			
			// Commands come as one comma-separated string, so "a,b" becomes ["a", "b"]; a null or
			// empty string skips setCommandData.
			if (PreferenceConfig.wakeupCommands != null
					&& !PreferenceConfig.wakeupCommands.equals("")) {
				List customWords = Arrays.asList(PreferenceConfig.wakeupCommands
						.split(","));
				engine.setCommandData(customWords);
			}

			if (PreferenceConfig.wakeupRecordPath != null
					&& !PreferenceConfig.wakeupRecordPath.equals("")) {
				// Registered only when a record path is set. Write failures are caught and printed
				// so that they do not escape into the engine's audio callback.
				engine.setAudioDataListener(new AudioDataListener() {

					@Override
					public void onAudioData(byte[] audio, int offset, int length) {
						try {
							recordAudio(PreferenceConfig.wakeupRecordPath, audio);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			if (PreferenceConfig.wakeupLogDir != null
					&& !PreferenceConfig.wakeupLogDir.equals("")) {
				File logFile = new File(PreferenceConfig.wakeupLogDir,
						PreferenceConfig.wakeupLogFileName);
				if(logFile.getParentFile() != null && !logFile.getParentFile().exists()){
					logFile.getParentFile().mkdirs();
				}
				try {
					logStream = new FileOutputStream(logFile, true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				// The log listener is registered even if opening the stream failed;
				// appendWakeupLog then skips every record.
				engine.setOption(310,
						new USCLogDataLisenter() {

							@Override
							public void onLogData(int what, int type, Object obj) {
								LogUtil.d("WakeupPlugin",
										"onLogData: what " + what + ", type "
												+ type + ", object " + obj);
								switch (what) {
								case 5:
									if (obj != null) {
										// Only records with what equal to 5 reach the file.
										// Newlines become tabs, so each record takes one line: the
										// formatted time first, then the record, ending in CRLF.
										String s = obj.toString().replaceAll(
												"\n", "\t");
										String record = LOG_TIME_FORMAT
												.format(new Date())
												+ " "
												+ s
												+ "\r\n";
										appendWakeupLog(record);
									}
									break;
								}
							}
						});
			}

			// The captured engine is compared with the field. If release or another initialize
			// changed engine before the thread ran, the old engine is not prepared.
			final WakeupEngine wakeupEngine = engine;
			new Thread() {

				@Override
				public void run() {
					super.run();
					if (engine != wakeupEngine) {
						return;
					}
					wakeupEngine.initModel();
					wakeupEngine.prepare();
				}
			}.start();
		}
	}

	public void setListener(WakeupListener listener) {
		this.listener = listener;
	}

	public void startWakeup() {
		LogUtil.d("WakeupPlugin", "startWakeup:　"
				+ benchmarkPending);

		benchmarkPending = false;

		if (engine != null) {
			// The flag is set before engine.startWakeup, so a second call that arrives before the
			// recording-start callback does not start the engine twice.
			if (!recognizing) {
				recognizing = true;
				engine.setFrameDrop(0);
				engine.startWakeup();
				LogUtil.d("WakeupPlugin",
						"startWakeup fin");
			}
		} else {
			if ("OFF".equals(PreferenceConfig.wakeupSwitch)) {
				LogUtil.w("WakeupPlugin",
						"wakeup switch off!");
			}
		}
	}

	public void stopWakeup() {
		LogUtil.d("WakeupPlugin", "stopWakeup: "
				+ benchmarkPending);

		// stop leaves recognizing set; it is cleared when the engine reports
		// onWakeUpRecordingStop. The log is flushed but stays open for later sessions.
		if (engine != null) {
			engine.stop();
		}
		if (logStream != null) {
			try {
				logStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void cancelWakeup() {
		LogUtil.d("WakeupPlugin", "cancelWakeup");
		// Unlike stopWakeup, this clears recognizing at once, so startWakeup can run again
		// immediately.
		if (engine != null) {
			engine.cancel();
			recognizing = false;
		}
		if (logStream != null) {
			try {
				logStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void setCommandData(List data) {
		LogUtil.d("WakeupPlugin", "setCommandData");
		if (engine != null) {
			engine.setCommandData(data);
		}
	}

	public List getCommandData() {
		LogUtil.d("WakeupPlugin", "setCommandData");
		if (engine != null) {
			return engine.getCommandData();
		}
		return null;
	}

	public void setBenchmark(double mark) {
		LogUtil.d("WakeupPlugin", "setBenchmark: mark "
				+ mark);
		if (engine != null) {
			engine.setBenchmark((float)mark);
		}
	}

	public void setFarField(boolean open){
		if (engine != null) {
			engine.setFarFeild(open);
		}
	}
	
	/**
	 * Clears the engine's listener before dropping the reference, then flushes and closes the log.
	 * Both fields end null, so a second call does nothing and initialize can build a fresh engine.
	 */
	public void release() {
		if (engine != null) {
			engine.release();
			engine.setListener((RecognizerListener2) null);
			engine = null;
		}
		if (logStream != null) {
			try {
				logStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				logStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			logStream = null;
		}
	}

	private void notifySuccess(String words) {
		if (listener != null) {
			listener.onSuccess(words);
			// When benchmarkPending is set, the first delivered success ends the session:
			// recognizing is cleared, and stopWakeup stops the engine and flushes the log.
			if (benchmarkPending) {
				wakeupFailed = true;
				recognizing = false;
				stopWakeup();
			}
		}
	}

	private void appendWakeupLog(String result) {
		LogUtil.d("WakeupPlugin",
				"appendWakeupLog: result " + result);

		// Bytes are written in the platform default charset.
		if (!TextUtils.isEmpty(result) && logStream != null) {
			try {
				logStream.write(result.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends one chunk to a file named by the configured path plus the current hour and ".pcm",
	 * so a new file starts each hour. The path is joined directly, so it needs a trailing
	 * separator to put files inside a directory.
	 */
	private void recordAudio(String path, byte[] audio) {

		String date = new SimpleDateFormat("yyyy-MM-dd_HH", Locale.getDefault())
				.format(new Date());

		if (path == null || path.length() == 0) {
			LogUtil.d("WakeupPlugin", "recording path is empty");
			return;
		} else if (date == null || date.length() == 0) {
			LogUtil.d("WakeupPlugin", "recording path is empty");
			return;
		} else if (audio == null || audio.length == 0) {
			LogUtil.d("WakeupPlugin", "no recording data");
			return;
		}

		path = path + date + ".pcm";
		Boolean isExit = new File(path).exists();
		if (isExit) {
			LogUtil.d("WakeupPlugin", "record append");
			if (recordFile == null) {
				recordFile = new FileHelper(path);
			}
			recordFile.writeToFile(audio, true);
		} else {
			// A file that does not exist yet always gets a fresh FileHelper, so writes move to the
			// new file when the hour rolls over.
			LogUtil.d("WakeupPlugin", "record new");
			recordFile = null;
			recordFile = new FileHelper(path);
			recordFile.writeToFile(audio, true);
		}
	}

}
