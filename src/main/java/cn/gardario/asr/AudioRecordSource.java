/*
 * Supplies microphone audio to RecognitionThread: prepare opens and starts an AudioRecord,
 * readChunk returns each read as a new array, and finish stops and releases the recorder.
 * initRecorder sets the static bufferSize, which every instance shares, so it must run before
 * prepare.
 */
package cn.gardario.asr;

import android.media.AudioRecord;

public class AudioRecordSource extends RecognitionThread {
    public static final int SAMPLE_RATE2 = 16000;
    private static int sampleRate = SAMPLE_RATE2;
    private static int bufferSize;
    private AudioRecord audioRecord = null;
    private byte[] readBuffer = new byte[1200];
    
    public static void initRecorder() {
        // Starts at 19200 bytes and is raised to the platform minimum for 16 kHz when that is
        // larger.
        bufferSize = 960 * 2 * 10;
        int i = AudioRecord.getMinBufferSize(sampleRate, SAMPLE_BITS, CHANNELS);
        if (bufferSize < i)
            bufferSize = i;
    }
    
    public AudioRecordSource(RecognizerParams params, ControlListener listener) {
        super(params, listener);
    }

    @Override
    protected boolean prepare() {
        int sampleRate2 = sampleRate;
        // The static narrowband flag switches the rate to 8000, while bufferSize stays the value
        // sized for 16 kHz.
        if (TimeoutTimer.useNarrowband)
            sampleRate2 = 8000;
        audioRecord = new AudioRecord(0, sampleRate2,
                SAMPLE_BITS, CHANNELS, bufferSize);
        // State 1 is AudioRecord.STATE_INITIALIZED. On failure the recorder stays in the field and
        // prepare returns false; finish later releases it.
        if (audioRecord.getState() == 1) {
            audioRecord.startRecording();
            return true;
        }
        return false;
    }

    @Override
    protected void finish() {
        if (audioRecord != null) {
            if (audioRecord.getState() == 1)
                audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    @Override
    protected byte[] readChunk() {
        if (audioRecord != null) {
            // Reads up to 1200 bytes. A count of zero or a negative error code yields null, and a
            // positive count returns a copy, so the reused readBuffer can be overwritten by the
            // next read.
            int read = audioRecord.read(readBuffer, 0, readBuffer.length);
            if (read > 0) {
                byte[] buffer2 = new byte[read];
                System.arraycopy(readBuffer, 0, buffer2, 0, read);
                return buffer2;
            } else {
                return null;
            }
        }
        return null;
    }
}
