/*
 * Holds the result of a registration. It is filled either by Gson from the server's JSON through
 * fromJson(...) or field by field through its setters. Gson writes the fields directly by name and
 * skips the setters, so the JSON keys must match these field names exactly.
 */
package com.mimerel.blockchain.mobile.android.uefa.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;

/**
 * A model for register response. The code is set by RegisterTask (409 on conflict); username, password and names are copied from the submitted form.
 */
public class RegisterResponse {

    /**
     * This stays 0 when the JSON has no code and nothing sets it. A 0 therefore cannot be told
     * apart from a missing code.
     */
    private int code;
    private String username;
    private String password;
    private String firstName;
    private String lastName;
    /**
     * Like code, this int reads 0 when its key is absent.
     */
    private int numberOfTickets;
    private String uuid;
    private String hidRegistrationCode;

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setNumberOfTickets(int numberOfTickets) {
        this.numberOfTickets = numberOfTickets;
    }

    public int getNumberOfTickets() {
        return numberOfTickets;
    }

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
     * Converts JSON representation (response from server) to this object instance; null for null
     * input or malformed JSON.
     */
    public static RegisterResponse fromJson(final String json) {
        RegisterResponse response = null;
        if (null != json) {
            final Gson gson = new Gson();
            try {
                // Gson returns null for an empty string, so an empty body also gives null, and no
                // warning is logged.
                response = gson.fromJson(json, RegisterResponse.class);
            } catch (final JsonSyntaxException e) {
                // A type mismatch, such as text where code expects a number, also throws
                // JsonSyntaxException and ends here, so the caller gets null.
                AppLogger.logWarning(RegisterResponse.class, e, "Can not parse json: " + json);
            }
        }
        return response;
    }

}
