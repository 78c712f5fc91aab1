/*
 * Stand-in for the Google Cast framework (a cast device reached through Google Play services,
 * which cannot run here): only the members that this library calls.
 */
package com.google.android.gms.cast;

public class CastDevice {
    private final String friendlyName;

    /**
     * The library's CastDevice has no public constructor like this one.
     */
    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
