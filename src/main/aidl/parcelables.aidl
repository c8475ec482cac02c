// Parcelable types the SDK interfaces pass (Java classes under src/main/java or the platform)
parcelable android.bluetooth.BluetoothDevice;
parcelable com.bratavio.beeks.sdk.beacon.BeaconType;
parcelable com.bratavio.beeks.sdk.beacon2.Beacon;
parcelable com.bratavio.beeks.sdk.beacon2.ConfigurableBeacon;
parcelable com.bratavio.beeks.sdk.beacon2.EddystoneBeacon;
parcelable com.bratavio.beeks.sdk.beacon2.EddystoneTlmBeacon;
parcelable com.bratavio.beeks.sdk.beacon2.EddystoneUidBeacon;
parcelable com.bratavio.beeks.sdk.beacon2.EddystoneUrlBeacon;
parcelable com.bratavio.beeks.sdk.beacon2.IBeacon;
parcelable com.bratavio.beeks.sdk.beacon2.SBeacon;
parcelable com.bratavio.beeks.sdk.beacon2.SensorBeacon;
parcelable com.bratavio.beeks.sdk.util2.BeaconConfig;
