/*
 * Adapts recognizer callbacks for a MixRecognizer by reading and writing its fields directly. Only
 * status, network results and network end are forwarded, and the other callbacks do nothing. On
 * network end it stores the session result, may set the controller state to false, marks the
 * network side finished and passes a converted error on.
 */
package cn.gardario.asr.mix;

import cn.gardario.asr.RecognizerCallback;

class MixCallbackAdapter implements RecognizerCallback {
    final MixRecognizer outer;

    MixCallbackAdapter(MixRecognizer outer) {
        this.outer = outer;
    }

    @Override
    public void onRecognizerCancel() {
    }

    @Override
    public void onVADTimeout() {
    }

    @Override
    public void onUpdateVolume(int volume) {
    }

    @Override
    public void onRecognizerStop() {
    }

    @Override
    public void onRecognizerStatus(int status) {
        outer.handleRecognizerStatus(status);
    }

    @Override
    public void onRecognizerStart() {
    }

    @Override
    public void onRecognizerPause() {
    }

    @Override
    public void onNetStart() {
    }

    @Override
    public void onNetResult(String result, boolean isLast) {
        if (outer.callback != null) {
            outer.callback.onNetResult(result, isLast);
        }
    }

    @Override
    public void onNetEnd(int error) {
        // The result is stored before the error check, so lastResult is refreshed even when the
        // request failed.
        outer.lastResult = outer.netSession.getResult();
        if (error != 0) {
            // A nonzero error sets the state to false only when mixMode is 1 or netRequired is
            // true. Otherwise the error just reaches the callback.
            if (1 == outer.mixMode || outer.netRequired) {
                outer.controller.setState(false);
            }
        }
        outer.netFinished = true;
        if (outer.callback != null) {
            outer.callback.onNetEnd(outer.errorCreator.createPremiumError(error));
        }
    }

    @Override
    public void onLogData(int type, int index, Object data) {
    }

    @Override
    public void onAudioData(boolean isValidAudio, byte[] data, int offset, int length) {
    }
}
