/*
 * Forwards a broadcast request as a session-ending BROADCAST_SHOW reply to the request's own
 * origin type and code, using primaryData when present and fallbackData otherwise.
 */
package cn.gardario.proguard;

public class BroadcastSession extends BaseSession {

	@Override
	public void handle(Request request) {
		// Saving the request first lets deliver add its text to the reply data.
		super.handle(request);
		if ("cn.gardario.broadcast".equals(request.originType)) {
			BroadcastRequest broadcastRequest = (BroadcastRequest) request;
			BaseOutMode out = new BaseOutMode();
			out.domain = "SESSION_END";
			out.type = "BROADCAST_SHOW";
			out.originType = broadcastRequest.originType;
			out.originCode = broadcastRequest.originCode;
			if (broadcastRequest.primaryData == null) {
				out.data = broadcastRequest.fallbackData;
			} else {
				out.data = broadcastRequest.primaryData;
			}
			deliver(out.toString(), out.originType, out.originCode);
			finish();
		}
	}

	@Override
	public boolean accepts(Request request) {
		if ("cn.gardario.broadcast".equals(request.originType))
			return true;
		return false;
	}
}
