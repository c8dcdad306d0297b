package com.talnolio.ls.util;

import org.apache.commons.codec.binary.Base64;

/**
 * Byte conversion helpers.
 */
public class ByteUtil {

    /**
     * Decodes Base64 (standard or URL-safe alphabet; characters outside it are skipped).
     *
     * @return the bytes, or null for null input
     */
    public static byte[] base64ToBytes(String base64) {
        return base64 == null ? null : Base64.decodeBase64(base64);
    }
}
