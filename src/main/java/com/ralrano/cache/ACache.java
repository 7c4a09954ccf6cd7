/*
 * Stores values as files in a cache subfolder, one file per key, named by the key's hashCode. Two
 * keys with equal hash codes therefore share a file. JSON is written as UTF-8 text and parsed back
 * on read; other values use Java serialization. Each write replaces the whole file and a failed
 * write deletes it, and each read returns null for a missing, unreadable or unparseable file.
 */
package com.ralrano.cache;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/** A small file cache in the app's cache folder: JSON and Serializable values by key, kept until replaced. */
public class ACache {

	private final File mDir;

	private ACache(File dir) {
		mDir = dir;
		// mkdirs runs on every get; a folder that already exists is left as it is.
		mDir.mkdirs();
	}

	public static ACache get(Context context) {
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	private File file(String key) {
		// The name is the decimal hashCode, which can begin with a minus sign.
		return new File(mDir, String.valueOf(key.hashCode()));
	}

	public void put(String key, JSONObject value) {
		putText(key, value.toString());
	}

	public void put(String key, JSONArray value) {
		putText(key, value.toString());
	}

	public void put(String key, Serializable value) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
			out.writeObject(value);
		} catch (Exception e) {
			// Deleting the partial file means a later read finds nothing instead of a cut-off
			// stream.
			file(key).delete();
		}
	}

	public JSONObject getAsJSONObject(String key) {
		try {
			String text = getText(key);
			return text == null ? null : new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	public JSONArray getAsJSONArray(String key) {
		try {
			String text = getText(key);
			return text == null ? null : new JSONArray(text);
		} catch (Exception e) {
			return null;
		}
	}

	public Object getAsObject(String key) {
		if (!file(key).exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(key)))) {
			return in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	private void putText(String key, String text) {
		try (FileOutputStream out = new FileOutputStream(file(key))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			file(key).delete();
		}
	}

	private String getText(String key) throws Exception {
		File f = file(key);
		if (!f.exists()) {
			return null;
		}
		// The buffer is sized from the file length. readFully throws if the file is shorter than
		// that when read, and the JSON getters turn that into null.
		byte[] bytes = new byte[(int) f.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			in.readFully(bytes);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
