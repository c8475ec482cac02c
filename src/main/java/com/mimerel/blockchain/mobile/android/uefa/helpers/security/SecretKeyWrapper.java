/*
 * Wraps and unwraps AES keys with an RSA key pair kept in the Android keystore under a
 * caller-given alias. The constructor opens the keystore, creates the pair only on first use of
 * the alias, and pairs the public key from the entry's certificate with its private key. wrap
 * encrypts a key with the public half and unwrap recovers it with the private half. Both use one
 * shared RSA/ECB/PKCS1Padding cipher that is re-initialised on each call, so two calls running at
 * once on one instance would share its state.
 */
package com.mimerel.blockchain.mobile.android.uefa.helpers.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public class SecretKeyWrapper {
    private final KeyPair keyPair;

    private final Cipher cipher;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public SecretKeyWrapper(final Context context, final String alias)
            throws GeneralSecurityException, IOException {
        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore is opened with a null load parameter; it takes no file or password.
        keyStore.load(null);

        // Because the pair is only created when the alias is absent, later instances with the same
        // alias reuse it and can unwrap keys wrapped on earlier runs.
        if (!keyStore.containsAlias(alias)) {
            createKeyPair(context, alias);
        }
        // The cast expects the alias to hold a private key entry, which is the kind createKeyPair
        // generates.
        final KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore
                .getEntry(alias, null);
        final Certificate certificate = entry.getCertificate();
        final PublicKey publicKey = certificate.getPublicKey();

        final PrivateKey privateKey = entry.getPrivateKey();
        keyPair = new KeyPair(publicKey, privateKey);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void createKeyPair(final Context context, final String alias)
            throws GeneralSecurityException {
        final Calendar start = new GregorianCalendar();
        final Calendar end = new GregorianCalendar();
        // The self-signed certificate runs from now for 100 years, with a fixed serial number of 1
        // and the subject CN=<alias>.
        end.add(Calendar.YEAR, 100);
        final KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(
                context).setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.ONE).setStartDate(start.getTime())
                .setEndDate(end.getTime());

        final AlgorithmParameterSpec parameterSpec = builder.build();

        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA",
                "AndroidKeyStore");
        generator.initialize(parameterSpec);

        // The returned pair is not kept; generating through the AndroidKeyStore provider stores it
        // under the alias, where the constructor reads it back.
        generator.generateKeyPair();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public byte[] wrap(final SecretKey key) throws GeneralSecurityException {
        cipher.init(Cipher.WRAP_MODE, keyPair.getPublic());
        return cipher.wrap(key);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public SecretKey unwrap(final byte[] wrappedKey)
            throws GeneralSecurityException {
        cipher.init(Cipher.UNWRAP_MODE, keyPair.getPrivate());
        // The recovered bytes are rebuilt as an AES secret key.
        return (SecretKey) cipher
                .unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
    }
}
