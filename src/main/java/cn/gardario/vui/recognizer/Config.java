/*
 * Holds two compile-time constants; the audio source is Android's MediaRecorder.AudioSource.MIC.
 */
package cn.gardario.vui.recognizer;

import android.media.MediaRecorder;

/**
 * Recording constants of the talk class: the audio source its own recording uses, and the top of
 * the volume scale the recognizer reports (0..100).
 */
public class Config {
	public static final int DEFAULT_AUDIO_SOURCE_AUDIO_RECORD = MediaRecorder.AudioSource.MIC;
	public static final int DEFAULT_VOLUME_MAX = 100;
}
