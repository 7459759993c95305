/*
 * Loads the wakeup recognizer's model on its own thread once the thread is started.
 */
package cn.gardario.vui.recognizer;

class WakeupModelInitThread extends Thread {

    final RecognizerTalk talk;

    WakeupModelInitThread(RecognizerTalk recognizerTalk) {
        talk = recognizerTalk;
    }

    @Override
    public void run() {
        super.run();
        talk.mWakeUpRecognizer.initModel();
    }
}
