/*
 * Handles a shopping voice command in one step. A shopping-domain mode produces a SESSION_END
 * SHOP_SHOW message with the keyword formatted into the searching template, and then the session
 * releases; modes from other domains are ignored.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;
import cn.gardario.preference.SpeechPrefs;

import org.json.JSONObject;

public class ShopSession extends BaseSession {
	private static final String[] supportedModes = {
		"cn.gardario.shopping"
	};
	
	@Override
	public void putMode(Mode mode) {
		ShopMode inMode;
		if ("cn.gardario.shopping".equals(mode.domain)) {
			storeMode(mode);
			sourceName = "cn.gardario.shopping";
			BaseOutMode out = new BaseOutMode();
			out.domain = "SESSION_END";
			out.originType = sourceName;
			inMode = (ShopMode) mode;
			requestId = inMode.requestId;
			out.originCode = requestId;
			out.type = "SHOP_SHOW";
			
			JSONObject obj = new JSONObject();
			// The answer and the tts carry the same formatted text; the raw keyword is also sent
			// for the UI to search with.
			putStringIfPresent(obj, "answer", DataTool.formatString(SpeechPrefs.getString("shop_searching_tts"), inMode.keyword));
			putStringIfPresent(obj, "tts", DataTool.formatString(SpeechPrefs.getString("shop_searching_tts"), inMode.keyword));
			putStringIfPresent(obj, "keyword", inMode.keyword);
			out.data = obj;
			
			outputProtocol(out.toString(), sourceName, requestId);
			release();
		}
	}

	@Override
	public boolean canHandle(Mode mode) {

		String[] modes = supportedModes;
		for (String domain : modes) {
			if (domain.equals(mode.domain)) {
				return true;
			}
		}
		
		return false;
	}

}
