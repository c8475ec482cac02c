/*
 * Stores the app's session data and user settings in the private preferences file "ks", one entry
 * per value. Username, password, identifier, the HID registration code and the refresh token are
 * passed through an AesStringCipher and stored as Base64 ciphertext, and those that have getters
 * decrypt on read. All other values are stored and read as given. Each setter opens its own editor
 * and applies it alone, while saveCredentials and clearSession change several entries in one
 * apply.
 */
package com.mimerel.blockchain.mobile.android.uefa.helpers.security;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionPreferences {
    private final SharedPreferences prefs;
    private final AesStringCipher cipher;

    public SessionPreferences(final Context context) {
        prefs = context.getSharedPreferences(
                "ks", Context.MODE_PRIVATE);
        // Creating the cipher creates or loads its key in its own preferences file, apart from
        // "ks", and on API 18 and later that can involve the Android keystore.
        cipher = new AesStringCipher(context);
    }

    /**
     * All four values are written in one editor with a single apply, so they land together. The
     * first three may not be null, because encrypt calls getBytes on each one; the user id is stored
     * as given, as setUserId stores it.
     */
    public void saveCredentials(final String username, final String password,
                                final String identifier, String userId) {
        final SharedPreferences.Editor editor = prefs.edit();
        // Each encrypt call reloads the cipher key from preferences, so the three values are
        // encrypted with whatever key is stored at that moment.
        editor.putString("u", cipher.encrypt(username));
        editor.putString("p", cipher.encrypt(password));
        editor.putString("i", cipher.encrypt(identifier));
        editor.putString("ui", userId);
        editor.apply();
    }

    public String getUsername() {
        // The stored value must have come from encrypt, as written by setUsername or
        // saveCredentials; a missing entry yields null.
        return cipher.decrypt(prefs.getString("u", null));
    }

    public void setUsername(final String username) {
        SharedPreferences.Editor editor = prefs.edit();
        // encrypt is called on the argument, so a null username throws rather than clearing the
        // entry.
        editor.putString("u", cipher.encrypt(username));
        editor.apply();
    }

    public String getIdentifier() {
        return cipher.decrypt(prefs.getString("i", null));
    }

    public void setIdentifier(final String identifier) {
        SharedPreferences.Editor editor = prefs.edit();
        // As with setUsername, a null identifier throws inside encrypt.
        editor.putString("i", cipher.encrypt(identifier));
        editor.apply();
    }

    public void setHidRegistrationCode(String hidRegistrationCode) {
        SharedPreferences.Editor editor = prefs.edit();
        // Written encrypted, but this class has no getter that decrypts it.
        editor.putString("hid", cipher.encrypt(hidRegistrationCode));
        editor.apply();
    }

    public String getUserId() {
        // Stored in clear, unlike the username, and removed by clearSession.
        return prefs.getString("ui", null);
    }

    public void setUserId(String userId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ui", userId);
        editor.apply();
    }

    public String getTransferIndex() {
        return prefs.getString("c", null);
    }

    public void setTransferIndex(String transferIndex) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("c", transferIndex);
        editor.apply();
    }

    public String getFirstName() {
        return prefs.getString("f", null);
    }

    public void setFirstName(String firstName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("f", firstName);
        editor.apply();
    }

    public String getLastName() {
        return prefs.getString("l", null);
    }

    public void setLastName(String lastName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("l", lastName);
        editor.apply();
    }

    public String getPushToken() {
        return prefs.getString("sns", null);
    }

    public void setPushToken(String pushToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sns", pushToken);
        editor.apply();
    }

    public String getAccessToken() {
        // The access token is stored in clear while the refresh token goes through the cipher;
        // clearSession removes both.
        return prefs.getString("at", null);
    }

    public void setAccessToken(String accessToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("at", accessToken);
        editor.apply();
    }

    public String getRefreshToken() {
        return cipher.decrypt(prefs.getString("rt", null));
    }

    public void setRefreshToken(String refreshToken) {
        SharedPreferences.Editor editor = prefs.edit();
        // A null refresh token throws inside encrypt, so clearSession is the way in this class to
        // remove the stored token.
        editor.putString("rt", cipher.encrypt(refreshToken));
        editor.apply();
    }

    public String getIdToken() {
        return prefs.getString("it", null);
    }

    public void setIdToken(String idToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("it", idToken);
        editor.apply();
    }

    public void setUnlockTime(String unlockTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ut", unlockTime);
        editor.apply();
    }

    public void setGpsRadius(String gpsRadius) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("rd", gpsRadius);
        editor.apply();
    }

    public void setLatitude(String latitude) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lat", latitude);
        editor.apply();
    }

    public void setLongitude(String longitude) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("long", longitude);
        editor.apply();
    }

    public void setPhoneInList(boolean phoneInList) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("sb", phoneInList);
        editor.apply();
    }

    public String getTicketListCache() {
        return prefs.getString("ct", null);
    }

    public void setTicketListCache(String ticketListCache) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ct", ticketListCache);
        editor.apply();
    }

    public String getPhoneList() {
        // No setter in this class writes "sbp", so the result is null unless the entry was written
        // elsewhere.
        return prefs.getString("sbp", null);
    }

    public void setFirstLogin(boolean firstLogin) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("fl", firstLogin);
        editor.apply();
    }

    public boolean isWaitingFlag() {
        // Reads false until setWaitingFlag has stored a value.
        return prefs.getBoolean("wf", false);
    }

    public void setWaitingFlag(boolean waitingFlag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("wf", waitingFlag);
        editor.apply();
    }

    public String getNotificationTime() {
        return prefs.getString("nt", null);
    }

    public void setNotificationTime(String notificationTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nt", notificationTime);
        editor.apply();
    }

    public void setTeam1(String team1) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("t1", team1);
        editor.apply();
    }

    public void setTeam2(String team2) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("t2", team2);
        editor.apply();
    }

    public int getPendingTransferPeriod() {
        // Returns 0 when the period has never been set.
        return prefs.getInt("pp", 0);
    }

    public void setPendingTransferPeriod(int pendingTransferPeriod) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pp", pendingTransferPeriod);
        editor.apply();
    }

    public int getNotifications() {
        // Reads 0 until setNotifications has stored a value.
        return prefs.getInt("not", 0);
    }

    public void setNotifications(int notifications) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("not", notifications);
        editor.apply();
    }

    public boolean isRemembered() {
        // Reads false until setRemembered has stored a value.
        return prefs.getBoolean("rb", false);
    }

    public void setRemembered(boolean remember) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rb", remember);
        editor.apply();
    }

    public String getKey() {
        // Stored without the cipher, unlike the encrypted entries above.
        return prefs.getString("ke", null);
    }

    public void setKey(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ke", key);
        editor.apply();
    }


    /**
     * The unlock time in epoch milliseconds, as stored by setUnlockTime.
     */
    public String getUnlockTime() {
        return prefs.getString("ut", null);
    }

    /**
     * First and last name for greeting the user, or null before any name is stored.
     */
    public String getUserName() {
        // Built from the plain first and last name entries, not from the encrypted "u" value that
        // getUsername returns.
        String firstName = getFirstName();
        String lastName = getLastName();
        if (firstName == null && lastName == null) {
            return null;
        }
        // A missing part becomes an empty string and the trim drops the extra space: first "Ana"
        // with no last name gives "Ana " and then "Ana", while two empty stored strings give ""
        // rather than null.
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public String getEnvironment() {
        return prefs.getString("env", null);
    }

    public void setEnvironment(String environment) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("env", environment);
        editor.apply();
    }

    public void setTokenExpired(boolean tokenExpired) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("te", tokenExpired);
        editor.apply();
    }

    public void setLoggedOut(boolean loggedOut) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("lo", loggedOut);
        editor.apply();
    }

    /**
     * Putting null through putString removes each entry, so these getters fall back to null.
     * Username, password, identifier, names, flags and the cipher key are left in place.
     */
    public void clearSession() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ui", null);
        editor.putString("it", null);
        editor.putString("rt", null);
        editor.putString("at", null);
        editor.putString("ct", null);
        editor.putString("ci", null);
        editor.apply();
    }
}
