package cn.gardario.asr.mix;

import cn.gardario.asr.AsrCallback;

/**
 * Turns AsrCallback events into state changes and listener calls on its owning BaseMixRecognizer.
 * Only onNetEnd, onResult and onUploadError act, and every other callback is empty.
 */
class InnerListener implements AsrCallback {
    InnerListener(BaseMixRecognizer mixRecognizer) {
        this.owner = mixRecognizer;
    }

    final BaseMixRecognizer owner;

    /**
     * Takes the net recognizer's last result as the session id. A nonzero code turns the net path
     * off only when mode is 1 or a request is pending. The net is marked ended in every case
     * before the mapped error is reported.
     */
    public void onNetEnd(int i) {
        this.owner.sessionId = this.owner.netRecognizer.getLastResult();
        if (i != 0 && (1 == this.owner.mode || this.owner.pending)) {
            this.owner.netActive = false;
        }
        this.owner.netEnded = true;
        if (this.owner.listener != null) {
            this.owner.listener.onNetEnd(this.owner.errorMapper
                    .toMappedError(i));
        }
    }

    public void onResult(String result, boolean isLast) {
        if (this.owner.listener != null) {
            this.owner.listener.onNetResult(result, isLast);
        }
    }

    public void onRecognizerStart() {
    }

    public void onRecordingStart() {
    }

    public void onSpeechEnd() {
    }

    public void onUpdateVolume(int volume) {
    }

    public void onUploadError(int line) {
        // Upload error codes go to the owner, which decides how to report them.
        this.owner.handleUserDataUpload(line);
    }

    public void onVADTimeout() {
    }

    public void onVadStart() {
    }

    public void onVadEnd() {
    }

    public void onAudioData(boolean isVadEnd, byte[] bytesBuffer, int offset,
            int length) {
    }

    @Override
    public void onLogData(int logType, int level, Object logData) {
    }
}
