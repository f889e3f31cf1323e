/*
 * Manages one RSA key pair in the Android key store under a fixed alias. It creates the pair and
 * returns its public key, checks that the pair exists, signs text with the private key, and
 * verifies signatures with SHA512withRSA. Keys and signatures pass in and out as Base64 strings.
 * Signing and verifying both need the private key entry; without it they return null or false.
 */
package com.renbevia.stampit.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public class SignatureManager {

    /**
     * Every method uses this alias, so the class works with a single key store entry.
     */
    private static String keyAlias = "mystamp";


    /**
     * Needs API 18 for KeyPairGeneratorSpec. The certificate runs from now until one year later,
     * with a fixed serial number and the subject CN plus the alias. The return value is the
     * X.509-encoded public key in Base64 DEFAULT form, which includes line breaks.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public String createKeyPair(Context context) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        Calendar start = new GregorianCalendar();
        Calendar end   = new GregorianCalendar();
        end.add(Calendar.YEAR, 1);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setSubject(new X500Principal("CN=" +keyAlias))
                .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);

        KeyPair keyPair = generator.generateKeyPair();

        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT);
    }


    /**
     * Reverses createKeyPair's encoding, from Base64 to X.509 bytes to an RSA public key. Any
     * failure, including a null argument, is printed and yields null.
     */
    public PublicKey decodePublicKey(String publicKey) {
        PublicKey decodedKey = null;

        try {
            byte[] data = Base64.decode(publicKey.getBytes(), Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            decodedKey = factory.generatePublic(spec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decodedKey;
    }


    // True when the key store holds a private key entry under the alias
    public static boolean hasKeyPair() {
        KeyStore keyStore = null;
        boolean result = false;
        boolean loaded = true;
        KeyStore.Entry entry = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            return false;
        }

        // A failed load is recorded but the lookup is still tried; getEntry on an uninitialized
        // store throws KeyStoreException, which also ends in false.
        try {
            keyStore.load(null);
        } catch (IOException | NoSuchAlgorithmException | CertificateException e){
            loaded = false;
        }

        try {
            entry = keyStore.getEntry(keyAlias, null);
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
            loaded = false;
        }

        if (entry == null)  loaded = false;
        if (loaded && !(entry instanceof KeyStore.PrivateKeyEntry)) {
            result = false;
        } else {
            result = loaded;
        }

        return result;
    }


    /**
     * Signs the text's default-charset bytes with the stored private key and returns the signature
     * in Base64, or null when the alias has no private key entry. Key store and signing failures
     * propagate as exceptions.
     */
    public String sign(String text, String hash) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableEntryException, CertificateException {
        byte[] textBytes = text.getBytes();
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);

        KeyStore.Entry entry = ks.getEntry(keyAlias, null);
        if (entry == null)  return null;
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            return null;
        }


        Signature s = Signature.getInstance("SHA512withRSA");
        s.initSign(((KeyStore.PrivateKeyEntry)entry).getPrivateKey());

        s.update(textBytes);
        byte[] signBytes = s.sign();

        return Base64.encodeToString(signBytes, Base64.DEFAULT);
    }


    // Verifies against the given public key, or against the local certificate when none is given
    public boolean verify(String text, String sign, String publicKey) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableEntryException, CertificateException {
        // publicKey must not be null, since equals is called on it. The text bytes use the default
        // charset, as sign does.
        byte[] textBytes = text.getBytes();

        PublicKey storedPublicKey = null;

        if (!publicKey.equals("")) {
            storedPublicKey = decodePublicKey(publicKey);
        }

        // A missing or malformed Base64 signature gives false instead of an exception.
        if (sign == null) {
            return false;
        } else {
            byte[]signatureBytes;
            try {
                signatureBytes = Base64.decode(sign, Base64.DEFAULT);
            }catch (IllegalArgumentException iae) {
                return false;
            }

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            KeyStore.Entry entry = ks.getEntry(keyAlias, null);

            // The local private key entry is required even when a public key was passed, so a
            // device without its own key pair returns false for every signature.
            if (entry == null)  return false;
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                return false;
            }

            Signature s = Signature.getInstance("SHA512withRSA");

            // An empty publicKey verifies against the local entry's certificate, which matches
            // signatures made by this device's private key.
            if (publicKey.equals("")) {
                s.initVerify(((KeyStore.PrivateKeyEntry)entry).getCertificate());
            } else {
                s.initVerify(storedPublicKey);
            }

            s.update(textBytes);

            return s.verify(signatureBytes);
        }
    }

}
