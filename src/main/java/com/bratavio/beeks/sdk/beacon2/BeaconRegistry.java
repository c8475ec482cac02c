package com.bratavio.beeks.sdk.beacon2;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is a singleton that contains a registry of all beacons that have been scanned.
 *
 */
public class BeaconRegistry {
    private ConcurrentHashMap<String, Beacon> beacons;

    //Single instance of this class
    private static BeaconRegistry instance;

    /**
     * Constructor.
     */
    private BeaconRegistry() {
        this.beacons = new ConcurrentHashMap<String, Beacon>();
    }

    /**
     * Returns the single instance of the registry, creating it on first use.
     *
     * @return The registry instance.
     */
    public static synchronized BeaconRegistry getInstance() {
        // Created lazily on the first call and then kept in the static field.
        if (instance == null) {
            instance = new BeaconRegistry();
        }
        return instance;
    }

    /**
     * Returns the live map, so callers' additions and removals are the registry's contents.
     */
    public ConcurrentHashMap<String, Beacon> getBeacons() {
        return beacons;
    }




}
