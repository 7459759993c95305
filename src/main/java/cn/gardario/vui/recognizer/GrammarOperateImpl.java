/*
 * Thin adapter that exposes grammar operations by passing each call to the RecognizerTalk it was
 * built with, whose fields hold the grammar listener and the loaded grammar structure.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.vui.grammar.IGrammarListener;
import cn.gardario.vui.grammar.IGrammarOperate;

import java.util.ArrayList;
import java.util.HashMap;

/**
* <p> GrammarOperateImpl </p>
* <p> 语法操作接口实现 </p>
*/
class GrammarOperateImpl implements IGrammarOperate{

    RecognizerTalk talk;

    GrammarOperateImpl(RecognizerTalk talk) {
            this.talk = talk;
        }

    @Override
    public void setGrammarListener(Object listener) {
        // The cast throws ClassCastException for any object that is not an IGrammarListener; null
        // passes and clears the listener.
        talk.mGrammarListener = (IGrammarListener)  listener;
    }

    @Override
    public void resetModel(String modelName, String data) {
        talk.resetGrammarModel(modelName, data);
    }

    @Override
    public ArrayList getAllTags() {
        // Returns null rather than an empty list while no grammar structure is loaded.
        return (talk.mGrammarStruct != null) ? talk.mGrammarStruct.getTagNames() : null;
    }

    @Override
    public void setModel(ArrayList modeArrayList) {
        talk.setGrammarModel(modeArrayList);
    }

    @Override
    public void setCustomUserData(boolean iscustonDatas, HashMap userCustonDatas) {
        talk.setCustomUserData2(iscustonDatas, userCustonDatas);
    }
}
