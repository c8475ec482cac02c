package com.bratavio.beeks.sdk.beacon;

public enum BeaconEvent
{
    /**
     * Received input is not valid S!Beacon device.
     */
	NOT_VALID_SNF_BEACON,
    INVALID_INPUT,
    /**
     * Bluetooth adapter isn't enabled or had just been turned off.
     */
    BLUETOOTH_DEVICE_IS_TURNED_OFF,
    CONNECTION_NOT_READY,
    /**
     * Trying to make connection to the sensor that is already connected.
     */
    CONNECTION_ALREADY_EXISTS,
    INVALID_BLUETOOTH_DEVICE,
    NOTIFICATION,
    /**
     * Connection to the sensor is successfully created.
     */
    GATT_CONNECTION_CREATED,
    /**
     * Connection to the sensor is timed out.
     */
    CONNECTION_TIMEOUT,
    /**
     * Connection to the GATT server is lost.
     */
    GATT_CONNECTION_LOST,
    GATT_CONNECTION_LOST_ERROR,
    /**
     * Starting discovering services on GATT server.
     */
    STARTED_DISCOVERING_SERVICES,
    /**
     * Successfully discovered all services and characteristic on server.
     */
    SERVICES_DISCOVERED,
    /**
     * Connection to the GATT server is ended.
     */
    DISCONNECTED_FROM_GATT_SERVER,
    ALERT,
    ALERT_TIMEOUT,
    CHQ_SETTINGS,
    NAME,
    CON_POWER,
    BATTERY,
    TEMPERATURE,
    POWER_OFF_TIMER,
    TEMPERATURE_LOG,
    DATA_LOG,
    STARTED_DATA_LOG,
    ALERT_LL,
    PAIRING_RSSI,
    CON_SETTINGS,
    LATENCY_OVERRIDE,
    LATENCY_RSSI_CTRL,
    LATENCY_OFF,
    CON_WATCHER,
    SYSTEM_TIME,
    MELODY,
    ADV_SETTINGS,
    ADV_DEFAULT_SETTINGS,
    USER_ADV_KEY,
    DEVICE_ID,
    ADV_RSSI_SETTINGS,
    ADV_VERSION,
    /**
     * Characteristic is subscribed to notification.
     */
    NOTIFICATION_ENABLED,
    /**
     * Characteristic is unsubscribed from notification.
     */
    NOTIFICATION_DISABLED,
    CONNECTION_IS_READY,
    AUTHENTICATION_FAILED,
    BONDED,
    BONDING,
    ACCEL_CONFIG,
    BATTERY_TYPE,
    USER_ADV_COUNTERS,
    USER_ADV_SCAN_TIME,
    USER_ADV_ADDR_LIST,
    BEACON_ADV,
    ENCRYPTION_SETUP,
    REQUIRE_ENC,
    ENCRYPTION_KEY,
    BEACON_ADV_UUID,
    BEACON_ADV_MAJOR_MINOR,
    BEACON_ADV_EDDYSTONE_UID,
    BEACON_ADV_EDDYSTONE_URL,
    BEACON_ADV_EDDYSTONE_TLM,
    BEACON_ADV_RSP,
    BEACON_ADV_TX_INTERVAL,
    PASSWORD_CHANGE,
    MOTION_CONFIGURATION,
    FIRMWARE_UPDATE,
    FIRMWARE_UPDATE_PROGRESS,
    FIRMWARE_UPDATE_DONE,
    FIRMWARE_UPDATE_FAILS,
    STATUS,
	READ_DATA_LOG,
	ENABLE_DATA_LOG
}
