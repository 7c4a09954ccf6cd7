/*
 * Stand-in for the app's Qiniu upload tool (the Qiniu qbox classes are not served). It asks the app's server
 * for an upload token (GET v1 util/uptoken/; without one it uploads with none), then posts the file as a
 * multipart form {token, key, file} to the upload host, and reports the media host URL of the stored key.
 */
package com.qiniu.qbox.net;

import android.os.Handler;
import android.os.Looper;

import com.ralrano.oem.controller.AppConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import ralrano.core.utils.EncryptUtil;

public class QiNiuUploadTools {

    public static final String UPLOAD_HOST = "http://upload.learning.example/";
    public static final String MEDIA_HOST = "http://media.learning.example/";

    private final String mPath;
    private final UploadListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public QiNiuUploadTools(String path, UploadListener listener) {
        mPath = path;
        mListener = listener;
    }

    /** Runs on a worker thread; every callback comes on the main thread. */
    public void upload() {
        new Thread("qiniu-upload") {
            @Override
            public void run() {
                post(new Runnable() { public void run() { mListener.onStart(); } });
                try {
                    File file = new File(mPath);
                    String name = file.getName();
                    String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
                    String key = EncryptUtil.getMD5String(AppConfig.getToken() + mPath + System.currentTimeMillis()) + ext;
                    String token = upToken();
                    final int[] status = new int[1];
                    final String result = send(file, key, token, status);
                    if (status[0] != 200) {
                        post(new Runnable() { public void run() { mListener.onError(status[0]); } });
                        return;
                    }
                    final String refUrl = MEDIA_HOST + URLEncoder.encode(key, "UTF-8");
                    post(new Runnable() { public void run() { mListener.onCompleted(result, refUrl); } });
                } catch (Exception e) {
                    post(new Runnable() { public void run() { mListener.onError(-1); } });
                }
            }
        }.start();
    }

    private void post(Runnable r) {
        mHandler.post(r);
    }

    /** detail.token of GET v1 util/uptoken/, or "" when there is none. */
    private static String upToken() {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(AppConfig.getHost() + "util/uptoken/").openConnection();
            con.setRequestProperty("Authorization", "Token " + AppConfig.getToken());
            if (con.getResponseCode() != 200) return "";
            JSONObject o = new JSONObject(new String(readAll(con.getInputStream()), StandardCharsets.UTF_8));
            JSONObject detail = o.optJSONObject("detail");
            return detail == null ? "" : detail.optString("token");
        } catch (Exception e) {
            return "";
        }
    }

    private String send(File file, String key, String token, int[] status) throws Exception {
        String boundary = "----qbox" + System.nanoTime();
        HttpURLConnection con = (HttpURLConnection) new URL(UPLOAD_HOST).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        StringBuilder head = new StringBuilder();
        field(head, boundary, "token", token);
        field(head, boundary, "key", key);
        head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n")
                .append("Content-Type: application/octet-stream\r\n\r\n");
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        long total = file.length();
        con.setFixedLengthStreamingMode(headBytes.length + total + tail.length);
        OutputStream out = con.getOutputStream();
        out.write(headBytes);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            long sent = 0;
            int last = -1, n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                sent += n;
                final int percent = (int) (sent * 100 / Math.max(1, total));
                if (percent != last) {
                    last = percent;
                    post(new Runnable() { public void run() { mListener.onProgress(percent); } });
                }
            }
        } finally {
            in.close();
        }
        out.write(tail);
        out.close();
        status[0] = con.getResponseCode();
        InputStream body = status[0] < 400 ? con.getInputStream() : con.getErrorStream();
        return body == null ? "" : new String(readAll(body), StandardCharsets.UTF_8);
    }

    private static void field(StringBuilder sb, String boundary, String name, String value) {
        sb.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                .append(value).append("\r\n");
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
