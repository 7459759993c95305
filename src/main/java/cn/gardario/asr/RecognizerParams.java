/*
 * Holds the mutable settings of one recognition session, with no checks on what callers store.
 * Some settings are public fields read and written directly, and the rest sit behind setters and
 * getters. Only setModelType rejects input; every other setter keeps its value as given.
 */
package cn.gardario.asr;

import cn.gardario.preference.ServerConfig;

/**
 * Settings of one online recognition session: app id, server (by default the recogniser of the
 * settings, ServerConfig), timeouts, VAD, sample rate, language and model.
 */
public class RecognizerParams {
	/**
	 * MessageHandler reads asrRspSpeakerInfo directly when a session ends with code 0.
	 */
	public String appId = "";
	public int mode = 0;
	public int speechTimeout = 0;
	public int requestType = 0;
	public int inputTimeout = 0;
	public int waitTime = 0;
	public String modelType = "general";
	public int asrReqSpeakerInfo = 0;
	public String asrRspSpeakerInfo = "";
	public int networkType = 0;

	/**
	 * Server and port are copied from ServerConfig when the instance is created, so later changes
	 * there do not reach an existing instance.
	 */
	private String server = ServerConfig.asrHost;
	private int port = ServerConfig.asrPort;
	private String defaultServer = "";
	private boolean punctuation = true;
	private String language = "chinese";
	private int vadHeadTimeout = 3000;
	private int vadTailTimeout = 1000;
	private int sampleRateInHz = 16000;
	private boolean playStartBeep = false;
	private boolean frontVadEnabled = true;
	private boolean inputPcmDataVADEnabled = true;
	private boolean vadEnabled = true;

	public void setServer(String server, int port) {
		this.server = server;
		this.port = port;
	}

	/**
	 * The single-argument form changes only the host and keeps the current port.
	 */
	public void setServer(String server) {
		this.server = server;
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	public void setDefaultServer(String server) {
		this.defaultServer = server;
	}

	public void setPunctuation(boolean enable) {
		this.punctuation = enable;
	}

	public boolean isPunctuation() {
		return punctuation;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * An empty model name is refused.
	 */
	public boolean setModelType(String type) {
		// With null or "", the previous model stays, for example the default "general".
		if (type == null || type.length() == 0) {
			return false;
		}
		modelType = type;
		return true;
	}

	/**
	 * Milliseconds of silence allowed before speech (head) and after it (tail).
	 */
	public void setVADTimeout(int head, int tail) {
		// No range check is made, so setVADTimeout(0, 0) is stored as is.
		this.vadHeadTimeout = head;
		this.vadTailTimeout = tail;
	}

	public int getVADHeadTimeout() {
		return vadHeadTimeout;
	}

	public int getVADTailTimeout() {
		return vadTailTimeout;
	}

	/**
	 * The default 16000 equals RecognitionThread.SAMPLE_RATE, and any other rate is stored
	 * unchecked.
	 */
	public void setSampleRateInHz(int rate) {
		this.sampleRateInHz = rate;
	}

	public int getSampleRateInHz() {
		return sampleRateInHz;
	}

	public boolean isPlayStartBeep() {
		return playStartBeep;
	}

	public void setPlayStartBeep(boolean play) {
		this.playStartBeep = play;
	}

	public void setFrontVadEnabled(boolean enabled) {
		this.frontVadEnabled = enabled;
	}

	public void setInputPcmDataVADEnabled(boolean enabled) {
		this.inputPcmDataVADEnabled = enabled;
	}

	public void setVADEnabled(boolean enabled) {
		this.vadEnabled = enabled;
	}

	/**
	 * The VAD times out only while all three switches are on.
	 */
	public boolean isVADEnabled() {
		// For example, setFrontVadEnabled(false) alone makes this false even while vadEnabled is
		// true.
		return vadEnabled && frontVadEnabled && inputPcmDataVADEnabled;
	}
}
