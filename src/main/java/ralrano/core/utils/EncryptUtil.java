package ralrano.core.utils;

import android.util.Base64;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests and ciphers: the AES/ECB form the server expects for passwords, MD5 names, and the scrambling of cached
 * video files (the head of the file is XOR-ed, so applying it twice restores the file).
 */
public class EncryptUtil {

    private static final int VIDEO_HEAD = 1024;
    private static final int VIDEO_MASK = 0x5A;

    /** AES/ECB/PKCS5 of plain, keyed by the MD5 of key, as Base64. */
    public static String buildECBString(String key, String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(key), "AES"));
            byte[] out = cipher.doFinal(String.valueOf(plain).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lower-case hex MD5 of s. */
    public static String getMD5String(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5(s)) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** An MD5 name that is safe as a file name for any path (the upper-case hex MD5). */
    public static String getCustomMD5String(String s) {
        return getMD5String(s).toUpperCase();
    }

    /** Scrambles a local video file in place. */
    public static void encryptVideo(String path) {
        xorHead(path);
    }

    /** Restores a file scrambled by encryptVideo. */
    public static void decryptVideo(String path) {
        xorHead(path);
    }

    private static void xorHead(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
            int n = (int) Math.min(VIDEO_HEAD, f.length());
            byte[] head = new byte[n];
            f.readFully(head);
            for (int i = 0; i < n; i++) head[i] ^= VIDEO_MASK;
            f.seek(0);
            f.write(head);
        } catch (Exception e) {
            Trace.e("EncryptUtil", "cannot scramble " + path + ": " + e);
        }
    }

    private static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
