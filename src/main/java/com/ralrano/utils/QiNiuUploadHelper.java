/*
 * One shared instance runs each upload on a new thread. upload posts onStart, streams the file
 * through send, then posts exactly one of onCompletion or onError to the main-thread handler. send
 * writes the multipart head, the file in 8 KB chunks and the closing boundary under a length fixed
 * in advance. It posts onProgress whenever the whole percent changes. The reply body is read and
 * dropped, and only the status code decides the outcome.
 */
package com.ralrano.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Uploads a file to the Qiniu upload host under the given key with an upload token from the app's server
 * (GET v1 util/uptoken/): an HTTP POST of the form {key, token, file}. The file is then served from the media host
 * under its key. Callbacks come on the main thread.
 */
public class QiNiuUploadHelper {

	public static final String UPLOAD_HOST = "http://upload.learning.example/";
	public static final String MEDIA_HOST = "http://media.learning.example/";

	public interface UploadCallback {
		void onStart();

		void onProgress(int percent);

		void onError();

		void onCancelled();

		/** fileUrl: where the uploaded file is served from. */
		void onCompletion(String fileUrl);
	}

	private static QiNiuUploadHelper mInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private QiNiuUploadHelper() {
	}

	public static synchronized QiNiuUploadHelper getInstance() {
		if (mInstance == null) {
			mInstance = new QiNiuUploadHelper();
		}
		return mInstance;
	}

	public void upload(final String path, final String key, final String token, final UploadCallback callback) {
		new Thread("qiniu-upload-helper") {
			@Override
			public void run() {
				post(new Runnable() {
					public void run() {
						callback.onStart();
					}
				});
				try {
					// Only status 200 counts as success. Any other status falls through to onError
					// below, and so does an exception.
					if (send(new File(path), key, token, callback) == 200) {
						// The key is URL-encoded, then + is turned back into %20 and %2F back into
						// a slash. For example, key "a b/c.jpg" becomes "a+b%2Fc.jpg", then
						// "a%20b%2Fc.jpg", and finally MEDIA_HOST + "a%20b/c.jpg".
						final String url = MEDIA_HOST
								+ URLEncoder.encode(key, "UTF-8").replace("+", "%20").replace("%2F", "/");
						post(new Runnable() {
							public void run() {
								callback.onCompletion(url);
							}
						});
						// Returning here keeps the onError post below from also firing.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				post(new Runnable() {
					public void run() {
						callback.onError();
					}
				});
			}
		}.start();
	}

	private void post(Runnable r) {
		mHandler.post(r);
	}

	/** Sends the multipart form; the HTTP status. */
	private int send(File file, String key, String token, final UploadCallback callback) throws Exception {
		// A boundary built from nanoTime is unlikely to appear inside the file's bytes.
		String boundary = "----upload" + System.nanoTime();
		HttpURLConnection con = (HttpURLConnection) new URL(UPLOAD_HOST).openConnection();
		try {
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		StringBuilder head = new StringBuilder();
		field(head, boundary, "key", key);
		field(head, boundary, "token", token);
		head.append("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName())
				.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		// Lengths are counted in UTF-8 bytes, not chars, because a file name with non-ASCII
		// characters takes more bytes than chars.
		byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		long total = file.length();
		// Declaring the exact body length lets the connection stream instead of buffering the
		// whole file. The head, file and tail written below must add up to exactly this, or the
		// write fails.
		con.setFixedLengthStreamingMode(headBytes.length + total + tail.length);
		OutputStream out = con.getOutputStream();
		out.write(headBytes);
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			long sent = 0;
			int last = -1;
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				sent += n;
				// Math.max guards the division against a zero-length file. For example, 40960
				// bytes sent of 163840 gives 4096000 / 163840 = 25.
				final int percent = (int) (sent * 100 / Math.max(1, total));
				// Posting only when the whole percent changes caps progress callbacks at 101 per
				// upload, whatever the file size.
				if (percent != last) {
					last = percent;
					post(new Runnable() {
						public void run() {
							callback.onProgress(percent);
						}
					});
				}
			}
		} finally {
			in.close();
		}
		out.write(tail);
		out.close();
		int status = con.getResponseCode();
		// A status of 400 or above is read from the error stream, because getInputStream throws
		// for those statuses.
		InputStream body = status < 400 ? con.getInputStream() : con.getErrorStream();
		if (body != null) {
			// The reply is drained into memory but never returned; upload decides from the status
			// alone.
			ByteArrayOutputStream sink = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = body.read(buf)) > 0) {
				sink.write(buf, 0, n);
			}
			body.close();
		}
		return status;
		} finally {
			// disconnect runs on every path out, including exceptions, so the connection is
			// released even when the write fails.
			con.disconnect();
		}
	}

	private static void field(StringBuilder sb, String boundary, String name, String value) {
		// A null value is sent as an empty field rather than the text "null".
		sb.append("--").append(boundary).append("\r\n").append("Content-Disposition: form-data; name=\"")
				.append(name).append("\"\r\n\r\n").append(value == null ? "" : value).append("\r\n");
	}
}
