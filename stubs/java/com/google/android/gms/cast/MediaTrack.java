/*
 * Stand-in for the Google Cast framework (a cast device reached through Google Play services,
 * which cannot run here): only the members that this library calls.
 */
package com.google.android.gms.cast;

public class MediaTrack {
    public static final int TYPE_TEXT = 1;
    public static final int SUBTYPE_CAPTIONS = 2;

    private final long id;
    private final int type;
    private int subtype;
    private String contentId;

    private MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getSubtype() {
        return subtype;
    }

    public String getContentId() {
        return contentId;
    }

    public static class Builder {
        private final MediaTrack track;

        /**
         * Any track type is accepted here; the library's builder throws IllegalArgumentException
         * for an invalid type.
         */
        public Builder(long trackId, int trackType) {
            track = new MediaTrack(trackId, trackType);
        }

        /**
         * Any subtype is kept; the library rejects an invalid subtype, and any subtype other than
         * none on a track that is not of text type.
         */
        public Builder setSubtype(int subtype) {
            track.subtype = subtype;
            return this;
        }

        public Builder setContentId(String contentId) {
            track.contentId = contentId;
            return this;
        }

        public MediaTrack build() {
            return track;
        }
    }
}
