/*
 * Singleton built on first use. It parses AppConfig's station array once into Station objects and
 * answers lookups by id with a linear scan; later changes to the configuration are not seen.
 */
package com.calvabex.stations;

import com.calvabex.utils.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The stations from the settings.
 */
public class StationsModel {
    private static StationsModel stationsModel;
    private final ArrayList<Station> stations = new ArrayList<>();

    private StationsModel() {
        JSONArray array = AppConfig.getStations();
        // A null array leaves the station list empty instead of throwing.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            stations.add(new Station(json.optString("id"), json.optString("name"),
                    json.optString("streamUrl"), json.optString("prerollUrl")));
        }
    }

    public static synchronized StationsModel getInstance() {
        if (stationsModel == null)
            stationsModel = new StationsModel();
        return stationsModel;
    }

    public Station getStation(String id) {
        for (Station station : stations) {
            // Comparing in this direction means a null id argument returns null rather than
            // throwing. When ids repeat, the first matching station wins.
            if (station.getId().equals(id))
                return station;
        }
        return null;
    }
}
