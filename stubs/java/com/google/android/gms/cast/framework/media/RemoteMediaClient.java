/*
 * Stand-in for the Google Cast framework (a cast device reached through Google Play services,
 * which cannot run here): only the members that this library calls.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;

/** Keeps what it was asked to load, so that it can be read back. */
public class RemoteMediaClient {
    private MediaInfo mediaInfo;
    private MediaLoadOptions loadOptions;

    /**
     * Only the arguments are recorded, and nothing is returned, while the library's load returns a
     * PendingResult and sends the request to the receiver.
     */
    public void load(MediaInfo mediaInfo, MediaLoadOptions loadOptions) {
        this.mediaInfo = mediaInfo;
        this.loadOptions = loadOptions;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaLoadOptions getLoadOptions() {
        return loadOptions;
    }
}
