package com.bratavio.beeks.sdk.beacon;

/**
 * Operators of the scan filter rules. RANGE_IGNORE_RESTRICTION's value marks an unset RSSI bound.
 */
public enum FilterOperator {
    INCLUSIVE(0),
    EXCLUSIVE(1),
    LESS_THAN(2),
    GREATER_THAN(3),
    EQUAL_TO(4),
    RANGE_IGNORE_RESTRICTION(Integer.MAX_VALUE);

    private int value;

    FilterOperator(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
