/*
 * Checks that SessionPreferences writes values to the "ks" preferences file in encrypted form and
 * that a later instance decrypts them with the key kept in "ska". A value written under one key
 * reads as null once "ska" holds another key. clearSession removes the tokens, user id and ticket
 * cache but keeps the username and the first and last names.
 */
package com.mimerel.blockchain.mobile.android.uefa.helpers.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric has no AndroidKeyStore provider, so SecretKeyWrapper fails and AesStringCipher keeps
 * its AES key unwrapped in the "ska" file, as on a device without a key store.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The raw "ks" file is read directly to compare stored entries ("u", "rt", "p") against the
     * plaintext.
     */
    private final SharedPreferences file = context.getSharedPreferences("ks", Context.MODE_PRIVATE);

    @Test
    public void encryptedValuesComeBackThroughTheCipher() {
        // The first instance writes the credentials and is dropped. A second instance then sets
        // the refresh token, so both writes go through the key persisted in "ska".
        new SessionPreferences(context).saveCredentials("+41791234567", "secret", "wallet-1", "token");
        SessionPreferences session = new SessionPreferences(context);
        session.setRefreshToken("refresh-1");

        assertFalse("+41791234567".equals(file.getString("u", null)));
        assertFalse("refresh-1".equals(file.getString("rt", null)));
        // A new instance reads the same key back from the "ska" file.
        SessionPreferences later = new SessionPreferences(context);
        assertEquals("+41791234567", later.getUsername());
        assertEquals("wallet-1", later.getIdentifier());
        assertEquals("refresh-1", later.getRefreshToken());
        assertEquals("token", later.getUserId());
        // The password is checked by decrypting the raw "p" entry with a separate AesStringCipher,
        // which loads the same key from "ska".
        assertEquals("secret", new AesStringCipher(context).decrypt(file.getString("p", null)));
    }

    @Test
    public void aValueTheStoredKeyCannotDecryptReadsAsMissing() {
        SharedPreferences key = context.getSharedPreferences("ska", Context.MODE_PRIVATE);
        // commit writes synchronously, so the SessionPreferences built next encrypts with this
        // key.
        key.edit().putString("ska", "AAAAAAAAAAAAAAAAAAAAAA==").commit();
        new SessionPreferences(context).setRefreshToken("refresh-1");
        // Replacing the key after the write leaves the stored token undecryptable. The getter then
        // yields null rather than throwing.
        key.edit().putString("ska", "AQEBAQEBAQEBAQEBAQEBAQ==").commit();
        assertNull(new SessionPreferences(context).getRefreshToken());
    }

    @Test
    public void clearSessionDropsTokensUserIdAndTicketCacheOnly() {
        SessionPreferences session = new SessionPreferences(context);
        session.setUsername("+41791234567");
        session.setFirstName("Ada");
        session.setLastName("King");
        session.setUserId("u1");
        session.setAccessToken("at");
        session.setRefreshToken("rt");
        session.setIdToken("it");
        session.setTicketListCache("cache");

        session.clearSession();

        assertNull(session.getUserId());
        assertNull(session.getAccessToken());
        assertNull(session.getRefreshToken());
        assertNull(session.getIdToken());
        assertNull(session.getTicketListCache());
        assertEquals("+41791234567", session.getUsername());
        // getUserName joins the first and last names set above with a single space.
        assertEquals("Ada King", session.getUserName());
    }
}
