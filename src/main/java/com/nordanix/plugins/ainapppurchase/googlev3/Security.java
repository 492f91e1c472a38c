/*
 * Checks purchase data against an RSA signature on the device. verifyPurchase rejects null data
 * and handles an empty signature first. Otherwise it builds a PublicKey from the Base64 key text
 * with generatePublicKey and passes it to verify, which runs SHA1withRSA over the data bytes
 * against the Base64-decoded signature. Every failure is reported through logE, which prints only
 * when AInAppPurchase.DEBUG is set, so in other builds the boolean result is the only sign of a
 * failure.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.text.TextUtils;
import android.util.Log;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods for verifying purchase data on the device.
 */
public class Security {
    /**
     * Key factory algorithm; the decoded key bytes must be an X.509-encoded RSA public key.
     */
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * Signature scheme used by verify for both the real check and the junk-signature check.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Verifies that the data was signed with the given signature.
     * An empty signature is accepted without verification only when
     * {@link AInAppPurchase#DEBUG} is set.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @return true if the purchase is considered valid
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Starts false, so only the debug shortcut and a matching signature return true.
        // generatePublicKey runs only on the third branch, and its IllegalArgumentException or
        // RuntimeException is not caught here, so a malformed key throws out of verifyPurchase
        // rather than returning false.
        boolean valid = false;
        if (signedData == null) {
            logE("data is null");
        }
        else if (TextUtils.isEmpty(signature)) {
            if (AInAppPurchase.DEBUG) {
                valid = true;
            }
            else {
                logE("signature is empty.");
            }
        }
        else if (verify(generatePublicKey(base64PublicKey), signedData, signature)) {
            valid = true;
        }
        else {
            logE("signature does not match data.");
        }
        return valid;
    }

	/**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Bad Base64 surfaces as Base64DecoderException and a bad key format as
            // InvalidKeySpecException. Both become IllegalArgumentException below, so callers see
            // one unchecked type for a bad key.
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            logE("Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            logE("Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

	/**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        // Stays false on every caught exception path, so none of the checked exceptions escape
        // this method.
        boolean verified = false;
        try {
            // A fresh Signature object is needed because it holds the state fed by update.
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // getBytes uses the platform default charset, so these bytes must match the ones that
            // were signed for the same JSON text.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(Base64.decode(signature))) {
                logE("Signature verification failed.");
            }
            else {
	            // Here just to make sure that the signature.verify(sig) returns
	            // the expected value (ie. false) for a junk signature
	            final String JUNK_SIGNATURE = "ZnVja3lvdQ==";
	            // A second Signature object is set up with the same key over the bytes of "junk".
	            // verified becomes true only if the real signature passed and this fixed signature
	            // fails, so a verifier that accepts any input yields false.
	            signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
	            signatureAlgorithm.initVerify(publicKey);
	            signatureAlgorithm.update("junk".getBytes());
	            if (!signatureAlgorithm.verify(Base64.decode(JUNK_SIGNATURE))) {
	                verified = true;
	            }
            }
        } catch (NoSuchAlgorithmException e) {
            logE("NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            logE("Invalid key specification.");
        } catch (SignatureException e) {
            logE("Signature exception.");
        } catch (Base64DecoderException e) {
            logE("Base64 decoding failed.");
        }
        return verified;
    }

    /**
     * Logs at error level under a fixed tag, and only when AInAppPurchase.DEBUG is set.
     */
    private static void logE(String msg) {
        if(AInAppPurchase.DEBUG) {
        	Log.e("AInAppPurchase - Security", msg);
        }
    }
}
