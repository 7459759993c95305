/*
 * Runnable that carries one volume value and passes it to the callback's onUpdateVolume when a
 * callback is set.
 */
package cn.gardario.proguard;

class VolumeUpdateTask implements Runnable {
    final int volume;
    final UnifiedRecognizer recognizer;
    VolumeUpdateTask(UnifiedRecognizer owner, int i) {
        recognizer = owner;
        volume = i;
    }

    public void run() {
        if(recognizer.callback != null)
            recognizer.callback.onUpdateVolume(volume);
    }
}
