/*
 * Static helpers that write debug log lines under one tag, start system or browser screens through
 * intents, and resolve a short link by reading its redirect target without following it.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
    private static final String TAG = "MFLib";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Opens url in the browser; the title and where it came from go along as extras.
     */
    public static void launchUrl(Context context, String url, String title, String source) {
        // The title and source extras only reach a receiver that reads them; the URL goes into the
        // intent's data.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra("title", title);
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    public static void openSystemNotificationSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * Asks for url without following redirects: the target of a redirect, or null when there is
     * none or the request fails.
     */
    public static String getExpandedBitlyURL(Context context, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // With redirects turned off, a 3xx reply stays visible here instead of being followed
            // to its target.
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            // Only 300–399 yields a value. For example, a 301 returns its Location header (null if
            // the header is absent), while a 200 or a 404 falls through to null.
            if (code >= 300 && code < 400)
                return connection.getHeaderField("Location");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }
}
