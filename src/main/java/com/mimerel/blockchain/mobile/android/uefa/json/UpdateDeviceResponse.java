package com.mimerel.blockchain.mobile.android.uefa.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;

/**
 * A model for update device status.
 */
public class UpdateDeviceResponse {

    /**
     * Gson fills these by field name, so the JSON keys must be "uuid" and "hidRegistrationCode".
     */
    private String uuid;
    private String hidRegistrationCode;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setHidRegistrationCode(String hidRegistrationCode) {
        this.hidRegistrationCode = hidRegistrationCode;
    }

    public String getHidRegistrationCode() {
        return hidRegistrationCode;
    }

    /**
     * Converts this object instance to JSON format.
     *
     * @return json representation of this object instance.
     */
    public String toJson() {
        // By default Gson omits null fields, so an unset field is absent from the output rather
        // than written as null.
        final Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Converts JSON representation (response from server) to this object instance.
     *
     * @param json server response containing JSON decoded this object instance.
     * @return decoded representation of this object.
     */
    public static UpdateDeviceResponse fromJson(final String json) {
        // Null for null input or malformed JSON; only the malformed case logs.
        UpdateDeviceResponse updateDeviceResponse = null;
        if (null != json) {
            final Gson gson = new Gson();
            try {
                updateDeviceResponse = gson.fromJson(json, UpdateDeviceResponse.class);
            } catch (final JsonSyntaxException e) {
                AppLogger.logWarning(UpdateDeviceResponse.class, e, "Can not parse json: " + json);
            }
        }
        return updateDeviceResponse;
    }
}
