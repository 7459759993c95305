/*
 * Decides whether a recognized utterance belongs to the scene currently on screen and, if so,
 * rewrites it into a DOMAIN_FULLVOICE protocol for the client. Scene state is filled by
 * parseProtocol when FullVoiceOperator or SceneListenerImpl enters a scene, and emptied by
 * clearLists when it leaves. That state is the command, map and type lists, the scene udid and a
 * stack of udid-to-protocol maps. checkIsFullVoiceScene reads it and hands results to
 * FullVoiceCallbackImpl, which delivers them by broadcast or AIDL according to messageType.
 * Entering a scene that has map words also uploads them on a background thread.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.gardario.common.DataTool;
import cn.gardario.common.JsonTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.VuiSettings;
import cn.gardario.vui.fullvoice.IFullVoiceListener;
import cn.gardario.vui.fullvoice.IFullVoiceOperate;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullVoiceCenter {
	/**
	 * Client listener for AIDL mode; null until FullVoiceOperator.setFullVoiceListener sets it.
	 */
	IFullVoiceListener listener = null;

	/**
	 * Created and registered only in BROADCAST mode and null otherwise, which is why the
	 * constructor and stop check it.
	 */
	FullVoiceReceiver broadcastHelper;

	/**
	 * Words from the scene's sceneMap array; an utterance must equal one exactly to become a
	 * click.
	 */
	private List sceneMapList = new ArrayList();
	private Context context;
	/**
	 * Compared against "BROADCAST" and "AIDL"; with any other value the callback delivers nothing.
	 */
	public String messageType = "";

	ArrayList sceneCommandList = new ArrayList();
	ArrayList sceneTypeList = new ArrayList();
	FullVoiceSceneView sceneView;
	/**
	 * udid of the last parsed scene. A protocol without sceneUdid leaves it unchanged, so the
	 * value can carry over from an earlier scene.
	 */
	String sceneUdid = "";

	public FullVoiceCenter(Context context, String messageType,
			FullVoiceSceneView view) {
		this.context = context;
		this.messageType = messageType;
		LogUtil.d("FullVoiceCenter", "FullVoiceCenter mMessageType : "
				+ this.messageType + ";VUI_FULLVOICE_CATEGORY : "
				+ VuiSettings.vuiFullvoiceCategory);
		sceneView = view;
		if (sceneView != null) {
			// Field initializers, including callback and sceneListener declared further down, run
			// before this body, so both are non-null here.
			sceneView.setFullVoiceCenterListener(callback);
		}
		if (this.messageType.equals("BROADCAST")) {

			broadcastHelper = new FullVoiceReceiver(this.context,
					sceneListener);

			broadcastHelper.register();
		}

		if (broadcastHelper != null) {
			// Tells clients the service side is up; only happens in BROADCAST mode.
			broadcastHelper
					.sendBroadcast("cn.gardario.vui.fullvoice.scene.callback.service.start",
							"", "");
		}

	}

	/**
	 * Operator from the last setting intent seen in a VIDEO scene; static, so it is shared by all
	 * instances and kept between calls.
	 */
	public static String lastOperator = "";
	public void stop() {

		// Exceptions from unregistering are ignored, so stop does not throw them.
		try {

			if (broadcastHelper != null) {
				broadcastHelper.unregister();
			}

		} catch (Exception er) {
		}
	}

	

	private SceneListener sceneListener = new SceneListenerImpl(this);

	/**
	 * Joins the map words, each followed by "|" (["a","b"] gives "a|b|"). It posts them on a new
	 * thread with the decoded app key and the device IMEI as form parameters. Returns true once
	 * the thread starts, and false when there are no words or starting fails. The upload's own
	 * outcome is not awaited.
	 */
	final boolean uploadUserView() {

		if (sceneMapList != null) {
			if (sceneMapList.size() > 0) {
				String viewvalue = "";
				for (int i = 0; i < sceneMapList.size(); i++) {
					viewvalue += (String) sceneMapList.get(i) + "|";
				}
				String url = "http://upload.speechcloud.example/service/uploaduserview";

				String params = "appkey=" + Uri.encode(decodeString(VuiSettings.nluServiceAppkey)) + "&udid="
						+Uri.encode(PrivatePreference.IMEI)
						+ "&viewtype=VIDEO" + "&viewvalue=" + Uri.encode(viewvalue);
				LogUtil.d("FullVoiceCenter", "params : viewtype=VIDEO&viewvalue=" + viewvalue);
				try {
					// 在线程中执行规定的任务
					new Thread(new UserViewUploader(this, params)).start();
					return true;

				} catch (Exception e) {
					LogUtil.d("FullVoiceCenter", "exception:" + e.getMessage());

				}
			}
		}
		return false;
	}

	/**
	 * Empties only the three per-scene lists; sceneUdid and the scene stack are left as they are.
	 */
	final void clearLists() {
		if (sceneMapList != null && sceneMapList.size() > 0) {
			sceneMapList.clear();
		}
		if (sceneCommandList != null && sceneCommandList.size() > 0) {

			sceneCommandList.clear();
		}
		if (sceneTypeList != null && sceneTypeList.size() > 0) {

			sceneTypeList.clear();
		}
	}
	
	/**
	 * Appends the sceneCommand, sceneMap and sceneType string arrays to the lists and takes
	 * sceneUdid when present. It never clears first, so callers run clearLists before it. A
	 * JSONException stops parsing partway and keeps whatever was already added. A non-string array
	 * element throws ClassCastException, which is not caught here.
	 */
	void parseProtocol(String jsonData) {
		if (TextUtils.isEmpty(jsonData)) {
			return;
		}
		JSONObject json;
		try {
			json = new JSONObject(jsonData);
			JSONArray sceneCommand = JsonTool.getJsonArray(json,
					"sceneCommand");
			if (sceneCommand != null) {
				for (int i = 0; i < sceneCommand.length(); i++) {
					sceneCommandList.add((String) sceneCommand.get(i));
				}

			}

			if (sceneCommandList.size() > 0) {
				LogUtil.d("FullVoiceCenter",
						"sceneCommand :" + sceneCommandList.toString());
			}

			JSONArray sceneMap = JsonTool.getJsonArray(json,
					"sceneMap");

			if (sceneMap != null) {
				LogUtil.d("FullVoiceCenter", "sceneMap :" + sceneMap.toString());
				for (int i = 0; i < sceneMap.length(); i++) {
					sceneMapList.add((String) sceneMap.get(i));
				}

			}

			JSONArray sceneType = JsonTool.getJsonArray(json,
					"sceneType");
			if (sceneType != null) {
				LogUtil.d("FullVoiceCenter", "sceneType :" + sceneType.toString());
				for (int i = 0; i < sceneType.length(); i++) {
					sceneTypeList.add((String) sceneType.get(i));
				}

			}

			String sUdid = JsonTool.getJsonValue(json, "sceneUdid");
			if (!TextUtils.isEmpty(sUdid)) {
				LogUtil.d("FullVoiceCenter", "sceneUdid :" + sUdid.toString());
				sceneUdid = sUdid;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Stack of single-entry maps from scene udid to protocol, with the active scene on top; the
	 * inScene methods keep each udid to one entry.
	 */
	Stack sceneStack = new Stack();
	/**
	 * Uses find, so a match anywhere in input is enough; the pattern is compiled on every call.
	 */
	private static boolean matches(String regex, String input) {
		Pattern p = Pattern.compile(regex);
		Matcher matcher = p.matcher(input);
		return matcher.find();
	}

	
	private FullVoiceCallback callback = new FullVoiceCallbackImpl(this);

	/**
	 * Returns true when the utterance was routed to the scene callback, false when the caller
	 * should handle it normally. DOMAIN_FULLVOICE protocols pass straight through, empty text
	 * returns false, and text containing 输入 becomes an input-text command. With map words, an
	 * exact match becomes a click. Otherwise, in AIDL mode, VIDEO scenes claim only fast-forward
	 * or fast-back setting intents, and SEARCH scenes or callbackTextEnabled yield edit text.
	 * Other modes forward the original protocol.
	 */
	public boolean checkIsFullVoiceScene(String protocal, String text,
			boolean isRight) {
		// Stays true on every path that invokes the callback.
		boolean flag = true;

		JSONObject jsonObject = JsonTool.parseToJSONObject(protocal);
		String service = JsonTool.getJsonValue(jsonObject, "service", "");
		LogUtil.d("FullVoiceCenter", "checkIsFullVoiceScene protocal : " + protocal
				+ ";fullVoiceCheckText : " + text);
		// Already a full-voice protocol, so it is forwarded unchanged.
		if (service.equals("DOMAIN_FULLVOICE")) {
			
			if (callback != null) {
				callback.onTalkResult(text, protocal);
			}
		} else {
			if (!TextUtils.isEmpty(text)) {

				if (matches(
						"(^.*输入.*)|(^.*帮我输入.*)|(^.*请帮我输入.*)|(^.*请输入.*)",
						text)) {

					String formatProtocal = "{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"{0}\",\"code\":\"ACT_VOICE_INPUTTEXT\",\"tag\":\"{1}\"}";
					// lastIndexOf picks the final 输入 and +2 skips its two characters, so "请输入你好"
					// gives tag "你好" and text ending in 输入 gives an empty tag.
					int pos = text.lastIndexOf("输入");
					String curTxt = text.substring(pos + 2);
					String clientProtocl = DataTool.formatString(
							formatProtocal, text, curTxt);
				
					if (callback != null) {
						LogUtil.d("FullVoiceCenter", "mFullVoiceCenterListener protocal : "
								+ clientProtocl);
						callback.onTalkResult(text, clientProtocl);
					}

				} else {

					if (sceneMapList != null && sceneMapList.size() > 0) {
						String mapName = "";
						JSONObject semanticObject = JsonTool.getJSONObject(
								jsonObject, "semantic");

						if (semanticObject != null) {
							JSONObject intentObject = JsonTool.getJSONObject(
									semanticObject, "intent");

							if (intentObject != null) {

								mapName = JsonTool.getJsonValue(intentObject,
										"name");

							}

						}
						// With no intent name, the raw text is matched against the map words
						// instead.
						if (TextUtils.isEmpty(mapName)) {
							mapName = text;
						}

						LogUtil.d("FullVoiceCenter",
								"onTalkProtocal mMapList size = "
										+ sceneMapList.size()
										+ ";fullVoiceCheckText = " + text
										+ ";mapName = " + mapName);
						boolean mapContains = false;
						// Stops at the first exact match; text and tag both carry the matched
						// word.
						for (int i = 0; i < sceneMapList.size(); i++) {
							if (((String) sceneMapList.get(i))
									.equals(mapName)) {
								
								String formatProtocal = "{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"{0}\",\"code\":\"ACT_VOICE_SELECT_CLICK_BY_WORD\",\"tag\":\"{1}\"}";
								String clientProtocl = DataTool.formatString(
										formatProtocal, mapName, mapName);
								
								if (callback != null) {
									callback.onTalkResult(mapName, clientProtocl);
								}
								mapContains = true;
								break;
							}
						}

						if (!mapContains) {
							// Unmatched text: in AIDL mode the scene type decides, while other
							// modes forward the original protocol.
							if (messageType.equals("AIDL")) {
								
								if (sceneTypeList.contains(SceneType.TYPE_VIDEO
										.toString())) {

									LogUtil.d("FullVoiceCenter",
											"mMapList -- mSceneTypeList.contains : "
													+ SceneType.TYPE_VIDEO
															.toString());
									// In a VIDEO scene only setting intents whose operator is
									// ACT_FASTF or ACT_FASTB are claimed. If the intent object is
									// absent, the operator kept from an earlier call decides.
									if (service
											.equals("cn.gardario.setting")) {
										if (semanticObject != null) {
											JSONObject intentObject2 = JsonTool.getJSONObject(
													semanticObject, "intent");
											if (intentObject2 != null) {

												lastOperator = JsonTool
														.getJsonValue(
																intentObject2,
																"operator");

											}
											if (service
													.equals("cn.gardario.setting")
													&& (lastOperator
															.equals("ACT_FASTF") || lastOperator
															.equals("ACT_FASTB"))) {
												
												if (callback != null) {
													callback.onTalkResult(text, protocal);
												}
											} else {

												flag = false;
											}
										} else {
											flag = false;
										}
									} else {
										flag = false;
									}
								} else if (sceneTypeList
										.contains(SceneType.TYPE_SEARCH
												.toString())
										|| callbackTextEnabled) {
									String formatProtocal = "{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"{0}\",\"code\":\"ACT_VOICE_EDITTEXT\",\"tag\":\"{1}\"}";
									String clientProtocl = DataTool
											.formatString(formatProtocal,
													text, text);
									LogUtil.d("FullVoiceCenter", "edittext : "
											+ clientProtocl);
									
									if (callback != null) {
										callback.onTalkResult(text, clientProtocl);
									}

								} else {
									flag = false;
								}

							} else {
								
								if (callback != null) {
									callback.onTalkResult(text, protocal);
								}
							}

						}

					} else {
						// Without map words, the same AIDL scene-type rules apply, only without
						// click matching.
						LogUtil.d("FullVoiceCenter", "mMessageType2222 = "
								+ messageType);
						if (messageType.equals("AIDL")) {

							if (sceneTypeList.contains(SceneType.TYPE_VIDEO
									.toString())) {
								LogUtil.d("FullVoiceCenter",
										"mSceneTypeList.contains : "
												+ SceneType.TYPE_VIDEO
														.toString());
								if (service.equals("cn.gardario.setting")) {
									JSONObject semanticObject = JsonTool
											.getJSONObject(jsonObject,
													"semantic");
									if (semanticObject != null) {
										JSONObject intentObject = JsonTool
												.getJSONObject(semanticObject,
														"intent");

										if (intentObject != null) {

											lastOperator = JsonTool
													.getJsonValue(intentObject,
															"operator");

										}

										if (service
												.equals("cn.gardario.setting")
												&& (lastOperator.equals("ACT_FASTF") || lastOperator
														.equals("ACT_FASTB"))) {
											if (callback != null) {
												callback.onTalkResult(text, protocal);
											}

										} else {
											flag = false;
										}
									} else {
										flag = false;
									}
								} else {
									flag = false;
								}
							} else if (sceneTypeList
									.contains(SceneType.TYPE_SEARCH
											.toString()) || callbackTextEnabled) {

								String formatProtocal = "{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"{0}\",\"code\":\"ACT_VOICE_EDITTEXT\",\"tag\":\"{1}\"}";
								String clientProtocl = DataTool
										.formatString(formatProtocal, text,
												text);
								LogUtil.d("FullVoiceCenter", "edittext : "
										+ clientProtocl);
								
								if (callback != null) {
									callback.onTalkResult(text, clientProtocl);
								}
							} else {
								flag = false;
							}

						} else {

							if (callback != null) {
								callback.onTalkResult(text, protocal);
							}
						}
					}

				}

			} else {
				// Empty text with a service other than DOMAIN_FULLVOICE is never claimed.
				flag = false;
			}

		}

		return flag;

	}
	
	/**
	 * Handle handed to clients by getFullVoiceOperate for driving scenes.
	 */
	private IFullVoiceOperate iVoiceOperate = new FullVoiceOperator(this);
	
	/**
	 * Set through FullVoiceOperator.setCallbackText. When true, unmatched AIDL text outside VIDEO
	 * scenes comes back as edit text.
	 */
	boolean callbackTextEnabled = false;

	

	// Decodes a string stored as an obfuscated int array.
	private static String decodeString(int[] code) {
		// A null array gives an empty string. Each char is the bitwise complement of its int minus
		// twice its index, so ~70 at index 1 yields 68.
		if (code == null) {
			return "";
		}
		char[] rv = new char[code.length];
		for (int i = 0; i < code.length; i++) {
			rv[i] = (char) ((~code[i] - i - i));
		}
		return new String(rv);
	}
	
	public IFullVoiceOperate getFullVoiceOperate() {
		return iVoiceOperate;
	}
}
