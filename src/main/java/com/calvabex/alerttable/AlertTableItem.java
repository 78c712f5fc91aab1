/*
 * Mutable holder for one alert from the feed. NetworkHelper fills every field with optString, so a
 * missing JSON key becomes an empty string rather than null.
 */
package com.calvabex.alerttable;

public class AlertTableItem {
    private String alertTitle;
    private String alertDescriptionText;
    /**
     * Read only through its getter here; the adapter shows just the title and description.
     */
    private String action;
    private String videoVastUrl;

    public String getAlertTitle() {
        return alertTitle;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public String getAlertDescriptionText() {
        return alertDescriptionText;
    }

    public void setAlertDescriptionText(String alertDescriptionText) {
        this.alertDescriptionText = alertDescriptionText;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getVideoVastUrl() {
        return videoVastUrl;
    }

    public void setVideoVastUrl(String videoVastUrl) {
        this.videoVastUrl = videoVastUrl;
    }
}
