/*
 * Reads an alarm request's time, repeat days and label from the semantic.intent object inside the
 * inherited data field, after super.parse has run. When semantic or intent is missing, every field
 * keeps its previous value; the getters return the raw strings.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;
import cn.gardario.common.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class AlarmMode extends Mode {

    private String time;

    private String repeatDate;

    private String label;

    /**
     * Repeat days split from repeatDate; this list has no getter and is only logged.
     */
    private ArrayList repeatDates = new ArrayList();

    @Override
    public void parse(JSONObject jobject) {
        super.parse(jobject);
        if (data != null) {
            JSONObject semObj = JsonTool.getJSONObject(data, "semantic");
            if (semObj != null) {
                JSONObject intentObj = JsonTool.getJSONObject(semObj, "intent");
                if (intentObj != null) {
                    time = JsonTool.getJsonValue(intentObj, "time");
                    repeatDate = JsonTool.getJsonValue(intentObj, "repeatDate");
                    label = JsonTool.getJsonValue(intentObj, "label");
                    // A one-time alarm has no repeatDate and no repeat days.
                    // repeatDates keeps accumulating if parse is called more than once.
                    String[] days = repeatDate == null ? new String[0] : repeatDate.split(",");
                    // Example: repeatDate 1,3,5 adds three entries. An empty repeatDate adds one
                    // empty entry, because split returns the whole string when it finds no comma.
                    Collections.addAll(repeatDates, days);
                    LogUtil.i("AlarmMode", "----time:" + time + " ----date:" + repeatDates);
                }
            } else {
                LogUtil.i("AlarmMode", "--se null--");
            }
        }
    }

    public String getTime() {
        return time;
    }

    public String getRepeatDate() {
        return repeatDate;
    }

    public String getLabel() {
        return label;
    }

}
