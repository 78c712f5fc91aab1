/*
 * Stand-in for the Google Cast framework (a cast device reached through Google Play services,
 * which cannot run here): only the members that this library calls.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    /**
     * Starts true and is cleared only by SessionManager.endCurrentSession; no device connection
     * stands behind it.
     */
    boolean connected = true;

    CastSession(CastDevice castDevice) {
        this.castDevice = castDevice;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public boolean isConnected() {
        return connected;
    }
}
