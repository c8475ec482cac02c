/*
 * Pairs a DataField tag with an untyped payload; the shown code only sets these two values.
 */
package com.bratavio.beeks.sdk.beacon2;

public class BeaconPair {

    public enum DataField {
        BEACON_TYPE(0), RSSI(1), EDDYSTONE_URL(2), SID(3), IBEACON_UUID(4),
        EDDYSTONE_UID (7), TEMPERATURE(8), RANGE(9), NOTIFY(10);

        /**
         * Each constant carries an explicit code, so reordering the constants does not change
         * their codes.
         */
        private int code;

        private DataField(int c) {
            code = c;
        }

    }

    private DataField dataField;
    private Object payload;

    public BeaconPair(DataField dataField, Object payload) {

        setDataField(dataField);
        setPayload(payload);
    }


    public void setDataField(DataField dataField) {

        this.dataField = dataField;
    }


    public void setPayload(Object payload) {

        this.payload = payload;
    }

}
