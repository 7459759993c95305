/*
 * Adapts a RecognitionListener onto a RecognitionEngine by passing each callback straight to the
 * engine method that handles it. onSpeechStart is the one event that is dropped. The stop query is
 * answered from the engine's cancelled state, so the engine alone decides when recognition should
 * stop.
 */
package cn.gardario.asrfix;

class ListenerDelegate implements RecognitionListener {
  final RecognitionEngine delegate;

  ListenerDelegate(RecognitionEngine raw) {
    this.delegate = raw;
  }

  @Override
  public void onResult(String result, boolean isLast) {
    this.delegate.handleResult(result, isLast);
  }

  @Override
  public void onError(int error) {
    this.delegate.handleError(error);
  }

  @Override
  public void onVADTimeout() {
    this.delegate.onVadTimeout();
  }

  @Override
  public void onUpdateVolume(int volume) {
    this.delegate.updateVolume(volume);
  }

  @Override
  public void onProgress(int progress) {
    this.delegate.setProgress(progress);
  }

  @Override
  public void onStart() {
    this.delegate.handleStart();
  }

  /**
   * Speech-start events are not passed on to the engine.
   */
  @Override
  public void onSpeechStart() {}

  @Override
  public void onEnd() {
    this.delegate.handleEnd();
  }

  @Override
  public void onStopRecording() {
    this.delegate.handleStop();
  }

  /**
   * The buffer, offset and length are passed on untouched, so the engine must itself respect the
   * offset and length window.
   */
  @Override
  public void onRecordingData(boolean plain, byte[] data, int offset, int length) {
    this.delegate.handleRecordingData(plain, data, offset, length);
  }

  @Override
  public boolean shouldStop() {
    return this.delegate.isCancelled();
  }

  @Override
  public void onMaxTimeout() {
    this.delegate.handleMaxTimeout();
  }
}
