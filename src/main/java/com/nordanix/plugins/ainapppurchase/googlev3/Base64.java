/*
 * Decodes with the platform decoder's default flags.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

/**
 * Base64 decoding of keys and signatures, handed on to the platform's decoder.
 */
public class Base64 {
	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Malformed input becomes the checked Base64DecoderException, which carries only the
			// original message and not the cause.
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
