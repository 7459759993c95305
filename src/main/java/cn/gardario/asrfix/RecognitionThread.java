/*
 * Runs one recognition session on a worker thread. Producers call enqueueAudio, and run() takes
 * each chunk from the queue and feeds it to the native engine, turning status codes into listener
 * callbacks. The listener must be set before start(), or run() returns at once. requestStop lets
 * queued audio drain and then delivers the final result. cancel clears the listener, which ends
 * the loop and suppresses all later callbacks.
 */
package cn.gardario.asrfix;

import cn.gardario.asr.RecognitionCallback;
import cn.gardario.asr.log.Logger;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RecognitionThread extends Thread {
  private BlockingQueue audioQueue = null;
  private RecognitionCallback listener = null;
  private JniAsrFix engine = null;
  /**
   * Volatile because it is written by other threads while run() polls it.
   */
  private volatile boolean stopRequested = false;
  public boolean partialEnabled = false;
  private String modelName = "";
  private int modelIndex = 0;
  /**
   * The poll timeout bounds how long the loop waits before checking the stop flags again when no
   * audio arrives.
   */
  private static long POLL_TIMEOUT_MS = 200L;

  public RecognitionThread(JniAsrFix engine, String modelName, int modelIndex) {
    this.audioQueue = new LinkedBlockingQueue();
    this.engine = engine;
    this.modelName = modelName;
    this.modelIndex = modelIndex;
  }

  @Override
  public void start() {
    super.start();
  }

  public void setPartialEnabled(boolean enabled) {
    this.partialEnabled = enabled;
  }

  public void requestStop() {
    this.stopRequested = true;
  }

  public void enqueueAudio(byte[] audio) {
    this.audioQueue.add(audio);
  }

  public void setListener(RecognitionCallback listener) {
    this.listener = listener;
  }

  public void cancel() {
    this.listener = null;
    this.stopRequested = true;
  }

  public boolean isStopRequested() {
    return this.stopRequested;
  }

  private void logDebug(String message) {
    Logger.debug("FixRecognitionThread " + message);
  }

  public void logError(String message) {
    Logger.error("FixRecognitionThread " + message);
  }

  private void logInfo(String message) {
    Logger.info("FixRecognitionThread " + message);
  }

  @Override
  public void run() {
    if(this.listener != null && this.engine != null) {

      logInfo("jac::start model="+modelName + ",modelIndex=" + modelIndex);
      // Holding the engine's monitor for the whole session makes any other thread that locks the
      // same engine wait until this session ends.
      synchronized (engine) {

        int status = 0;
        if((status = engine.startSession(modelName, modelIndex)) < 0) {
          logError("jac.start() error=" + status);
          // A failed start is reported once, and the loop never runs, so no final result is sent.
          RecognitionCallback localListener = this.listener;
          if(localListener != null) {
            localListener.onError(JniAsrFix.normalizeErrorCode(status));
          }
          return;
        }

        byte[] audio = null;

        // Clearing the listener through cancel() exits here, skipping the drain check below.
        while (this.listener != null) {
          try {
            audio = (byte[]) this.audioQueue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (audio != null) {

              // 2: partial result ready, 3: VAD timeout, -6: maximum duration reached
              status = engine.recognizeAudio(audio, audio.length);
              if (status == 2) {
                if (this.partialEnabled) {
                  String raw = engine.fetchResult();
                  // The listener is read into a local because cancel() may clear the field between
                  // the check and the call.
                  RecognitionCallback list = this.listener;
                  logInfo("partial="+raw);
                  if (raw != null && raw.length() > 0) {
                    if (list != null) {
                      list.onResult(raw, false);
                    }
                  }
                }
                logInfo("recognize="+status);
              } else if(status == 3) {
                // VAD timeout only notifies the listener; the loop keeps consuming audio until it
                // is stopped.
                RecognitionCallback localListener = this.listener;
                if(localListener != null) {
                  localListener.onEnd();
                  logInfo("onRecognitionVADTimeout");
                }
              } else if(status == -6) {
                RecognitionCallback localListener = this.listener;
                if(localListener != null) {
                  localListener.onStopRecording();
                }

                this.logDebug("max timeout");
              } else if(status != 1 && status < 0) {
                engine.stopSession();
                RecognitionCallback localListener = this.listener;
                if(localListener != null) {
                  localListener.onError(JniAsrFix.normalizeErrorCode(status));
                }
                logInfo("error="+status);
                return;
              }
            }

          } catch(Exception e) {
            // Exceptions, including an interrupt during poll, are printed and the loop continues.
            e.printStackTrace();
          }
          // Stopping waits for an empty queue, so audio queued before requestStop is still
          // recognized.
          if (this.stopRequested && this.audioQueue.size() == 0) {
            this.logDebug("recog break");
            break;
          }
        }

        engine.stopSession();
        logDebug("recog stopped");
        // The final result is fetched only after stopSession, and is then delivered with isLast
        // true.
        String result = engine.fetchResult();
        logDebug("partial: " + result);
        RecognitionCallback localListener3 = this.listener;
        if (localListener3 != null) {
          localListener3.onResult(result, true);
          localListener3.onStart();
        }

      }
    }
  }

  /**
   * Waits at most 39 seconds and returns even if the thread is still running; passing true first
   * detaches the listener.
   */
  public void awaitFinish(boolean cancelListener) {
    if(cancelListener) {
      this.cancel();
    }

    if(this.isAlive()) {
      try {
        join(39000);
        Logger.info("RecognitionThread::waitEnd()");
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
}
