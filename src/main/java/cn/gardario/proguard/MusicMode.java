/*
 * Fills its fields in one pass over three parts of the protocol: semantic.intent, general and
 * data.result.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Music search: artist ("" when left out), song, album and keyword from the intent; vendor, url,
 * source name and the music list from data.result; the answer from general.
 */
public class MusicMode extends Mode {

    public String artist;
    public String song;
    public String album;
    public String keyword;
    public String url;
    public String vendor;
    public String sourceName;
    public JSONArray musicData;
    public String answer;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        // Unlike the other intent fields, artist has an explicit "" default.
        artist = JsonTool.getJsonValue(getIntent(), "artist", "");
        song = intentValue("song");
        album = intentValue("album");
        keyword = intentValue("keyword");
        answer = generalText();
        // One lookup of data.result serves all four result fields.
        JSONObject result = resultObject();
        url = JsonTool.getJsonValue(result, "url");
        vendor = JsonTool.getJsonValue(result, "vendor");
        sourceName = JsonTool.getJsonValue(result, "sourceName");
        musicData = JsonTool.getJsonArray(result, "musicData");
    }
}
