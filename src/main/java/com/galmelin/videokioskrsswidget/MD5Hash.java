/*
 * Computes the MD5 digest of a string's bytes and returns it as lowercase hex, two characters per
 * byte, or null when MD5 is unavailable.
 */
package com.galmelin.videokioskrsswidget;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hash
{
    public static String md5(String s)
    {
        String result = null;

        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text hashes in that
            // encoding.
            m.update(s.getBytes());
            byte[] d = m.digest();
            result = byteArrayToHexString(d);

        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }

        return result;
    }

    private static String byteArrayToHexString(byte[] b)
    {
        StringBuffer sb = new StringBuffer();
        int v;

        for (int i = 0; i < b.length; i++) {
            v = b[i] & 0xFF;
            // Pads values below 16 so each byte gives exactly two digits, e.g. 0x0A becomes "0a".
            if (v < 16)
                sb.append("0");

            sb.append(Integer.toHexString(v));
        }

        return sb.toString();
    }
}
