/*
 * Stand-in for the Google Cast framework (a cast device reached through Google Play services,
 * which cannot run here): only the members that this library calls.
 */
package com.google.android.gms.cast;

import java.util.List;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private String contentId;
    private int streamType;
    private String contentType;
    private List<MediaTrack> mediaTracks;
    private MediaMetadata metadata;

    public String getContentId() {
        return contentId;
    }

    public int getStreamType() {
        return streamType;
    }

    public String getContentType() {
        return contentType;
    }

    public List<MediaTrack> getMediaTracks() {
        return mediaTracks;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public static class Builder {
        private final MediaInfo info = new MediaInfo();

        public Builder(String contentId) {
            info.contentId = contentId;
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
            info.mediaTracks = mediaTracks;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
