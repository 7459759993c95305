/*
 * Wraps the mode's protocol value into a UI_PROTOCAL_SHOW result that ends the session, outputs it
 * under the mode's domain and releases the session. canHandle accepts every mode.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

import org.json.JSONObject;

public class UiProtocolSession  extends BaseSession{
	@Override
	public void putMode(Mode mode) {
		LogUtil.d("UIHandleSession", " UIProtocalSession.. putMode..");
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_END";
		baseOutMode.type = "UI_PROTOCAL_SHOW";
		baseOutMode.originType =mode.domain;
		baseOutMode.originCode = mode.requestId;
 
		JSONObject result = new JSONObject();
		JSONObject data = new JSONObject();
		// The protocol sits under result.protocal inside data, which is the nesting the output's
		// receiver reads.
		putJson(result, "protocal", mode.protocol);
		putJson(data, "result", result);
		baseOutMode.data = data;
		outputProtocol(baseOutMode.toString(), mode.domain, null);
		LogUtil.d("UIHandleSession", " UIProtocalSession.. putMode.."+baseOutMode.toString());
		release();
	}

	@Override
	public boolean canHandle(Mode mode) {
		// Always true, so this session takes any mode offered to it.
		return true;
	}

}
