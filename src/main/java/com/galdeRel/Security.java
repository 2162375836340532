/*
 * Checks a purchase signature: it decodes a Base64 X.509 key, decodes the Base64 signature and
 * verifies it over the signed data's bytes with SHA1withRSA. Empty inputs, an undecodable
 * signature and key or signature errors give false. A bad key spec raises IOException, and a
 * missing algorithm raises RuntimeException.
 */
package com.galdeRel;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Abstract with only static members, so it is never instantiated.
 */
abstract class Security {
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // Checked before any decoding, so null or empty input returns false without building a
        // key.
        if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }

        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding; anything else
            // raises InvalidKeySpecException, which is rethrown as IOException below.
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            throw new IOException(msg);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        }
        return false;
    }
}
