/*
 * Stand-in for the Google Cast framework (a cast device reached through Google Play services,
 * which cannot run here): only the members that this library calls.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession currentSession;

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    /** Stand-in only: a device named friendlyName connects, and the listeners are told. */
    public CastSession connectDevice(String friendlyName) {
        CastSession session = new CastSession(new CastDevice(friendlyName));
        currentSession = session;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
            listener.onSessionStarted(session, friendlyName);
        }
        return session;
    }

    /**
     * stopCasting is ignored here; in the library, true also stops the receiver application.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        currentSession = null;
        session.connected = false;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
            listener.onSessionEnded(session, 0);
        }
    }
}
