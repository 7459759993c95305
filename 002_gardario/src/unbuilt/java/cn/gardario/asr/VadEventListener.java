/*
 * Extends VADListener with callbacks for speech-state changes and for speech start and end.
 */
package cn.gardario.asr;

public interface VadEventListener extends VADListener {
    public void onVadStateChanged(boolean inSpeech); 
    public void onVadStart();
    public void onVadEnd();
    
}
