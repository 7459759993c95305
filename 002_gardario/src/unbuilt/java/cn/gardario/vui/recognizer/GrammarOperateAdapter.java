/*
 * Adapts the grammar-operation interface onto a RecognizerTalk: each call forwards to the talk's
 * fields or methods, so tags, models and custom user data live in that shared object.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.vui.grammar.IGrammarListener;
import cn.gardario.vui.grammar.IGrammarOperate;

import java.util.ArrayList;
import java.util.HashMap;

class GrammarOperateAdapter
  implements IGrammarOperate
{
  final RecognizerTalk talk;

  GrammarOperateAdapter(RecognizerTalk talk)
  {
    this.talk = talk;
  }

  public ArrayList getAllTags()
  {
    // Returns null, not an empty list, while no grammar structure is loaded.
    if (this.talk.mGrammarStruct != null)
      return this.talk.mGrammarStruct.getAllTags();
    return null;
  }

  public void resetModel(String scene, String tag)
  {
    this.talk.resetGrammarModel(scene, tag);
  }

  public void setCustomUserData(boolean isReset, HashMap map)
  {
    this.talk.setCustomUserData2(isReset, map);
  }

  public void setGrammarListener(Object listener)
  {
    // The cast throws ClassCastException if the listener is not an IGrammarListener.
    this.talk.mGrammarListener = ((IGrammarListener)listener);
  }

  public void setModel(ArrayList model)
  {
    this.talk.setGrammarModel(model);
  }
}
