package com.mimerel.blockchain.mobile.android.uefa.helpers.support;

import java.util.Locale;

/**
 * Reads the 6-byte Eddystone-UID instance id of an activation beacon, big-endian:
 * <pre>
 * byte 0     device type: 0 = STEWARD, 1 = TURNSTILE (other values: no type)
 * bytes 1-2  event id (0..65535)
 * bytes 3-4  event PIN (0..65535)
 * byte 5     device number within the event
 * </pre>
 * For example 01 00 01 67 e1 03 is turnstile 3 of event 1 with PIN 26593.
 */
public final class BeaconParser {

    public enum BeaconDeviceType {
        STEWARD, TURNSTILE
    }

    private BeaconParser() {
    }

    public static ParsedBeacon parse(byte[] instanceId) {
        BeaconDeviceType[] types = BeaconDeviceType.values();
        int type = instanceId[0] & 0xFF;
        return new ParsedBeacon(type < types.length ? types[type] : null,
                ((instanceId[1] & 0xFF) << 8) | (instanceId[2] & 0xFF),
                ((instanceId[3] & 0xFF) << 8) | (instanceId[4] & 0xFF),
                instanceId[5] & 0xFF);
    }

    public static class ParsedBeacon {
        private final BeaconDeviceType beaconDeviceType;
        private final int eventId;
        private final int pinCode;
        private final int deviceNumber;

        ParsedBeacon(BeaconDeviceType beaconDeviceType, int eventId, int pinCode, int deviceNumber) {
            this.beaconDeviceType = beaconDeviceType;
            this.eventId = eventId;
            this.pinCode = pinCode;
            this.deviceNumber = deviceNumber;
        }

        public BeaconDeviceType getBeaconDeviceType() {
            return beaconDeviceType;
        }

        public int getEventId() {
            return eventId;
        }

        public int getPinCode() {
            return pinCode;
        }

        /**
         * The device's name, as the activation records it: its type and number.
         */
        public String getDeviceId() {
            return String.format(Locale.US, "%s-%d", beaconDeviceType, deviceNumber);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%s (event %d)", getDeviceId(), eventId);
        }
    }
}
