/*
 * Reads the app's JSON settings from the assets on first use and caches them in a static field, so
 * every later getter reads the same parsed object. The accessors look up single keys. A missing
 * text key gives an empty string, and a missing array gives null.
 */
package com.calvabex.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's settings, read once from assets/app_config.json.
 */
public class AppConfig {
    private static JSONObject config;

    /**
     * Synchronized so that two threads calling at once parse the asset only once. It needs MFApp
     * to have run onCreate, since the asset manager comes from its context.
     */
    private static synchronized JSONObject getConfig() {
        if (config == null) {
            try (InputStream in = MFApp.getContext().getAssets().open("app_config.json")) {
                config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                // A read or parse failure caches an empty object, so the file is never read again
                // and every getter returns its empty default.
                config = new JSONObject();
            }
        }
        return config;
    }

    public static String getPaperName() {
        return getConfig().optString("paperName");
    }

    public static String getAlertTableUrl() {
        return getConfig().optString("alertTableUrl");
    }

    public static String getCastAppId() {
        return getConfig().optString("castAppId");
    }

    public static JSONArray getSections() {
        return getConfig().optJSONArray("sections");
    }

    public static JSONArray getStations() {
        return getConfig().optJSONArray("stations");
    }
}
