package cn.norrovia.idcheck.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class HexUtils {

    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
            'f'};

    /**
     * Returns a {@code String} containing the lower-case hex representation of {@code bytes}.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }
        return toHexRange(bytes, 0, bytes.length);
    }

    /**
     * Returns a {@code String} containing the lower-case hex representation of {@code bytes[offset]} through {@code
     * bytes[offset + len - 1]}.
     */
    public static String toHexRange(byte[] bytes, int offset, int len) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }
        if (offset < 0 || offset + len > bytes.length) {
            throw new IndexOutOfBoundsException();
        }
        int resultLength = len * 2;
        char[] result = new char[resultLength];
        int resultIndex = 0;
        for (int i = 0; i < len; i++) {
            int b = bytes[i + offset] & 0xff;
            result[resultIndex++] = HEX_DIGITS[b >> 4];
            result[resultIndex++] = HEX_DIGITS[b & 0xf];
        }
        return new String(result, 0, resultLength);
    }

    /**
     * XORs the UTF-8 bytes of {@code content} with a single-byte key derived from their length.
     */
    public static byte[] xorEncode(String content) {
        byte[] bytes = content.getBytes(Charset.forName("utf-8"));
        byte bEncode = (byte) (bytes.length % 127);
        if (bEncode == 0) {
            bEncode = 127;
        }
        byte[] encoded = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            encoded[i] = (byte) (bytes[i] ^ bEncode);
        }
        return encoded;
    }


    public static String md5Hex(String str) {
        try {
            if (str == null || str.length() == 0) {
                return null;
            }
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes("UTF-8"));
            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }
}
