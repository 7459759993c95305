/*
 * Operations on the recognition grammar: set a listener, reset a scene tag, list tags, load a
 * model and set user data.
 */
package cn.gardario.vui.grammar;

import java.util.ArrayList;
import java.util.HashMap;

public interface IGrammarOperate {
	
	public void setGrammarListener(Object listener);
	
	public void resetModel(String scene,String tag);
	
	public ArrayList getAllTags();
	
	public void setModel(ArrayList model);
	
	public void setCustomUserData(boolean isReset, HashMap map);

}
