/*
 * Answers a TV setting message in one step. A mode in the setting domain is stored, its request
 * id, time and value are copied into fields, and a single SESSION_END reply is sent before the
 * session is released. ACT_OPEN_CHANNEL gives a CHANNEL_SWITCH_SHOW carrying the operands as
 * "channel", and any other operator gives SETTING_SHOW with "operands". Modes from other domains
 * send nothing.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

import org.json.JSONObject;

public class ChannelSwitchSession extends BaseSession {
    private static final String LOG_TAG = "ChannelSwitch";
    private static final String[] CHANNEL_DOMAINS = new String[]{"cn.gardario.setting.tv"};
    public String time;
    public String value;

    @Override
    public void putMode(Mode mode) {
        LogUtil.i(LOG_TAG, "ChannelSwitchSession...putMode");
        // sourceName takes the domain of every mode, including ones ignored below.
        this.sourceName = mode.domain;
        if ("cn.gardario.setting.tv".equals(mode.domain)) {
            storeMode(mode);
            ChannelMessage message = (ChannelMessage) mode;
            this.requestId = message.requestId;
            this.time = message.time;
            this.value = message.value;
            BaseOutMode outMode = new BaseOutMode();
            outMode.domain = "SESSION_END";
            outMode.originType = this.sourceName;
            outMode.originCode = this.requestId;
            JSONObject data_json = new JSONObject();
            putStringIfPresent(data_json, "operator", message.operator);
            putStringIfPresent(data_json, "time", this.time);
            putStringIfPresent(data_json, "value", this.value);
            outMode.data = data_json;
            // The operator decides both the reply type and the key under which the operands are
            // sent.
            if ("ACT_OPEN_CHANNEL".equals(message.operator)) {
                outMode.type = "CHANNEL_SWITCH_SHOW";
                putStringIfPresent(data_json, "channel", message.operands);
            } else {
                outMode.type = "SETTING_SHOW";
                putStringIfPresent(data_json, "operands", message.operands);
            }
            outputProtocol(outMode.toString(), this.sourceName, this.requestId);
            release();
        }
    }

    @Override
    public boolean canHandle(Mode mode) {
        // Only the TV setting domain is accepted; a null domain returns false.
        for (String equals : CHANNEL_DOMAINS) {
            if (equals.equals(mode.domain)) {
                return true;
            }
        }
        return false;
    }
}
