/*
 * Reads config.json from the app's assets once, in the constructor, into the public Config that
 * ApplicationContext passes to ForumManager and screens read for colours. A missing asset, bad
 * JSON or missing key is logged and keeps the fields read before it, so later fields stay null and
 * forumModules may be empty or partial.
 */
package com.wellaren.manager;

import android.content.Context;

import com.wellaren.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/** Reads the app's settings from the config.json asset. */
public class ConfigManager {
    public final Config config = new Config();

    public static class Config {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
        /** Forum module ids with their server URLs, in the config's order. */
        public final Map<Long, String> forumModules = new LinkedHashMap<Long, String>();
    }

    public ConfigManager(Context context) {
        try {
            InputStream in = context.getAssets().open("config.json");
            // The "\\A" delimiter makes Scanner return the whole stream as one token; an empty
            // file makes next() throw NoSuchElementException, which the catch below logs.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            config.PrimaryBgColor = json.getString("PrimaryBgColor");
            config.ActionBarBgColor = json.getString("ActionBarBgColor");
            JSONArray modules = json.getJSONArray("forumModules");
            for (int index = 0; index < modules.length(); index++) {
                JSONObject module = modules.getJSONObject(index);
                // A repeated id overwrites the earlier URL but keeps the first entry's place in
                // the LinkedHashMap's order.
                config.forumModules.put(module.getLong("id"), module.getString("url"));
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
