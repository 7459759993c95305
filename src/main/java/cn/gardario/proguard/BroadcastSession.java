/*
 * Answers a broadcast mode in one step: the mode's result, or its fallback when the result is
 * null, is sent as a BROADCAST_SHOW message and the session ends.
 */
package cn.gardario.proguard;

public class BroadcastSession extends BaseSession {

    @Override
    public void putMode(Mode mode) {
        super.putMode(mode);
        // Set for every mode, although only broadcast modes produce output.
        sourceName = "cn.gardario.broadcast";
        if ("cn.gardario.broadcast".equals(mode.type)) {
            BroadcastMode broadcastMode = (BroadcastMode) mode;
            BaseOutMode outMode = new BaseOutMode();
            outMode.domain = "SESSION_END";
            outMode.type = "BROADCAST_SHOW";
            outMode.originType = broadcastMode.type;
            outMode.originCode = broadcastMode.requestId;
            if (broadcastMode.result == null) {
                outMode.data = broadcastMode.fallbackResult;
            } else {
                outMode.data = broadcastMode.result;
            }
            // The origin type and request id come from the mode itself rather than from
            // sourceName.
            outputProtocol(outMode.toString(), outMode.originType, outMode.originCode);
            release();
        }
    }
    
    @Override
    public boolean canHandle(Mode m) {
        if ("cn.gardario.broadcast".equals(m.type)) {
            return true;
        }
        return false;
    }

}
