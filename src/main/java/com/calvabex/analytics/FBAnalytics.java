/*
 * Builds analytics events as a name plus a Bundle of string parameters and sends them to Firebase
 * Analytics, using the context from MFApp. Callers create an EventBuilder, add Param keys, call
 * build, and pass the Event to logEvent.
 */
package com.calvabex.analytics;

import android.os.Bundle;

import com.calvabex.utils.MFApp;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Analytics events, handed to Firebase Analytics.
 */
public class FBAnalytics {

    /**
     * Parameter key names used as the Bundle keys of events.
     */
    public static class Param {
        public static final String CONTENT_URL = "content_url";
        public static final String SELECTED_LOCATION = "selected_location";
        public static final String PLATFORM = "platform";
        public static final String VIDEO_TITLE = "video_title";
        public static final String SECTION_NAME = "section_name";
        public static final String SOURCE_ARTICLE_URL = "source_article_url";
        public static final String VIDEO_TYPE = "video_type";
        public static final String VIDEO_GUID = "video_guid";
    }

    public static class Event {
        final String name;
        final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static class EventBuilder {
        private final String name;
        /**
         * build hands this same Bundle to the Event, so values added after build also change the
         * event already built.
         */
        private final Bundle params = new Bundle();

        public EventBuilder(String name) {
            this.name = name;
        }

        /**
         * A repeated key overwrites the value stored earlier.
         */
        public EventBuilder add(String key, String value) {
            params.putString(key, value);
            return this;
        }

        public Event build() {
            return new Event(name, params);
        }
    }

    public static void logEvent(Event event) {
        FirebaseAnalytics.getInstance(MFApp.getContext()).logEvent(event.name, event.params);
    }
}
