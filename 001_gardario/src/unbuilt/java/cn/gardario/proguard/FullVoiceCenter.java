/*
 * Keeps a stack of voice-interaction scenes, each a one-entry map from a scene udid to its JSON
 * protocol, and the word, command and type lists parsed from the active scene. Scenes arrive
 * through the IFullVoiceOperate returned by getOperate or, when messageType is "BROADCAST",
 * through broadcastCallback, which a FullVoiceReceiver feeds. Entering a scene clears the lists,
 * moves that scene to the top of the stack, parses it, posts its sceneMap words to a remote
 * service and reports to sceneHandler. checkIsFullVoiceScene then decides whether a recognition
 * result belongs to the scene. When it does, it sends a rewritten protocol through centerListener,
 * by broadcast or AIDL as messageType says.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.gardario.common.DataTool;
import cn.gardario.common.JsonTool;
import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PreferenceConstants;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.vui.fullvoice.IFullVoiceListener;
import cn.gardario.vui.fullvoice.IFullVoiceOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullVoiceCenter {

	/**
	 * Selectable words of the active scene. parseSceneProtocol fills it, uploadUserView posts it,
	 * and checkIsFullVoiceScene matches speech against it. It is emptied on every scene change.
	 */
	private List sceneMap = new ArrayList();
	private ArrayList sceneCommands = new ArrayList();
	private ArrayList sceneTypes = new ArrayList();
	/**
	 * Set from the protocol's "sceneUdid" field only when that field is non-empty, so a protocol
	 * without it keeps the previous scene's value.
	 */
	private String sceneUdid = "";
	/**
	 * Static, so it is shared by every instance. It holds the operator last read from a setting
	 * intent while a video-type scene is active under AIDL.
	 */
	public static String lastOperator = "";
	private Context context;

	public String messageType = "";
	private FullVoiceReceiver broadcastSender;

	private IFullVoiceListener aidlListener = null;
	/**
	 * Each entry maps one udid to its protocol string, and the top entry is the active scene.
	 * Entering a scene first removes any earlier entry with the same udid, so a udid appears at
	 * most once.
	 */
	private Stack sceneStack = new Stack();
	/**
	 * When true, an AIDL scene without the search type still turns free speech into an
	 * ACT_VOICE_EDITTEXT protocol in checkIsFullVoiceScene.
	 */
	private boolean callbackText = false;

	private IFullVoiceOperate operate = new IFullVoiceOperate() {

		public void setFullVoiceListener(Object listener) {
			aidlListener = (IFullVoiceListener) listener;
		}

		// The lists are cleared first because parseSceneProtocol only appends to them. Without the
		// clear, words from the previous scene would stay matchable.
		public void inScene(String udid, String protocal) {
			clearSceneLists();
			Log.d("FullVoiceCenter", "inScene udid : " + udid + "protocal :" + protocal);
			boolean uploadResult = false;
			Map sceneProtocal = new HashMap();
			sceneProtocal.put(udid, protocal);
			if (!sceneStack.isEmpty()) {
				for (int i = 0; i < sceneStack.size(); i++) {
					Map map = (Map) sceneStack.get(i);
					if (map != null) {
						Iterator iter = map.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry entry = (Map.Entry) iter.next();
							Object key = entry.getKey();
							if (udid.equals(key)) {
								// The i-- keeps the index on the element that shifts into the
								// removed slot. For example, with stack [A,B,C], entering B
								// removes index 1, C is checked next, and B is then pushed, giving
								// [A,C,B].
								sceneStack.remove(i--);
							}
						}
					}
				}
				sceneStack.push(sceneProtocal);
			} else {
				sceneStack.push(sceneProtocal);
			}
			// Parsing runs after the stack update, so the lists always describe the scene now on
			// top.
			parseSceneProtocol(protocal);
			// True only means the upload thread was started and sceneMap had words. It says
			// nothing about the HTTP reply.
			uploadResult = uploadUserView();
			if (sceneHandler != null) {
				sceneHandler.inScene(udid, sceneCommands, sceneTypes, true,
						uploadResult);
			}
		}

		public void exitScene(String udid) {
			Log.d("FullVoiceCenter", "exitScene udid : " + udid);
			clearSceneLists();
			if (sceneHandler != null) {
				sceneHandler.exitScene();
			}

			// Every entry for udid is removed, wherever it sits in the stack, and i-- again
			// compensates for the shift.
			for (int i = 0; i < sceneStack.size(); i++) {
				Map map = (Map) sceneStack.get(i);
				if (map.containsKey(udid)) {
					sceneStack.remove(i--);
				}
			}
			if (!sceneStack.isEmpty()) {
				Log.d("FullVoiceCenter", "mStack is not Empty");
				// The new top is popped and handed to inScene, which pushes it back. The stack
				// ends up the same, and sceneHandler receives a fresh inScene for the previous
				// scene, for example [A,B] exit B gives [A] and then inScene(A).
				Map map = (Map) sceneStack.pop();
				if (map != null) {
					Iterator iter = map.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						Object key = entry.getKey();
						Object val = entry.getValue();
						inScene((String) key, (String) val);
					}
				}
			}
		}

		public void setSceneFreeText() {
			if (sceneHandler != null) {
				sceneHandler.setSceneFreeText();
			}
		}

		public void onUnknownMessage(String udid, String jsonTxt) {
			JSONObject protocal = JsonTool.parseToJSONObject(jsonTxt);
			String service = JsonTool.getJsonValue(protocal, "service", "");
			// Only DOMAIN_FULLVOICE payloads are rewritten into a show message with a fixed reply
			// text. Any other payload reaches sceneHandler unchanged.
			if (service.equals("DOMAIN_FULLVOICE")) {
				String text = JsonTool.getJsonValue(protocal, "text", "");
				jsonTxt = DataTool
						.formatString(
								"{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_FULLVOICE\",\"general\":{\"type\":\"DOMAIN_FULLVOICE_SHOW\",\"text\":\"{1}\"},\"history\":\"DOMAIN_FULLVOICE\"}",
								text, "这个问题太难了，我不知道该怎么回答");
			}
			if (sceneHandler != null) {
				sceneHandler.onFullVoiceSceneMessage(jsonTxt);
			}
		}

		public void onConfirmMessage(String udid, String jsonTxt) {
			JSONObject protocal = JsonTool.parseToJSONObject(jsonTxt);
			String text = JsonTool.getJsonValue(protocal, "text", "");
			// Unlike onUnknownMessage, every payload is rewritten, and the reply text is the
			// prefix followed by the spoken text.
			jsonTxt = DataTool
					.formatString(
							"{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_FULLVOICE\",\"general\":{\"type\":\"DOMAIN_FULLVOICE_SHOW\",\"text\":\"{1}\"},\"history\":\"DOMAIN_FULLVOICE\"}",
							text, "已经为你处理" + text);
			if (sceneHandler != null) {
				sceneHandler.onFullVoiceSceneMessage(jsonTxt);
			}
		}

		public void setCallbackText(boolean callback) {
			callbackText = callback;
		}
	};

	private FullVoiceSceneHandler sceneHandler;
	private FullVoiceCenterListener centerListener = new FullVoiceCenterListener() {

		public void onTalkResult(String talkResult,
				String protocal) {
			LogUtil.d("FullVoiceCenter", "talkResult :" + talkResult
					+ ";protocol : " + protocal);
			// Delivery follows messageType. Any value other than "BROADCAST" or "AIDL" sends
			// nothing.
			if (messageType.equals("BROADCAST")) {
				broadcastSender.sendBroadcast(
						"cn.gardario.vui.fullvoice.scene.callback",
						talkResult, protocal);
			} else if (messageType.equals("AIDL")) {
				aidlListener.onSceneProtocol(protocal);
			}
		}

		public void onSceneIdle() {

		}

		public void onSceneCommandDone(String command) {
			if (messageType.equals("BROADCAST")) {
				broadcastSender.sendBroadcast(
						"cn.gardario.vui.fullvoice.scene.done", "", "");
			} else if (messageType.equals("AIDL")) {
				aidlListener.onSceneCommandDone(command);
			}

		}

	};

	private SceneCallback broadcastCallback = new SceneCallback() {

		public void onEnterScene(String sceneProtocal) {
			clearSceneLists();
			boolean uploadResult = false;
			// The protocol is parsed before the stack is touched, because the udid used as the
			// stack key is read from the protocol itself into sceneUdid.
			parseSceneProtocol(sceneProtocal);
			Map protocal = new HashMap();
			protocal.put(sceneUdid, sceneProtocal);
			if (!sceneStack.isEmpty()) {
				for (int i = 0; i < sceneStack.size(); i++) {
					Map map = (Map) sceneStack.get(i);
					if (map != null) {
						Iterator iter = map.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry entry = (Map.Entry) iter.next();
							Object key = entry.getKey();
							if (sceneUdid.equals(key)) {
								sceneStack.remove(i--);
							}
						}
					}
				}
				sceneStack.push(protocal);
			} else {
				sceneStack.push(protocal);
			}
			uploadResult = uploadUserView();
			if (sceneHandler != null) {
				sceneHandler.inScene(sceneUdid, sceneCommands, sceneTypes, true, uploadResult);
			}
		}

		// The parameter hides the sceneUdid field. The stack is only peeked, not popped, so the
		// previous scene stays in place and is re-announced to sceneHandler without going through
		// inScene.
		public void onExitScene(String sceneUdid) {
			boolean uploadResult = false;
			clearSceneLists();
			if (sceneHandler != null) {
				sceneHandler.exitScene();
			}

			for (int i = 0; i < sceneStack.size(); i++) {
				Map map = (Map) sceneStack.get(i);
				if (map.containsKey(sceneUdid)) {
					sceneStack.remove(i--);
				}
			}
			if (!sceneStack.isEmpty()) {
				Log.d("FullVoiceCenter", "mStack is not Empty");
				Map map = (Map) sceneStack.peek();
				if (map != null) {
					Iterator iter = map.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						Object val = entry.getValue();
						// clearSceneLists already ran above, so these lists hold only the new top
						// scene.
						parseSceneProtocol((String) val);
						uploadResult = uploadUserView();
						if (sceneHandler != null) {
							sceneHandler.inScene((String) entry.getKey(), sceneCommands, sceneTypes, true, uploadResult);
						}
					}
				}
			}
		}

		public void onSceneMessage(String jsonTxt) {
			if (sceneHandler != null) {
				sceneHandler.onFullVoiceSceneMessage(jsonTxt);
			}
		}

	};

	/**
	 * Registers centerListener with sceneHandler so that results flow back out through broadcast
	 * or AIDL.
	 */
	public FullVoiceCenter(Context context, String messageType,
			FullVoiceSceneHandler sceneHandler) {
		this.context = context;
		this.messageType = messageType;
		LogUtil.d("FullVoiceCenter", "FullVoiceCenter mMessageType : " + this.messageType + ";VUI_FULLVOICE_CATEGORY : " + PreferenceConstants.VUI_FULLVOICE_CATEGORY);
		this.sceneHandler = sceneHandler;
		if (this.sceneHandler != null) {
			this.sceneHandler.setFullVoiceCenterListener(centerListener);
		}

		// A receiver exists only in broadcast mode, so the service-start broadcast below is sent
		// only then.
		if (this.messageType.equals("BROADCAST")) {
			broadcastSender = new FullVoiceReceiver(this.context,
					broadcastCallback);
			broadcastSender.register();
		}
		if (broadcastSender != null) {
			broadcastSender.sendBroadcast(
					"cn.gardario.vui.fullvoice.scene.callback.service.start", "",
					"");
		}

	}

	/**
	 * Unregistering failures are swallowed, so stop can be called more than once.
	 */
	public void stop() {
		try {
			if (broadcastSender != null) {
				broadcastSender.unregister();
			}
		} catch (Exception e) {
		}

	}

	private boolean uploadUserView() {
		// With no scene words, no request is made and the method returns false.
		if (sceneMap != null && sceneMap.size() > 0) {
			String viewValue = "";
			for (int i = 0; i < sceneMap.size(); i++) {
				// Words are joined with a trailing bar, so ["a","b"] becomes "a|b|".
				viewValue += (String) sceneMap.get(i) + "|";
			}
			final String server = "http://api.example/service/uploaduserview";
			// Each value is URL-encoded with Uri.encode before it is put into the form body.
			final String params = "appkey=" + Uri.encode(intsToString(PreferenceConstants.ENCODED_APP_KEY)) + "&udid="
					+ Uri.encode(PrivatePreference.IMEI) + "&viewtype=VIDEO&viewvalue="
					+ Uri.encode(viewValue);
			LogUtil.d("FullVoiceCenter", "viewvalue : " + viewValue);
			try {
				// The POST runs on its own thread, so the caller is not blocked. true is returned
				// as soon as the thread starts.
				new Thread(new Runnable() {
					public void run() {
						String resp = DefaultHttpRequest.sendPost(server, params, 5000, 10000);
						LogUtil.d("FullVoiceCenter", "viewvalue resutl : " + resp);
					}
				}).start();

				return true;
			} catch (Exception e) {
				LogUtil.d("FullVoiceCenter", "exception:" + e.getMessage());
				return false;
			}
		} else {
			return false;
		}

	}

	// Decodes an int-encoded string
	private static String intsToString(int asciiStr[]) {
		// Each int becomes one char: its bitwise NOT minus twice its index. A null array gives "".
		if (asciiStr == null)
			return "";
		char chars[] = new char[asciiStr.length];
		for (int i = 0; i < asciiStr.length; i++) {
			chars[i] = (char) (~asciiStr[i] - i - i);
		}
		return new String(chars);
	}

	/**
	 * Appends to the three lists and may update sceneUdid. Callers clear the lists first. On a
	 * JSON error the stack trace is printed, and whatever was added before the error stays.
	 */
	private void parseSceneProtocol(String sceneProtocal) {
		if (!TextUtils.isEmpty(sceneProtocal)) {
			try {
				JSONObject protocalObj = new JSONObject(sceneProtocal);
				JSONArray sceneCommandJSONArray = JsonTool.getJsonArray(protocalObj, "sceneCommand");
				if (sceneCommandJSONArray != null) {
					for (int i = 0; i < sceneCommandJSONArray.length(); i++) {
						sceneCommands.add((String) sceneCommandJSONArray.get(i));
					}
				}
				if (sceneCommands.size() > 0) {
					LogUtil.d("FullVoiceCenter", "sceneCommand :" + sceneCommands.toString());
				}

				JSONArray mapJSONArray = JsonTool.getJsonArray(protocalObj,"sceneMap");
				if (mapJSONArray != null) {
					LogUtil.d("FullVoiceCenter", "sceneMap :" + mapJSONArray.toString());
					for (int i = 0; i < mapJSONArray.length(); i++) {
						sceneMap.add((String) mapJSONArray.get(i));
					}
				}
				JSONArray typeJSONArray = JsonTool.getJsonArray(protocalObj,"sceneType");
				if (typeJSONArray != null) {
					LogUtil.d("FullVoiceCenter", "sceneType :" + typeJSONArray.toString());
					for (int i = 0; i < typeJSONArray.length(); i++) {
						sceneTypes.add((String) typeJSONArray.get(i));
					}
				}
				String sceneUdid = JsonTool.getJsonValue(protocalObj, "sceneUdid");
				if (!TextUtils.isEmpty(sceneUdid)) {
					LogUtil.d("FullVoiceCenter", "sceneUdid :" + sceneUdid.toString());
					this.sceneUdid = sceneUdid;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns true when the result is consumed here and sent through centerListener, and false
	 * when the caller should handle it normally.
	 */
	public boolean checkIsFullVoiceScene(String protocal,
			String fullVoiceCheckText, boolean isSceneRight) {
		JSONObject protocalObj = JsonTool.parseToJSONObject(protocal);
		String service = JsonTool.getJsonValue(protocalObj, "service", "");
		LogUtil.d("FullVoiceCenter", "checkIsFullVoiceScene protocal : " + protocal + ";fullVoiceCheckText : " + fullVoiceCheckText);
		// A protocol already in the full-voice service is forwarded as it is, whatever the scene
		// holds.
		if (service.equals("DOMAIN_FULLVOICE")) {
			if (null != centerListener) {
				centerListener.onTalkResult(fullVoiceCheckText, protocal);
			}
			return true;
		}

		if (!TextUtils.isEmpty(fullVoiceCheckText)) {
			// matches uses find, so this fires when 输入 appears anywhere in the text.
			String regex1 = "(^.*输入.*)|(^.*帮我输入.*)|(^.*请帮我输入.*)|(^.*请输入.*)";
			if (matches(regex1, fullVoiceCheckText)) {
				String newProtocal = "{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"{0}\",\"code\":\"ACT_VOICE_INPUTTEXT\",\"tag\":\"{1}\"}";
				// The text after the last 输入 becomes the tag, so "请帮我输入你好" gives "你好".
				String editText = fullVoiceCheckText.substring(fullVoiceCheckText.lastIndexOf("输入") + 2);
				newProtocal = DataTool.formatString(newProtocal, fullVoiceCheckText, editText);
				if (null != centerListener) {
					LogUtil.d("FullVoiceCenter", "mFullVoiceCenterListener protocal : " + newProtocal);
					centerListener.onTalkResult(fullVoiceCheckText,newProtocal);
				}
				return true;
			}

			if (sceneMap != null && sceneMap.size() > 0) {
				String mapName = "";
				JSONObject semantics = JsonTool.getJSONObject(protocalObj,"semantic");
				if (semantics != null) {
					JSONObject intent = JsonTool.getJSONObject(semantics,"intent");
					if (intent != null) {
						mapName = JsonTool.getJsonValue(intent, "name");
					}
				}
				// The intent name is used when present. Otherwise the raw spoken text is compared
				// with the scene words.
				if (mapName.isEmpty()) {
					mapName = fullVoiceCheckText;
				}
				LogUtil.d("FullVoiceCenter", "onTalkProtocal mMapList size = " + sceneMap.size()
								+ ";fullVoiceCheckText = " + fullVoiceCheckText
								+ ";mapName = " + mapName);
				for (int i = 0; i < sceneMap.size(); i++) {
					// Matching is exact and case-sensitive. The first equal word produces an
					// ACT_VOICE_SELECT_CLICK_BY_WORD protocol with the word as both text and tag.
					if (((String) sceneMap.get(i)).equals(mapName)) {
						String newEntrily = DataTool
								.formatString("{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"{0}\",\"code\":\"ACT_VOICE_SELECT_CLICK_BY_WORD\",\"tag\":\"{1}\"}", mapName,mapName);
						if (null != centerListener) {
							centerListener.onTalkResult(mapName, newEntrily);
						}
						return true;
					}
				}

				// Outside AIDL mode, any text in a scene with words is forwarded unchanged and
				// counts as consumed.
				if (!messageType.equals("AIDL")) {
					if (null != centerListener) {
						centerListener.onTalkResult(fullVoiceCheckText, protocal);
					}
					return true;
				}
				// In a video scene, only fast-forward or fast-back setting intents are consumed.
				// Any other setting or service returns false.
				if (sceneTypes.contains(SceneType.TYPE_VIDEO.toString())) {
					LogUtil.d("FullVoiceCenter", "mMapList -- mSceneTypeList.contains : " + SceneType.TYPE_VIDEO.toString());
					if (service.equals("cn.gardario.setting")) {
						if (semantics != null) {
							JSONObject intent = JsonTool.getJSONObject(semantics,"intent");
							if (intent != null) {
								lastOperator = JsonTool.getJsonValue(intent,"operator");
							}
							if (service.equals("cn.gardario.setting")
									&& (lastOperator.equals("ACT_FASTF") || lastOperator.equals("ACT_FASTB"))) {
								if (null != centerListener) {
									centerListener.onTalkResult(fullVoiceCheckText, protocal);
								}
								return true;
							} else {
								return false;
							}
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else if (sceneTypes.contains(SceneType.TYPE_SEARCH.toString()) || callbackText) {
					if (null != centerListener) {
						String editTextProtocal = DataTool.formatString("{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"{0}\",\"code\":\"ACT_VOICE_EDITTEXT\",\"tag\":\"{1}\"}",fullVoiceCheckText,fullVoiceCheckText);
						LogUtil.d("FullVoiceCenter", "edittext : " + editTextProtocal);
						centerListener.onTalkResult(fullVoiceCheckText,editTextProtocal);
					}
					return true;
				} else {
					return false;
				}
			} else {
				// Without scene words the rules match the branch above, minus word matching.
				LogUtil.d("FullVoiceCenter", "mMessageType2222 = " + messageType);
				if (!messageType.equals("AIDL")) {
					if (null != centerListener) {
						centerListener.onTalkResult(fullVoiceCheckText, protocal);
					}
					return true;
				}
				if (sceneTypes.contains(SceneType.TYPE_VIDEO.toString())) {
					LogUtil.d("FullVoiceCenter","mSceneTypeList.contains : " + SceneType.TYPE_VIDEO.toString());
					if (service.equals("cn.gardario.setting")) {
						JSONObject semantics = JsonTool.getJSONObject(protocalObj,"semantic");
						if (semantics != null) {
							JSONObject intent = JsonTool.getJSONObject(semantics,"intent");
							if (intent != null) {
								lastOperator = JsonTool.getJsonValue(intent,"operator");
							}
							if (service.equals("cn.gardario.setting")
									&& (lastOperator.equals("ACT_FASTF") || lastOperator.equals("ACT_FASTB"))) {
								if (null != centerListener) {
									centerListener.onTalkResult(fullVoiceCheckText, protocal);
								}
								return true;
							} else {
								return false;
							}
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else if (sceneTypes.contains(SceneType.TYPE_SEARCH
						.toString()) || callbackText) {
					if (null != centerListener) {
						String editTextProtocal = DataTool.formatString("{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"{0}\",\"code\":\"ACT_VOICE_EDITTEXT\",\"tag\":\"{1}\"}",
										fullVoiceCheckText, fullVoiceCheckText);
						LogUtil.d("FullVoiceCenter", "edittext : " + editTextProtocal);
						centerListener.onTalkResult(fullVoiceCheckText,editTextProtocal);
					}
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * The three lists are emptied in place, not replaced, so references held elsewhere, such as
	 * those passed to sceneHandler.inScene, see the change.
	 */
	private void clearSceneLists() {
		if (sceneMap != null && sceneMap.size() > 0) {
			sceneMap.clear();
		}
		if (sceneCommands != null && sceneCommands.size() > 0) {
			sceneCommands.clear();
		}
		if (sceneTypes != null && sceneTypes.size() > 0) {
			sceneTypes.clear();
		}
	}

	private static boolean matches(String pattern, String string) {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(string);
		return m.find();
	}

	public IFullVoiceOperate getOperate() {
		return operate;
	}

}
