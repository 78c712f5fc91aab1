/*
 * Stand-in for the Google Cast framework (a cast device reached through Google Play services,
 * which cannot run here): only the members that this library calls.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static final CastContext sharedInstance = new CastContext();
    private final SessionManager sessionManager = new SessionManager();

    /**
     * The context is ignored, and one fixed instance comes back on any thread; the library must be
     * called on the main thread and needs an options provider named in the app manifest.
     */
    public static CastContext getSharedInstance(Context context) {
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
