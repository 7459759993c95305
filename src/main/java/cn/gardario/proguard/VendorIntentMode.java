/*
 * Reads vendor and content from data's semantic.intent object after the parent parse.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;

import org.json.JSONObject;

public class VendorIntentMode extends Mode {
	
	public String vendor;
	public String content;
	
	@Override
	public void parseIntent(JSONObject jsonObject) {
		super.parseIntent(jsonObject);
		// Unlike its sibling modes, this checks data for null before the lookups; missing levels
		// leave the fields unchanged.
		if(null != data){
			JSONObject semantic = JsonTool.getJSONObject(data, "semantic");
			if (semantic != null) {
				JSONObject intent = JsonTool.getJSONObject(semantic, "intent");
				if (intent != null) {
					vendor = JsonTool.getJsonValue(intent, "vendor");
					content = JsonTool.getJsonValue(intent, "content");	
					System.out.println("vendor :"+vendor +"  content :" +content);
				}
			}
		
		}
		
	}

}
