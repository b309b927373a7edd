/*
 * Produces a fixed-length hex MD5 fingerprint of text.
 */
package kd.taxc.tctrc.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests.
 */
public class MD5 {

    /**
     * The MD5 digest of the text's UTF-8 bytes as 32 lowercase hex digits.
     */
    public static String md5(String text) {
        try {
            // Encoding is fixed to UTF-8 so the digest never depends on the platform charset. Null
            // text throws a NullPointerException here.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // %02x pads bytes below 16 with a zero, so 16 digest bytes always give 32 digits.
                // A negative byte prints as its unsigned form, e.g. -1 as ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is rethrown unchecked rather than
            // declared.
            throw new IllegalStateException(e);
        }
    }
}
