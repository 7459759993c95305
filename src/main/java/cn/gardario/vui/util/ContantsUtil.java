/*
 * Shared constants: action name strings, numeric protocol codes and socket connection status
 * codes, all static final with no behaviour.
 */
package cn.gardario.vui.util;

public class ContantsUtil {
	public static final String TAG = "ContantsUtil";
	/**
	 * Action names share one dotted prefix and differ only in their last segments; each value is
	 * distinct, so any one can be matched by string equality.
	 */
	public static final String ACTION_TALK_RESULT = "cn.gardario.letvassistant.server.talk.result";
	public static final String ACTION_TALK_ERROR = "cn.gardario.letvassistant.server.talk.error";
	public static final String ACTION_TALK_INACTIVE = "cn.gardario.letvassistant.server.talk.inactive";
	public static final String ACTION_TALK_SERVICE_INIT_DONE = "cn.gardario.letvassistant.server.talk.initdone";
	public static final String ACTION_TALK_START_RECORDING = "cn.gardario.letvassistant.server.talk.startrecord";
	public static final String ACTION_TTS_PLAY_BEGIN = "cn.gardario.letvassistant.server.tts.play.begin";
	public static final String ACTION_TTS_BUFFER = "cn.gardario.letvassistant.server.tts.play.buffer";
	public static final String ACTION_TTS_PLAY_END = "cn.gardario.letvassistant.server.tts.play.end";
	public static final String ACTION_CONNECTIVITY_CHANGE = "cn.gardario.letvassistant.intent.action.CONNECTIVITY_CHANGE";
	public static final String ACTION_LAUNCHER_LETV_ASSISTANT = "cn.gardario.letvassistant.server.launcher.app";
	
	/**
	 * Protocol codes run from 0 through 17 with no gaps or repeats, so a new code must take a
	 * value not already used here, such as 18.
	 */
	public static final int PROTOCAL_TALK_RESULT = 0;
	public static final int PROTOCAL_TALK_ERROR = 1;
	public static final int PROTOCAL_START_RECORDING = 2;
	public static final int PROTOCAL_START_TALK = 3;
	public static final int PROTOCAL_STOP_TALK = 4;
	public static final int PROTOCAL_CANCEL_TALK = 5;
	public static final int PROTOCAL_TALK_VAD_STOP = 6;
	public static final int PROTOCAL_START_TV = 7;
	public static final int PROTOCAL_STOP_TV = 8;
	public static final int PROTOCAL_BACK_ACTION_TV = 9;
	public static final int PROTOCAL_LETF_ACTION_TV = 10;
	public static final int PROTOCAL_RIGHT_ACTION_TV = 11;
	public static final int PROTOCAL_UP_ACTION_TV = 12;
	public static final int PROTOCAL_DOWN_ACTION_TV = 13;
	public static final int PROTOCAL_CENTER_ACTION_TV = 14;
	public static final int PROTOCAL_VOICE_VOLUME = 15;
	public static final int PROTOCAL_RECOGNIZE_TYPE = 16;
	public static final int PROTOCAL_SOCKET_CONNECT = 17;
	
	/**
	 * Connection status codes form their own set: their values 0 and 1 also occur among the
	 * protocol codes, so the two sets cannot be told apart by number alone and must be read in
	 * context.
	 */
	public static final int SOCKET_CONNECTION = 0;
	public static final int SOCKET_DISCONNECTION = 1;
	
	public static final String ACTION_SOCKET_CONNECT = "cn.gardario.letvassistant.socket.connectstatus";
}
