package com.mimerel.blockchain.mobile.android.uefa.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;

/**
 * A model for token
 */
public class TokenResponse {

    /**
     * The underscore names are the JSON keys Gson reads, e.g. "access_token". The camel-case
     * accessors do not affect the mapping, so these field names must stay as they are.
     */
    private String access_token;
    private String id_token;
    private String refresh_token;

    public void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    public String getAccessToken() {
        return access_token;
    }

    public void setIdToken(String id_token) {
        this.id_token = id_token;
    }

    public String getIdToken() {
        return id_token;
    }

    public void setRefreshToken(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getRefreshToken() {
        return refresh_token;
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
    public static TokenResponse fromJson(final String json) {
        // Null for null input. Malformed JSON is logged and also returns null, so a caller cannot
        // tell the two apart.
        TokenResponse tokenResponse = null;
        if (null != json) {
            final Gson gson = new Gson();
            try {
                tokenResponse = gson.fromJson(json, TokenResponse.class);
            } catch (final JsonSyntaxException e) {
                AppLogger.logWarning(TokenResponse.class, e, "Can not parse json: " + json);
            }
        }
        return tokenResponse;
    }

}
