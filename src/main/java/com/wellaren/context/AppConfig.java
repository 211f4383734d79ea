/*
 * Builds the settings from the parsed settings.json object. It needs a "theme" object with both
 * colour strings and a "forum" object with moduleId and url.
 */
package com.wellaren.context;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's settings, read from assets/settings.json. */
public class AppConfig {
    public final Theme theme = new Theme();
    public final Forum forum = new Forum();

    /**
     * Any missing object or key throws JSONException. ApplicationContext turns this into an
     * IllegalStateException, so the app cannot start without them.
     */
    public AppConfig(JSONObject json) throws JSONException {
        JSONObject t = json.getJSONObject("theme");
        theme.PrimaryBgColor = t.getString("PrimaryBgColor");
        theme.ActionBarBgColor = t.getString("ActionBarBgColor");
        JSONObject f = json.getJSONObject("forum");
        // getLong also accepts a numeric string such as "12".
        forum.moduleId = f.getLong("moduleId");
        forum.url = f.getString("url");
    }

    public static class Theme {
        /** "LIGHT" or "DARK". */
        public String PrimaryBgColor;
        /** "#RRGGBB". */
        public String ActionBarBgColor;
    }

    public static class Forum {
        public long moduleId;
        /** The forum's address, such as http://localhost:8765. */
        public String url;
    }
}
