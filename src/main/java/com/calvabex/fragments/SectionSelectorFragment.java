/*
 * Not an Android fragment: a static helper that loads a section's feed on a new background thread
 * and hands the result to the SectionFrontActivity on the UI thread.
 */
package com.calvabex.fragments;

import android.content.Context;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

public class SectionSelectorFragment {

    /**
     * Fetches the section's items off the UI thread and lists them in the SectionFrontActivity
     * that context is.
     */
    public static void loadSection(SectionHandler.NewsSection section, Context context) {
        // Throws ClassCastException unless context is a SectionFrontActivity.
        SectionFrontActivity activity = (SectionFrontActivity) context;
        new Thread(() -> {
            ArrayList<ContentTable.ContentItem> items = NetworkHelper.getSectionContents(context, section, false);
            // items is null when the fetch fails, and showSectionItems then shows an empty list.
            activity.runOnUiThread(() -> activity.showSectionItems(items));
        }).start();
    }
}
