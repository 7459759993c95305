/*
 * Runs work for RecognizerTalk by message code: codes 1 and 2 send the grammar model and grammar
 * data over the client socket, and code 3 stops a recording that ran too long.
 */
package cn.gardario.vui.recognizer;

import android.os.Handler;
import android.os.Message;

import cn.gardario.common.util.LogUtil;

/**
 * Built with the no-argument Handler constructor, so it delivers messages on the Looper of the
 * thread that creates it.
 */
class RecognizerTalkHandler extends Handler {

    final RecognizerTalk talk;

    RecognizerTalkHandler(RecognizerTalk recognizerTalk) {
        talk = recognizerTalk;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
        // send the grammar model
        case 1:
            talk.sendClientSocketMessage(talk.mClient, "PROTOCAL_GRAMMAR_MG_ZIP");
            break;
        // send the grammar data
        case 2:
            talk.sendClientSocketMessage(talk.mClient, "PROTOCAL_GRAMMAR_DATA_ZIP");
            break;
        // recording timed out
        case 3:
            LogUtil.d("RecognizerTalk", "Recording Timeout");
            talk.stop();
            break;
        }
    }
}
