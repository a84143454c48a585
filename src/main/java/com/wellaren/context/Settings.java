/*
 * Parses the bundled settings asset into a theme and an ordered list of forum modules. The theme
 * colours, the forumModules array and each module's id and url are required, and a missing one
 * throws JSONException. The feature flags are optional and default to false. The list keeps the
 * file's order, and MainActivity takes its first entry.
 */
package com.wellaren.context;

import android.content.Context;

import com.wellaren.entity.forum.ForumModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The app's settings, read from assets/settings.json: the theme and the forum modules. */
public final class Settings {
    public final Theme theme = new Theme();
    public final List<ForumModule> forumModules = new ArrayList<ForumModule>();

    public static final class Theme {
        /** "DARK" for the dark layouts, anything else for the light ones. */
        public String PrimaryBgColor;
        /**
         * The activities pass this to Color.parseColor, so it must be a colour string that method
         * accepts.
         */
        public String ActionBarBgColor;
    }

    public static Settings load(Context context) throws IOException, JSONException {
        JSONObject json;
        try (InputStream in = context.getAssets().open("settings.json")) {
            // The \A delimiter matches only the start of input, so next() returns the whole file
            // as one token; an empty file throws NoSuchElementException.
            json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        Settings settings = new Settings();
        JSONObject theme = json.getJSONObject("theme");
        settings.theme.PrimaryBgColor = theme.getString("PrimaryBgColor");
        settings.theme.ActionBarBgColor = theme.getString("ActionBarBgColor");
        JSONArray modules = json.getJSONArray("forumModules");
        for (int i = 0; i < modules.length(); i++) {
            JSONObject entry = modules.getJSONObject(i);
            ForumModule module = new ForumModule();
            module.id = entry.getLong("id");
            module.url = entry.getString("url");
            module.guestSearchEnabled = entry.optBoolean("guestSearch");
            module.messageEnabled = entry.optBoolean("messages");
            module.conversationEnabled = entry.optBoolean("conversations");
            module.peopleDisabled = entry.optBoolean("peopleDisabled");
            // Duplicate ids are kept, and AccountStore.getModule returns the first of them.
            settings.forumModules.add(module);
        }
        return settings;
    }
}
