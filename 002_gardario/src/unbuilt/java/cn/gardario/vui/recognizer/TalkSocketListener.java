/*
 * Forwards socket client callbacks to RecognizerTalk: received protocol text goes to
 * onTalkProtocal and errors go to onTalkError.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.preference.VuiPreference;
import cn.gardario.proguard.SocketClientListener;

class TalkSocketListener implements SocketClientListener {

    final RecognizerTalk talk;

    TalkSocketListener(RecognizerTalk recognizerTalk) {
        talk = recognizerTalk;
    }

    public void protocolReceived(String protocal) {
        // an empty protocol is reported as the "no result" protocol
        if (protocal == null || protocal.equals("")) {
            protocal = VuiPreference.onlineNoResultProtocol;
        }
        talk.onTalkProtocal(protocal);
    }

    public void errorReceived(int nErrCode, ErrorUtil error) {
        // Only the ErrorUtil is passed on; the numeric nErrCode is not used.
        talk.onTalkError(error);
    }
}
