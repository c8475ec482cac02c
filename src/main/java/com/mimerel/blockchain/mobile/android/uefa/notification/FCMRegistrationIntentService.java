/*
 * Runs on the IntentService worker thread, fetches the current Firebase Instance ID token, stores
 * it in SessionPreferences, and reports the outcome as a "RegistrationSuccess" or
 * "RegistrationError" local broadcast.
 */
package com.mimerel.blockchain.mobile.android.uefa.notification;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;

/**
 * Registers the Firebase Cloud Messaging push token
 */
public class FCMRegistrationIntentService extends IntentService {

    /**
     * The last fetched token; it is passed to setPushToken with no null check.
     */
    String token;

    public FCMRegistrationIntentService() {
        // IntentService requires a worker thread name; an empty string is given.
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The incoming intent's contents are not used; every start repeats the full registration.
        registerToken();
    }

    /**
     * Registers token in background
     */
    private void registerToken() {
        Intent registrationComplete;
        // Any exception here, including in storing the value, leads to "RegistrationError".
        // "RegistrationSuccess" is only built after setPushToken returns.
        try {
            token = FirebaseInstanceId.getInstance().getToken();
            AppLogger.logVerbose(getClass(), "token:" + token);
            SessionPreferences sessionPreferences = new SessionPreferences(getApplicationContext());
            sessionPreferences.setPushToken(token);
            registrationComplete = new Intent("RegistrationSuccess");
        } catch (Exception exception) {
            AppLogger.logError(getClass(), exception, "Registration error");
            registrationComplete = new Intent("RegistrationError");
        }
        // Exactly one of the two broadcasts is sent per run, to receivers registered with
        // LocalBroadcastManager for those action names.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
