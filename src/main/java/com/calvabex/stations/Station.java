/*
 * Immutable description of one live station. It holds an id used for lookup, a display name, the
 * stream URL and the preroll ad tag URL that the section front may play before the stream.
 */
package com.calvabex.stations;

public class Station {
    private final String id;
    private final String name;
    private final String streamUrl;
    private final String prerollUrl;

    public Station(String id, String name, String streamUrl, String prerollUrl) {
        this.id = id;
        this.name = name;
        this.streamUrl = streamUrl;
        this.prerollUrl = prerollUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }
}
