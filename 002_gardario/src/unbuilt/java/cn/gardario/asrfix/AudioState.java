/*
 * Keeps a volume level and a running flag on top of BaseState, read and written only through plain
 * getters and setters.
 */
package cn.gardario.asrfix;

import cn.gardario.asr.BaseState;

public class AudioState extends BaseState {
  private int volume = 0;

  boolean running = false;

  public void setVolume(int volume) {
    this.volume = volume;
  }

  public int getVolume() {
    return volume;
  }

  public boolean isRunning() {
    return running;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }
}
