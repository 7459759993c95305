/*
 * Holds one ticket query: the constructor fixes the kind, parseIntent copies the place, date, sort
 * and url slots from the intent after the base parse, and getAnswerText exposes the general reply
 * text. All fields are public and null until parseIntent fills them.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

/**
 * Train ("TRAIN") or flight ("FLIGHT") tickets: places and dates from the intent, the answer from
 * general.
 */
public class TripRequest extends Mode {

    public String kind;
    public String origin;
    public String destination;
    public String startDate;
    public String startTime;
    public String returnDate;
    public String backDate;
    public String sortOrder;
    public String url;
    public String replyText;

    /**
     * kind is set only here and parseIntent never touches it, so one object keeps its train or
     * flight kind across parses.
     */
    public TripRequest(String kind) {
        this.kind = kind;
    }

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        origin = intentValue("origin");
        destination = intentValue("destination");
        startDate = intentValue("startDate");
        startTime = intentValue("startTime");
        returnDate = intentValue("returnDate");
        // backDate always mirrors returnDate; both come from the intent's returnDate slot.
        backDate = returnDate;
        // The intent key is sortType although the field is named sortOrder.
        sortOrder = intentValue("sortType");
        url = intentValue("url");
        replyText = generalText();
    }

    public String getAnswerText() {
        return replyText;
    }
}
