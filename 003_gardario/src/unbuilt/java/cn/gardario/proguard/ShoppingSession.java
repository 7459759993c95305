/*
 * Answers a shopping request in one step: it sends a SHOP_SHOW result built from the search
 * keyword and ends the session immediately. Only the shopping domain is accepted; other domains
 * produce nothing.
 */
package cn.gardario.proguard;

import cn.gardario.preference.SessionPreference;

import org.json.JSONObject;

public class ShoppingSession extends BaseSession {

    private static final String[] domains = new String[] { "cn.gardario.shopping" };

    /**
     * Public, and assigned only inside handle, so it stays null until a shopping request arrives.
     */
    public String sessionDomain;
    private String sessionId;

    public ShoppingSession() {
    }

    @Override
    public void handle(Request request) {
        if ("cn.gardario.shopping".equals(request.domain)) {
            saveRequest(request);

            sessionDomain = "cn.gardario.shopping";

            ShoppingRequest shoppingRequest = (ShoppingRequest) request;
            sessionId = shoppingRequest.sessionId;

            BaseOutMode baseOutMode = new BaseOutMode();
            baseOutMode._act = "SESSION_END";
            baseOutMode.sid = sessionDomain;
            baseOutMode._sid = sessionId;
            baseOutMode._op = "SHOP_SHOW";

            JSONObject json = new JSONObject();
            // The keyword is appended to a fixed prefix; a null keyword becomes the text "null"
            // through string concatenation.
            putString(json,"answer", SessionPreference.SHOPPING_ANSWER_PREFIX + shoppingRequest.keyword);
            putString(json,"keyword", shoppingRequest.keyword);
            baseOutMode.data = json;

            deliver(baseOutMode.toString(), sessionDomain, sessionId);

            finish();
        }
    }

    @Override
    public boolean accepts(Request request) {
        for (String domain : domains) {
            if (domain.equals(request.domain)) {
                return true;
            }
        }
        return false;
    }

}
