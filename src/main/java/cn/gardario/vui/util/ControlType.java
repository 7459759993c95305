/*
 * String message type and action names, held as constants whose values equal their own
 * identifiers, so a name sent as text matches the same constant by string equality.
 */
package cn.gardario.vui.util;

public class ControlType {
	/**
	 * Many of these names mirror the numeric codes in ContantsUtil, but the sets differ: only this
	 * one has talk-protocal, error-util, stop recording, start and stop machine, home and menu
	 * entries, while the numeric start and stop TV codes have no same-named entry here.
	 */
	public static final String PROTOCAL_TALK_RESULT = "PROTOCAL_TALK_RESULT";
	public static final String PROTOCAL_TALK_PROTOCAL = "PROTOCAL_TALK_PROTOCAL";
	public static final String PROTOCAL_TALK_ERROR = "PROTOCAL_TALK_ERROR";
	public static final String PROTOCAL_TALK_ERRORUTIL = "PROTOCAL_TALK_ERRORUTIL";
	public static final String PROTOCAL_START_RECORDING ="PROTOCAL_START_RECORDING";
	public static final String PROTOCAL_STOP_RECORDING ="PROTOCAL_STOP_RECORDING";
	public static final String PROTOCAL_START_TALK = "PROTOCAL_START_TALK";
	public static final String PROTOCAL_STOP_TALK = "PROTOCAL_STOP_TALK";
	public static final String PROTOCAL_CANCEL_TALK = "PROTOCAL_CANCEL_TALK";
	public static final String PROTOCAL_TALK_VAD_STOP = "PROTOCAL_TALK_VAD_STOP";
	public static final String PROTOCAL_START_MACHINE = "PROTOCAL_START_MACHINE";
	public static final String PROTOCAL_STOP_MACHINE = "PROTOCAL_STOP_MACHINE";
	public static final String PROTOCAL_BACK_ACTION ="PROTOCAL_BACK_ACTION";
	public static final String PROTOCAL_LETF_ACTION ="PROTOCAL_LETF_ACTION";
	public static final String PROTOCAL_RIGHT_ACTION ="PROTOCAL_RIGHT_ACTION";
	public static final String PROTOCAL_UP_ACTION ="PROTOCAL_UP_ACTION";
	public static final String PROTOCAL_DOWN_ACTION ="PROTOCAL_DOWN_ACTION";
	public static final String PROTOCAL_CENTER_ACTION ="PROTOCAL_CENTER_ACTION";
	public static final String PROTOCAL_VOICE_VOLUME = "PROTOCAL_VOICE_VOLUME";
	public static final String PROTOCAL_HOME_ACTION = "PROTOCAL_HOME_ACTION";
	public static final String PROTOCAL_MENU_ACTION = "PROTOCAL_MENU_ACTION";
	public static final String PROTOCAL_RECOGNIZE_TYPE = "PROTOCAL_RECOGNIZE_TYPE";
	public static final String PROTOCAL_SOCKET_CONNECT = "PROTOCAL_SOCKET_CONNECT";
	
	/**
	 * Grammar, custom data, volume and channel operation types; the two zip names are separate
	 * values from the plain grammar names, so a handler matching one does not match the other.
	 */
	public static final String PROTOCAL_GRAMMAR_MG = "PROTOCAL_GRAMMAR_MG";
	public static final String PROTOCAL_GRAMMAR_DATA = "PROTOCAL_GRAMMAR_DATA";
	public static final String PROTOCAL_CUSTOMER_DATA = "PROTOCAL_CUSTOMER_DATA";
	public static final String PROTOCAL_VOLUME_OP = "PROTOCAL_VOLUME_OP";
	public static final String PROTOCAL_CHANNEL_OP = "PROTOCAL_CHANNEL_OP";
	public static final String PROTOCAL_GRAMMAR_MG_ZIP = "PROTOCAL_GRAMMAR_MG_ZIP";
	
	public static final String PROTOCAL_GRAMMAR_DATA_ZIP = "PROTOCAL_GRAMMAR_DATA_ZIP";
	
	/**
	 * Six action names; as plain strings nothing here limits a caller to these values, so code
	 * that compares them must handle any other text itself.
	 */
	public static final String ACTION_INCREASE = "ACTION_INCREASE";
	public static final String ACTION_DECREASE = "ACTION_DECREASE";
	public static final String ACTION_MAX = "ACTION_MAX";
	public static final String ACTION_MIN = "ACTION_MIN";
	public static final String ACTION_RESET = "ACTION_RESET";
	public static final String ACTION_SET = "ACTION_SET";
}
