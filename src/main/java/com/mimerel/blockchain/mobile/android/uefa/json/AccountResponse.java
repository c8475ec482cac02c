package com.mimerel.blockchain.mobile.android.uefa.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;

/**
 * A model for the account found under a phone number
 */
public class AccountResponse {

    private String id;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Converts JSON representation (response from server) to this object instance; null for null
     * input or malformed JSON.
     */
    public static AccountResponse fromJson(final String json) {
        AccountResponse response = null;
        if (null != json) {
            final Gson gson = new Gson();
            try {
                response = gson.fromJson(json, AccountResponse.class);
            } catch (final JsonSyntaxException e) {
                AppLogger.logWarning(AccountResponse.class, e, "Can not parse json: " + json);
            }
        }
        return response;
    }

}
