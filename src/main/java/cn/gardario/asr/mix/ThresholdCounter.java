/*
 * Sums the lengths of silent input while enabled and returns true once the sum exceeds the
 * threshold; non-silent input leaves the sum unchanged.
 */
package cn.gardario.asr.mix;

public class ThresholdCounter {
    private int count = 0;
    private int threshold = -1;
    private boolean enabled = false;

    public boolean addAndCheck(boolean isSilence, int length) {
        if(isSilence && enabled){
            count += length;
            if(count > threshold){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    public void setThreshold(int timeout) {
        reset();
        if(timeout != -1){
            enabled = true;
            // A timeout of 500 gives a threshold of 16000.
            threshold = timeout * 32;
            
        }else{
            enabled = false;
        }
    }

    public void reset() {
        count = 0;
    }
}
