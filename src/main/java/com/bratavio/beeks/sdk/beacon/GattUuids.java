/*
 * Holds fixed GATT UUIDs: six lettered base constants, aliases naming the service and
 * characteristic role of each, and one descriptor UUID.
 */
package com.bratavio.beeks.sdk.beacon;

import java.util.UUID;

public class GattUuids
{

    public static final UUID serviceUuidA = UUID.fromString("cd54cc79-ce6c-4cf4-9747-447e0fbe6295");
    public static final UUID serviceUuidB = UUID.fromString("8da71352-6804-4fc0-b8dd-34a5389ed0d0");
    public static final UUID serviceUuidC = UUID.fromString("673e2b62-5b2c-4bb0-876d-87bcaa06d66f");
    public static final UUID serviceUuidD = UUID.fromString("8ebe9041-413b-4641-8efa-d922470dd636");
    public static final UUID serviceUuidE = UUID.fromString("b7f29069-a960-421e-909a-11a6040bf14c");
    public static final UUID serviceUuidF = UUID.fromString("56e715fe-b615-45bb-ba42-ea98b6bf4484");

    // The connectors require service A with characteristics B, C and D, and service E with F
    public static final UUID serviceUuid = serviceUuidA;
    /**
     * The characteristic aliases point at the same UUID objects as serviceUuidB and serviceUuidC,
     * despite those names.
     */
    public static final UUID characteristicUuid = serviceUuidB;
    public static final UUID altCharacteristicUuid = serviceUuidC;
    public static final UUID notificationServiceUuid = serviceUuidE;
    public static final UUID notificationCharacteristicUuid = serviceUuidF;

    /**
     * This is the standard Bluetooth Client Characteristic Configuration descriptor, written to
     * turn notifications on or off.
     */
    public static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
