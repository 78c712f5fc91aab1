/*
 * Stand-in for the Google Cast framework (a cast device reached through Google Play services,
 * which cannot run here): only the members that this library calls.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
