/*
 * Fetches JSON array feeds over HTTP and maps each element to an app object. getJsonArray does the
 * request and the parse. getAlertsTableFeed turns the alert feed named in AppConfig into
 * AlertTableItem objects and lets failures propagate. getSectionContents turns a section's feed
 * into ContentItem objects, stores them through ContentTable, and turns any failure into null.
 * Both do network I/O on the calling thread, so they must be called off the UI thread.
 */
package com.calvabex.network;

import android.app.Activity;
import android.content.Context;

import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.database.ContentTable;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class NetworkHelper {

    /**
     * Any status other than 200 throws before the body is read. The finally block disconnects the
     * connection whether parsing succeeds or throws.
     */
    private static JSONArray getJsonArray(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            try (InputStream in = connection.getInputStream()) {
                // The whole body is read into memory and decoded as UTF-8. A body that is not a
                // JSON array throws JSONException.
                return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The alert table feed; throws when it cannot be fetched or read.
     */
    public static ArrayList<AlertTableItem> getAlertsTableFeed(Activity activity) throws Exception {
        JSONArray array = getJsonArray(AppConfig.getAlertTableUrl());
        ArrayList<AlertTableItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            AlertTableItem item = new AlertTableItem();
            // optString turns missing keys into empty strings, so the item's fields are never
            // null.
            item.setAlertTitle(json.optString("title"));
            item.setAlertDescriptionText(json.optString("description"));
            item.setAction(json.optString("action"));
            item.setVideoVastUrl(json.optString("videoVastUrl"));
            items.add(item);
        }
        return items;
    }

    /**
     * The section's feed, which is then stored; null when it cannot be fetched or read. Callers
     * read the stored items themselves first and pass useCache false, so it is not acted on.
     */
    public static ArrayList<ContentTable.ContentItem> getSectionContents(Context context, SectionHandler.NewsSection section, boolean useCache) {
        ContentTable contentTable = ContentTable.getInstance();
        try {
            JSONArray array = getJsonArray(section.mFeedUrl);
            ArrayList<ContentTable.ContentItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // optInt yields 0 for a missing or non-numeric type.
                items.add(new ContentTable.ContentItem(json.optString("uri"), json.optInt("type"),
                        json.optString("title"), json.optString("text")));
            }
            // Stored only after the whole array has parsed, so a malformed feed leaves the
            // previously stored rows untouched.
            contentTable.saveContentList(section.mSectionId, items);
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, whether network, parsing or database, ends here: the stack trace is
            // printed and null is returned.
            return null;
        }
    }
}
