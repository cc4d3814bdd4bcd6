/*
 * Hashes a string with MD5 and returns the digest as 32 lowercase hex characters, two per byte.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名工具
 */
public abstract class SignUtil {

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of text.
     */
    public static String sign(String text) {
        byte[] digest;
        try {
            // text must not be null, because getBytes is called on it directly.
            digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // The %x conversion treats a negative byte as unsigned, so -1 becomes ff; %02 pads a
            // small byte, such as 5, to 05.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
