/*
 * Plain mutable bean for one playback request: stream URL, display title, optional captions and
 * thumbnail URLs, a group label and an optional preroll ad tag URL. Every field starts null and
 * stays null unless set. The section front sets group "live" for stations, and sets an ad tag only
 * when a preroll is wanted. The full-screen player takes its ad tag from the video URL's query
 * string.
 */
package com.calvabex.exoplayer;

/**
 * What a WhizVideoPlayer plays.
 */
public class VideoInfo {
    private String videoUrl;
    private String videoTitle;
    private String captionsUrl;
    private String thumbnailUrl;
    private String videoGroup;
    private String adTagUrl;

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getCaptionsUrl() {
        return captionsUrl;
    }

    public void setCaptionsUrl(String captionsUrl) {
        this.captionsUrl = captionsUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getVideoGroup() {
        return videoGroup;
    }

    public void setVideoGroup(String videoGroup) {
        this.videoGroup = videoGroup;
    }

    public String getAdTagUrl() {
        return adTagUrl;
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }
}
