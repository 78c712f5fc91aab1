/*
 * Builds the static list of news sections from the "sections" array in AppConfig and answers
 * lookups against it. The list fills only while it is empty. Lookups scan it in settings order and
 * return the first match, or null.
 */
package com.calvabex.utils;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The news sections of the app, loaded once from the settings.
 */
public class SectionHandler {
    /**
     * Filled once by initSections and only read after that; the lookups return nothing before it
     * is filled.
     */
    private static final ArrayList<NewsSection> sections = new ArrayList<>();

    public static class NewsSection implements Serializable {
        public long mSectionId;
        public String mName;
        public String mFeedUrl;
    }

    /**
     * Loads the sections once, then runs onLoaded (when not null).
     */
    public static void initSections(Context context, Runnable onLoaded) {
        synchronized (SectionHandler.class) {
            // The emptiness check runs under the class lock, so a second call, or a call racing
            // the first, adds no duplicates. An empty or absent array leaves the list empty, so a
            // later call tries again.
            if (sections.isEmpty()) {
                JSONArray array = AppConfig.getSections();
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    NewsSection section = new NewsSection();
                    section.mSectionId = json.optLong("id");
                    section.mName = json.optString("name");
                    section.mFeedUrl = json.optString("feedUrl");
                    sections.add(section);
                }
            }
        }
        // Runs on the caller's thread, after the lock is released and even when nothing was
        // loaded.
        if (onLoaded != null)
            onLoaded.run();
    }

    public static NewsSection getSection(String name) {
        for (NewsSection section : sections) {
            // The match ignores case, so "local" finds a section named "Local".
            if (section.mName.equalsIgnoreCase(name))
                return section;
        }
        return null;
    }

    public static NewsSection getSection(long sectionId) {
        for (NewsSection section : sections) {
            if (section.mSectionId == sectionId)
                return section;
        }
        return null;
    }

    /**
     * The first section that has a feed of items to list.
     */
    public static NewsSection getFirstListSection() {
        for (NewsSection section : sections) {
            // Skips sections whose feedUrl is empty, which is what optString gives for a missing
            // key.
            if (!TextUtils.isEmpty(section.mFeedUrl))
                return section;
        }
        return null;
    }
}
