/*
 * Wraps a WakeUpRecognizer for keyword wakeup. start2 builds and configures the engine only when
 * the wakeup switch is "ON", may open an append-mode log file, and finishes setup on a
 * WakeupInitThread. startWakeup, stopWakeup and cancelWakeup drive the engine, and the
 * wakeupStarted flag stops a second start. notifyResult forwards results to the WakeupListener,
 * and release tears down the engine and log stream. Engine calls are skipped while the engine is
 * null, which is before start2 with the switch on and after release.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.text.TextUtils;

import cn.gardario.asr.utils.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.VuiSettings;
import cn.gardario.vui.wakeup.WakeUpRecognizer;
import cn.gardario.vui.wakeup.WakeUpRecognizerListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class WakeupPlugin extends BasePlugin {

    /**
     * Null until start2 runs with the switch on, and null again after release.
     */
    WakeUpRecognizer wakeupEngine = null;
    WakeupListener listener = null;

    public WakeupPlugin(Context context) {
        super(context);
    }

    public void start2() {
        initWakeup();
    }

    /**
     * Option 30 gets the stored super_debug flag, and the listener is set before the remaining
     * options and benchmark.
     */
    private void initWakeup() {
        LogUtil.d("WakeupPlugin", "initWakeup");
        if ("ON".equals(VuiSettings.wakeupSwitch)) {
            wakeupEngine = new WakeUpRecognizer(context);
            wakeupEngine.setOption(30, PrivatePreference.getBooleanValue("super_debug", false));
            wakeupEngine.setListener(engineCallback);
            wakeupEngine.setOption(300, true);
            wakeupEngine.setBenchmark((float) VuiSettings.wakeupBenchmark);
            if (VuiSettings.wakeupCommand != null && !VuiSettings.wakeupCommand.equals("")) {
                // Split on commas without trimming, so "a, b" yields "a" and " b".
                List commands = Arrays.asList(VuiSettings.wakeupCommand.split(","));
                wakeupEngine.setCommandData(commands);
            }

            if (VuiSettings.wakeupRecordingFolder != null && !VuiSettings.wakeupRecordingFolder.equals("")) {
                wakeupEngine.setRecordingDataDir(VuiSettings.wakeupRecordingFolder);
            }

            // Append wakeup results to a log file in the configured folder
            if (VuiSettings.wakeupLogFolder != null && !VuiSettings.wakeupLogFolder.equals("")) {
                // Missing parent folders are created first. If opening fails, logStream stays null
                // and appendLog writes nothing, though the log callback is still installed.
                File logFile = new File(VuiSettings.wakeupLogFolder, VuiSettings.wakeupLogFileName);
                if (logFile.getParentFile() != null && !logFile.getParentFile().exists()) {
                    logFile.getParentFile().mkdirs();
                }
                try {
                    logStream = new FileOutputStream(logFile, true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                wakeupEngine.setOption(310, new WakeupLogCallback(this));
            }

            // start2 returns without waiting for this thread.
            new WakeupInitThread(this).start();
        }
    }

    public void setListener(WakeupListener listener) {
        this.listener = listener;
    }

    public void startWakeup() {
        // Each start clears stopOnResult, so a result stops the engine only if the flag is set
        // again afterwards.
        LogUtil.d("WakeupPlugin", "startWakeup:\u3000" + stopOnResult);
        stopOnResult = false;
        if (wakeupEngine != null) {
            // The guard prevents a second start while running. cancelWakeup, stopWakeup and
            // release reset it.
            if (!wakeupStarted) {
                wakeupStarted = true;
                wakeupEngine.start();
                LogUtil.d("WakeupPlugin", "startWakeup fin");
            }
        } else {
            // With no engine and the switch off, only a warning is logged; with the switch on but
            // start2 not yet run, nothing happens.
            if ("OFF".equals(VuiSettings.wakeupSwitch)) {
                LogUtil.w("WakeupPlugin", "wakeup switch off!");
                return;
            }

        }
    }

    /**
     * Flushes the log so results appended so far reach the file; the stream stays open for later
     * runs.
     */
    public void stopWakeup() {
        LogUtil.d("WakeupPlugin", "stopWakeup: " + stopOnResult);
        if (wakeupEngine != null) {
            wakeupEngine.stop();
            wakeupStarted = false;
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
        if (wakeupEngine != null) {
            wakeupEngine.stop();
            wakeupStarted = false;
        }
        if (logStream != null) {
            try {
                logStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setCommandData(List commandList) {
        LogUtil.d("WakeupPlugin", "setCommandData");
        if (wakeupEngine != null) {
            wakeupEngine.setCommandData(commandList);
        }
    }

    /**
     * Returns null while no engine exists.
     */
    public List getCommandData() {
        LogUtil.d("WakeupPlugin", "setCommandData");
        if (wakeupEngine != null) {
            return wakeupEngine.getCommandData();
        }
        return null;

    }
    public void setBenchmark(double mark) {
        LogUtil.d("WakeupPlugin", "setBenchmark: mark " + mark);
        if (wakeupEngine != null) {
            wakeupEngine.setBenchmark((float) mark);
        }
    }

    public void setFarField(boolean isFarField) {

        if (wakeupEngine != null) {
            wakeupEngine.setFarFeild(isFarField);
        }

    }

    /**
     * When true, the first delivered result stops the engine; see notifyResult.
     */
    boolean stopOnResult = false;

    /**
     * Can be called more than once, since each part checks for null and clears its field
     * afterwards.
     */
    public void release() {
        if (wakeupEngine != null) {
            wakeupEngine.release();
            wakeupEngine.setListener((WakeUpRecognizerListener) null);
            wakeupEngine = null;
            wakeupStarted = false;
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

    boolean resultReceived = false;

    boolean wakeupStarted = false;
    private FileOutputStream logStream;

    /**
     * Results are dropped when no listener is set, and stopOnResult only takes effect when one is.
     */
    void notifyResult(String result) {
        if (listener != null) {
            listener.onSuccess(result);

            if (stopOnResult) {
                resultReceived = true;
                wakeupStarted = false;
                stopWakeup();
            }
        }
    }

    /**
     * Created during field initialization, so it exists before initWakeup passes it to the engine.
     */
    private WakeUpRecognizerListener engineCallback = new WakeupEngineCallback(this);

    static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

    /**
     * Writes the result's bytes in the platform default charset with no separator. Empty results
     * and a missing stream are skipped.
     */
    final void appendLog(String result) {
        LogUtil.d("WakeupPlugin", "appendWakeupLog: result " + result);
        if (!TextUtils.isEmpty(result) && logStream != null) {
            try {
                logStream.write(result.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
