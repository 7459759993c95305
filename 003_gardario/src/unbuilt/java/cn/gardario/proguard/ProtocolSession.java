/*
 * Accepts every request and forwards its raw data to the UI, wrapped as data.result.protocal in a
 * UI_PROTOCAL_SHOW message, then ends the session.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

import org.json.JSONObject;

public class ProtocolSession extends BaseSession {

	@Override
	public void handle(Request request) {
		LogUtil.d("UIHandleSession", " UIProtocalSession.. putMode..");

		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_END";
		baseOutMode.type = "UI_PROTOCAL_SHOW";
		baseOutMode.originType = request.originType;
		baseOutMode.originCode = request.originCode;
		JSONObject dataObj = new JSONObject();
		JSONObject resultObj = new JSONObject();
		putObject(resultObj, "protocal", request.data);
		putObject(dataObj, "result", resultObj);

		baseOutMode.data = dataObj;

		// The code argument is null here, so only the origin type keys the delivery.
		deliver(baseOutMode.toString(), request.originType, null);
		LogUtil.d("UIHandleSession", " UIProtocalSession.. putMode.." + baseOutMode.toString());
		finish();

	}

	@Override
	public boolean accepts(Request request) {
		// Returns true for every request, including one whose origin type is null.
		return true;
	}

}
