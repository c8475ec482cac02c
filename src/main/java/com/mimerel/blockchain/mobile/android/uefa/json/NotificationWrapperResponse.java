package com.mimerel.blockchain.mobile.android.uefa.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;

/**
 * Wraps the notification payload under the "aps" key. The field name must match that key for Gson
 * to fill it.
 */
public class NotificationWrapperResponse {

    private NotificationResponse aps;

    public void setAps(NotificationResponse aps) {
        this.aps = aps;
    }

    public NotificationResponse getAps() {
        return aps;
    }

    /**
     * Converts this object instance to JSON format.
     *
     * @return json representation of this object instance.
     */
    public String toJson() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Converts JSON representation (response from server) to this object instance.
     *
     * @param json server response containing JSON decoded this object instance.
     * @return decoded representation of this object.
     */
    public static NotificationWrapperResponse fromJson(final String json) {
        // Null for null input or malformed JSON. The malformed case is logged with the raw text.
        NotificationWrapperResponse notificationWrapperResponse = null;
        if (null != json) {
            final Gson gson = new Gson();
            try {
                notificationWrapperResponse = gson.fromJson(json, NotificationWrapperResponse.class);
            } catch (final JsonSyntaxException e) {
                AppLogger.logWarning(NotificationWrapperResponse.class, e, "Can not parse json: " + json);
            }
        }
        return notificationWrapperResponse;
    }

}
