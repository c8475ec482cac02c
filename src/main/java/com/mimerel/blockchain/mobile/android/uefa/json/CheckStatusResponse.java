package com.mimerel.blockchain.mobile.android.uefa.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;

/**
 * A model for check status response
 */
public class CheckStatusResponse {

    /**
     * Gson maps these field names, not the getters, to JSON keys. Renaming a field changes the key
     * it expects, and keys absent from the response leave the field null.
     */
    private String status;
    private String firstname;
    private String lastname;
    private String userid;
    /**
     * Nested objects are decoded into their own model classes by the same field-name rule.
     */
    private TestDataResponse testdata;
    private EventResponse event;

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setFirstName(String firstname) {
        this.firstname = firstname;
    }

    public String getFirstName() {
        return firstname;
    }

    public void setLastName(String lastname) {
        this.lastname = lastname;
    }

    public String getLastName() {
        return lastname;
    }

    public void setUserId(String userid) {
        this.userid = userid;
    }

    public String getUserId() {
        return userid;
    }

    public void setTestdata(TestDataResponse testdata) {
        this.testdata = testdata;
    }

    public TestDataResponse getTestdata() {
        return testdata;
    }

    public void setEvent(EventResponse event) {
        this.event = event;
    }

    public EventResponse getEvent() {
        return event;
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
    public static CheckStatusResponse fromJson(final String json) {
        // Returns null both for null input and for text Gson rejects as malformed. Callers must
        // treat null as no usable response.
        CheckStatusResponse checkStatusResponse = null;
        if (null != json) {
            final Gson gson = new Gson();
            try {
                checkStatusResponse = gson.fromJson(json, CheckStatusResponse.class);
            } catch (final JsonSyntaxException e) {
                AppLogger.logWarning(CheckStatusResponse.class, e, "Can not parse json: " + json);
            }
        }
        return checkStatusResponse;
    }

}
