/*
 * Decides whether a scanned beacon passes a set of user filters, and strips failing beacons out of
 * container beacons. All rules live in one concurrent map keyed by data field. Each field holds
 * its own inner map: operator-to-threshold for RSSI, temperature and range; type-to-operator for
 * beacon types; identifier keys for URL, UID, SID and iBeacon UUID rules. Callers build rules with
 * addBeaconRule or the setters, then pass each beacon to applyFilter, which runs matches on it and
 * on any nested beacons. When no inner map has entries, every beacon is rejected.
 */
package com.bratavio.beeks.sdk.beacon2;

import android.util.Log;

import com.bratavio.beeks.sdk.beacon.BeaconRegion;
import com.bratavio.beeks.sdk.beacon.BeaconType;
import com.bratavio.beeks.sdk.beacon.FilterOperator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FilterManager {

    private static String TAG = FilterManager.class.getSimpleName();
    /**
     * Outer map from data field to that field's rule map. A field with no rules reads back as null
     * from its getter, and every match helper checks for that before use.
     */
    private ConcurrentHashMap<BeaconPair.DataField, ConcurrentHashMap<Object, Object>> filtersByType = new ConcurrentHashMap<BeaconPair.DataField, ConcurrentHashMap<Object, Object>>();

    public FilterManager() {
        this.filtersByType = new ConcurrentHashMap<BeaconPair.DataField, ConcurrentHashMap<Object, Object>>();
    }

    /**
     * Adds or overwrites one entry in the rule map for dataField, creating that map on first use,
     * so a repeated key replaces the earlier value. The returned pair holds only the field and
     * key, not the value.
     */
    private BeaconPair addRule(
            BeaconPair.DataField dataField,
            Object key,
            Object value
    ) {

        if (filtersByType.containsKey(dataField)) {
            filtersByType.get(dataField).put(key, value);
        } else {
            ConcurrentHashMap<Object, Object> subFilters = new ConcurrentHashMap<Object, Object>();
            subFilters.put(key, value);
            filtersByType.put(dataField, subFilters);
        }

        return new BeaconPair(dataField, key);
    }

    /**
     * Stores the INCLUSIVE operator for the type, which is the exact value isBeaconTypeIncluded
     * requires.
     */
    public BeaconPair addBeaconRule(BeaconType beaconType) {
        return this.addRule(BeaconPair.DataField.BEACON_TYPE, beaconType, FilterOperator.INCLUSIVE);
    }

    /**
     * Each getter returns the stored inner map itself, so changes made through it affect later
     * matching, or null when that field has no rules.
     */
    public Map getBeaconTypeFilters() {
        return this.filtersByType.get(BeaconPair.DataField.BEACON_TYPE);
    }

    public Map getRangeFilters() {
        return this.filtersByType.get(BeaconPair.DataField.RANGE);
    }

    public Map getEddystoneUrlFilters() {
        return this.filtersByType.get(BeaconPair.DataField.EDDYSTONE_URL);
    }

    public Map getSidFilters() {
        return this.filtersByType.get(BeaconPair.DataField.SID);
    }

    public Map getTemperatureFilters() {
        return this.filtersByType.get(BeaconPair.DataField.TEMPERATURE);
    }

    public Map getEddystoneUidFilters() {
        return this.filtersByType.get(BeaconPair.DataField.EDDYSTONE_UID);
    }

    public Map getIbeaconUuidFilters() {
        return this.filtersByType.get(BeaconPair.DataField.IBEACON_UUID);
    }

    public Map getRssiFilters() {
        return this.filtersByType.get(BeaconPair.DataField.RSSI);
    }

    /**
     * Each setter replaces one field's whole rule map. ConcurrentHashMap rejects null values, so
     * passing null throws NullPointerException rather than clearing the field.
     */
    public void setBeaconTypeFilters(ConcurrentHashMap<Object, Object> filters) {
        this.filtersByType.put(BeaconPair.DataField.BEACON_TYPE, filters);
    }

    public void setRssiFilters(ConcurrentHashMap<Object, Object> filters) {
        this.filtersByType.put(BeaconPair.DataField.RSSI, filters);
    }

    public void setEddystoneUrlFilters(ConcurrentHashMap<Object, Object> filters) {
        this.filtersByType.put(BeaconPair.DataField.EDDYSTONE_URL, filters);
    }

    public void setIbeaconUuidFilters(ConcurrentHashMap<Object, Object> filters) {
        this.filtersByType.put(BeaconPair.DataField.IBEACON_UUID, filters);
    }

    public void setEddystoneUidFilters(ConcurrentHashMap<Object, Object> filters) {
        this.filtersByType.put(BeaconPair.DataField.EDDYSTONE_UID, filters);
    }

    public void setTemperatureFilters(ConcurrentHashMap<Object, Object> filters) {
        this.filtersByType.put(BeaconPair.DataField.TEMPERATURE, filters);
    }

    public void setSidFilters(ConcurrentHashMap<Object, Object> filters) {
        this.filtersByType.put(BeaconPair.DataField.SID, filters);
    }


    public void setRangeFilters(ConcurrentHashMap<Object, Object> filters) {
        this.filtersByType.put(BeaconPair.DataField.RANGE, filters);
    }

    /**
     * Writes at error level and only when debug is true; every call in matches passes false.
     */
    private void logDebug(boolean debug, String message) {
        if (debug) {
            Log.e(TAG, "-------" + message);
        }
    }

    /**
     * Checks run in a fixed order: any filter present, RSSI, range, then a type-specific check
     * that can accept at once, and only after that temperature and the plain beacon-type rule. A
     * beacon accepted by a type-specific check is never tested against the temperature rules.
     */
    public boolean matches(Beacon beacon) {

        // An empty filter set rejects every beacon rather than accepting it.
        if (!hasAnyFilter()) {
            return false;
        }

        if (!this.matchesRange(beacon.getRssi())) {
            return false;
        }

        if (!this.matchesRegion(beacon.getRange())) {
            logDebug(false, "check range");
            return false;
        }

        if (beacon.getBeaconType() == BeaconType.I_BEACON) {
            logDebug(false, "check iBeacon " + matchesIBeacon(beacon));
            if (this.matchesIBeacon(beacon)) {
                logDebug(false, "allowed");
                return true;
            }
        }

        // The casts rely on the beacon's type tag matching its class, for example
        // EDDYSTONE_URL_BEACON on an EddystoneUrlBeacon instance.
        if (beacon.getBeaconType() == BeaconType.EDDYSTONE_URL_BEACON && this.matchesEddystoneUrl((EddystoneUrlBeacon) beacon)) {
            return true;
        }

        if (beacon.getBeaconType() == BeaconType.EDDYSTONE_UID_BEACON && this.matchesEddystoneUid((EddystoneUidBeacon) beacon)) {
            return true;
        }

        if (beacon.getBeaconType() == BeaconType.S_BEACON && this.matchesSBeacon((SBeacon) beacon)) {
            return true;
        }

        // Reached only when no type-specific check accepted. Failing those checks is not final,
        // because the beacon can still pass here if its type is included.
        if (!matchesTemperature(beacon.getTemperature())) {
            return false;
        }

        return this.isBeaconTypeIncluded(beacon.getBeaconType());
    }

    /**
     * True only when the type is non-null and mapped to INCLUSIVE in the beacon-type rules. A
     * missing map, a missing type or any other operator gives false.
     */
    private boolean isBeaconTypeIncluded(BeaconType type) {
        return (type != null && this.getBeaconTypeFilters() != null && !this.getBeaconTypeFilters().isEmpty() && this.getBeaconTypeFilters().containsKey(type) && (this.getBeaconTypeFilters().get(type) == FilterOperator.INCLUSIVE) && (this.getBeaconTypeFilters().get(type) != FilterOperator.EXCLUSIVE));
    }

    /**
     * Accepts either an included S_BEACON type or a SID rule keyed by the beacon URL in lower
     * case, so SID keys must be stored in lower case.
     */
    private boolean matchesSBeacon(SBeacon beacon) {
        return this.isBeaconTypeIncluded(beacon.getBeaconType()) || (this.getSidFilters() != null && this.getSidFilters().containsKey(beacon.getUrl().toLowerCase()));
    }

    private boolean matchesEddystoneUid(EddystoneUidBeacon beacon) {
        // UID keys are compared in lower case with hyphens removed, so a beacon UID "AB-12"
        // matches only the key "ab12".
        return this.isBeaconTypeIncluded(beacon.getBeaconType()) || (this.getEddystoneUidFilters() != null && this.getEddystoneUidFilters().containsKey(beacon.getUid().toLowerCase().replaceAll("-", "")));
    }

    private boolean matchesEddystoneUrl(EddystoneUrlBeacon beacon) {
        return this.isBeaconTypeIncluded(BeaconType.EDDYSTONE_URL_BEACON) || (this.getEddystoneUrlFilters() != null && this.getEddystoneUrlFilters().containsKey(beacon.getUrl().toLowerCase()));
    }

    /**
     * When UUID or range rules exist, an iBeacon must match one of them and the beacon-type rule
     * is not consulted. With neither, acceptance falls back to type inclusion.
     */
    private boolean matchesIBeacon(Beacon beacon) {
        boolean hasCustomFilter = false;
        if ((this.getIbeaconUuidFilters() != null && !this.getIbeaconUuidFilters().isEmpty()) || (this.getRangeFilters() != null && !this.getRangeFilters().isEmpty())) {
            hasCustomFilter = true;
        }
        if (hasCustomFilter) {
            // The range map is searched here by UUID, and in matchesRegion by operator key.
            return this.matchesFilterMap(this.getIbeaconUuidFilters(), (IBeacon) beacon) || this.matchesFilterMap(this.getRangeFilters(), (IBeacon) beacon);
        }
        return this.isBeaconTypeIncluded(beacon.getBeaconType());
    }

    /**
     * A found value equal to "all", in any letter case, accepts the beacon. Any other value is
     * turned into a region by BeaconRegion.valueOf and must equal the beacon's range. When no
     * value is found, the result is false.
     */
    private boolean matchesFilterMap(Map filters, IBeacon beacon) {

        Object filter = findFilterValue(filters, beacon);

        if (filter != null) {
            if (filter.toString().equalsIgnoreCase("all")) {
                return true;
            }

            BeaconRegion filterRegion = BeaconRegion.valueOf(filter.toString());

            if (beacon.getRange().equals(filterRegion)) {
                return true;
            }
        }
        return false;
    }

    // Walks the nested filter maps (uuid -> major -> minor); "all" matches any value at that level
    private Object findFilterValue(Map filters, IBeacon iBeacon) {

        // Example: {uuid -> {5 -> {7 -> v}}} yields v for major 5, minor 7, and null for minor 8,
        // while {uuid -> {"all" -> v}} yields v for any major. Keys must equal the objects
        // returned by getUuid, getMajor and getMinor, types included.
        if (filters != null && !filters.isEmpty() && filters.containsKey(iBeacon.getUuid())) {

            Map<Object, Object> uuidFilters = null;

            // Nested maps must be exactly HashMap or ConcurrentHashMap. Any other class, including
            // a HashMap subclass, takes the ConcurrentHashMap cast and fails with
            // ClassCastException.
            if (filters.get(iBeacon.getUuid()).getClass() == HashMap.class) {
                uuidFilters = (HashMap<Object, Object>) filters.get(iBeacon.getUuid());
            } else {
                uuidFilters = (ConcurrentHashMap) filters.get(iBeacon.getUuid());
            }

            // An "all" key at UUID level wins over any major-specific entry.
            if (uuidFilters.containsKey("all")) {
                return uuidFilters.get("all");
            } else {
                if (uuidFilters.containsKey(iBeacon.getMajor())) {

                    Map<Object, Object> majorFilters = null;

                    if (uuidFilters.get(iBeacon.getMajor()).getClass() == HashMap.class) {
                        majorFilters = (HashMap<Object, Object>) uuidFilters.get(iBeacon.getMajor());
                    } else {
                        majorFilters = (ConcurrentHashMap) uuidFilters.get(iBeacon.getMajor());
                    }

                    if (majorFilters.containsKey("all")) {
                        return majorFilters.get("all");
                    } else {
                        if (majorFilters.containsKey(iBeacon.getMinor())) {
                            return majorFilters.get(iBeacon.getMinor());
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Thresholds are Float values keyed by operator, and every operator present must hold.
     * LESS_THAN and GREATER_THAN bounds are inclusive: with LESS_THAN 25.0, a reading of 25.0
     * passes and 25.5 fails. EQUAL_TO allows a difference of 1e-5. With no rules any temperature
     * passes; with rules, a null temperature throws on unboxing.
     */
    private boolean matchesTemperature(Float temperature) {

        if (getTemperatureFilters() != null && !getTemperatureFilters().isEmpty()) {

            Boolean containsLessThan = getTemperatureFilters().containsKey(FilterOperator.LESS_THAN);
            Boolean containsGreaterThan = getTemperatureFilters().containsKey(FilterOperator.GREATER_THAN);
            Boolean containsEqual = getTemperatureFilters().containsKey(FilterOperator.EQUAL_TO);

            // less than
            if (containsLessThan) {
                Float maxTemp = (Float) getTemperatureFilters().get(FilterOperator.LESS_THAN);

                if (temperature > maxTemp) {
                    return false;
                }
            }

            // greater than
            if (containsGreaterThan) {
                Float minTemp = (Float) getTemperatureFilters().get(FilterOperator.GREATER_THAN);

                if (temperature < minTemp) {
                    return false;
                }
            }

            // equal to
            if (containsEqual) {
                Float optionTemp = (Float) getTemperatureFilters().get(FilterOperator.EQUAL_TO);

                if (Math.abs(temperature - optionTemp) > 1E-5) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compares region getValue numbers with exclusive bounds, unlike temperature: LESS_THAN with a
     * region of value 2 rejects a beacon whose region value is 2. Rule values must be BeaconRegion
     * objects.
     */
    private boolean matchesRegion(BeaconRegion range) {

        if (getRangeFilters() != null && !getRangeFilters().isEmpty()) {

            Boolean containsLessThan = getRangeFilters().containsKey(FilterOperator.LESS_THAN);
            Boolean containsGreaterThan = getRangeFilters().containsKey(FilterOperator.GREATER_THAN);
            Boolean containsEqual = getRangeFilters().containsKey(FilterOperator.EQUAL_TO);

            // less than
            if (containsLessThan) {
                BeaconRegion maxRegion = (BeaconRegion) this.getRangeFilters().get(FilterOperator.LESS_THAN);

                if (range.getValue() >= maxRegion.getValue()) {
                    return false;
                }
            }

            // greater than
            if (containsGreaterThan) {
                BeaconRegion minRegion = (BeaconRegion) this.getRangeFilters().get(FilterOperator.GREATER_THAN);

                if (range.getValue() <= minRegion.getValue()) {
                    return false;
                }
            }

            // exactly
            if (containsEqual) {
                BeaconRegion equalRegion = (BeaconRegion) this.getRangeFilters().get(FilterOperator.EQUAL_TO);

                if (range.getValue() != equalRegion.getValue()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compares the beacon RSSI against Integer thresholds. LESS_THAN is an inclusive upper bound
     * and GREATER_THAN an inclusive lower one, so LESS_THAN -70 rejects -65 and keeps -70 and -80.
     */
    private boolean matchesRange(Integer range) {

        if (this.getRssiFilters() != null && !this.getRssiFilters().isEmpty()) {

            // A missing operator takes the RANGE_IGNORE_RESTRICTION value, which the checks below
            // treat as no limit, so a stored threshold equal to that value is ignored too.
            Integer maxRange = this.getRssiFilters().containsKey(FilterOperator.LESS_THAN) ? (Integer) this.getRssiFilters().get(FilterOperator.LESS_THAN) : FilterOperator.RANGE_IGNORE_RESTRICTION.getValue();
            Integer minRange = this.getRssiFilters().containsKey(FilterOperator.GREATER_THAN) ? (Integer) this.getRssiFilters().get(FilterOperator.GREATER_THAN) : FilterOperator.RANGE_IGNORE_RESTRICTION.getValue();
            Integer exactRange = this.getRssiFilters().containsKey(FilterOperator.EQUAL_TO) ? (Integer) this.getRssiFilters().get(FilterOperator.EQUAL_TO) : FilterOperator.RANGE_IGNORE_RESTRICTION.getValue();

            if (maxRange != FilterOperator.RANGE_IGNORE_RESTRICTION.getValue() && range > maxRange) {
                return false;
            }

            if (minRange != FilterOperator.RANGE_IGNORE_RESTRICTION.getValue() && range < minRange) {
                return false;
            }

            if (exactRange != FilterOperator.RANGE_IGNORE_RESTRICTION.getValue() && range != exactRange) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any one field has a non-empty rule map; matches uses it to reject everything
     * when none does.
     */
    private boolean hasAnyFilter() {
        boolean has = ((this.getBeaconTypeFilters() != null && !this.getBeaconTypeFilters().isEmpty())
                || (this.getRssiFilters() != null && !this.getRssiFilters().isEmpty())
                || (this.getRangeFilters() != null && !this.getRangeFilters().isEmpty())
                || (this.getEddystoneUrlFilters() != null && !this.getEddystoneUrlFilters().isEmpty())
                || (this.getEddystoneUidFilters() != null && !this.getEddystoneUidFilters().isEmpty())
                || (this.getIbeaconUuidFilters() != null && !this.getIbeaconUuidFilters().isEmpty())
                || (this.getTemperatureFilters() != null && !this.getTemperatureFilters().isEmpty())
                || (this.getSidFilters() != null && !this.getSidFilters().isEmpty())
        );

        return has;
    }

    /**
     * Returns the beacon to keep, or null to drop it. Each nested beacon that fails matches gets
     * removeFromNested first. If the outer beacon then fails, it gets removeFromNested too, and
     * the first remaining nested beacon in map iteration order is returned in its place.
     */
    public Beacon applyFilter(Beacon beacon) {

        if (beacon.hasNestedBeacons()) {
            for (Map.Entry<BeaconType, Beacon> nestedEntry : beacon.getNestedBeacons().entrySet()) {
                Beacon nested = nestedEntry.getValue();

                if (!this.matches(nested)) {
                    nested.removeFromNested();
                }
            }

            if (!this.matches(beacon)) {
                beacon.removeFromNested();

                // check remaining nested beacons
                if (beacon.hasNestedBeacons()) {
                    return beacon.getNestedBeacons().entrySet().iterator().next().getValue();
                } else {
                    return null;
                }
            }
        } else {
            // A beacon without nested beacons is kept or dropped on its own match alone.
            if (!this.matches(beacon)) {
                return null;
            }
        }
        return beacon;
    }
}
