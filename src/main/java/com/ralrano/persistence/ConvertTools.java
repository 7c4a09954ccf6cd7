/*
 * Converts between input streams, byte arrays and strings. Reading methods drain a stream to its
 * end in BUFFER_SIZE chunks into a ByteArrayOutputStream, then return the bytes or decode them,
 * using UTF-8 unless a charset name is given. On an IOException they print the trace and return
 * null, discarding anything read so far. None of them closes the stream passed in.
 */
package com.ralrano.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ConvertTools {

    /**
     * Only the chunk size per read; any positive value gives the same result.
     */
    final static int BUFFER_SIZE = 4096;

    public static String inputStream2String(InputStream in) {
        String rslt = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                baos.write(buffer, 0, len);
            }
            buffer = null;
            rslt = new String(baos.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * An unknown charset name throws UnsupportedEncodingException, an IOException, so it is caught
     * here and null is returned.
     */
    public static String inputStream2String(InputStream in, String code) {
        String rslt = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                baos.write(buffer, 0, len);
            }
            buffer = null;
            rslt = new String(baos.toByteArray(), code);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * UTF-8 is always supported, so a non-null string always gives a stream; a null string throws
     * NullPointerException.
     */
    public static InputStream string2InputStream(String str) {
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bis;
    }

    /**
     * An unknown charset name returns null instead of throwing.
     */
    public static InputStream string2InputStream(String str, String code) {
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(str.getBytes(code));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bis;
    }

    public static byte[] inputStream2Byte(InputStream in) {
        byte[] rslt = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                baos.write(buffer, 0, len);
            }
            buffer = null;
            rslt = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rslt;

    }

    /**
     * ByteArrayInputStream reads the given array directly without copying it, so later changes to
     * buf show up in the stream.
     */
    public static InputStream byte2InputStream(byte[] buf) {
        return new ByteArrayInputStream(buf);
    }

    /**
     * Decodes as UTF-8 through the stream path; reading a byte-array stream throws no IOException,
     * so the result is not null.
     */
    public static String byte2String(byte[] buf) {
        InputStream in = byte2InputStream(buf);
        return inputStream2String(in);
    }

}
