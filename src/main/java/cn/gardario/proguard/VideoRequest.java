/*
 * Holds the search slots of a video request, copied from the intent after the base parse.
 * movieTitle is the name slot again under another field, null whenever name is null.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class VideoRequest extends Mode {

    public String keyword;
    public String url;
    public String name;
    public String actor;
    public String director;
    public String season;
    public String episode;
    public String movieTitle;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        keyword = intentValue("keyword");
        url = intentValue("url");
        name = intentValue("name");
        actor = intentValue("actor");
        director = intentValue("director");
        season = intentValue("season");
        episode = intentValue("episode");
        // Same value as name; nothing keeps the two in step if one is later reassigned.
        movieTitle = name;
    }
}
