/*
 * Carries an output message as public fields and renders them as a JSON string. Subclasses set the
 * type or override toString.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseOutMode {
	public String domain = "";
	public String type = "";
	public JSONObject data;
	public String extra = "";
    public String ttsAnswer = "";
    public String originCode = "";
    public String originType = "";
    public String reserved ="";

    /**
     * Logs the object, then stores the reference as the data field.
     */
    public void setData(JSONObject obj) {
        LogUtil.d("BaseOutMode", "setDataJSONObject: obj "+obj);
        this.data = obj;
    }

    @Override
    public String toString() {

            // The extra and reserved fields are never written. When data is null, org.json's put
            // removes that key rather than storing null. If a JSONException occurs, the keys added
            // so far are still returned.
            JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put(SpeechPrefs.KEY_DOMAIN, this.domain);
            jsonobject.put(SpeechPrefs.KEY_TYPE, this.type);
            jsonobject.put(SpeechPrefs.KEY_ORIGIN_TYPE, this.originType);
            jsonobject.put(SpeechPrefs.KEY_DATA, data);
            jsonobject.put("ttsAnswer", ttsAnswer);
            if(originCode != null && !"".equals(originCode))
              jsonobject.put(SpeechPrefs.KEY_ORIGIN_CODE, originCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonobject.toString();
    }
}
