/*
 * Keeps JSON answers on disk so they outlive the process, each with its own deadline. put writes
 * the deadline line followed by the text. getAsJSONObject reads an entry back, deletes the file
 * once its deadline has passed, and returns null for anything it cannot read or parse.
 */
package com.syrorix.xunfang.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small on-disk JSON cache in the folder "ACache" under the app's cache dir. Each key is one
 * file: its first line is the time (ms) the entry runs out, 0 for never, then the JSON text.
 */
public class ACache {

	private static final String DIR_NAME = "ACache";
	private File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
		cacheDir.mkdirs();
	}

	/** The app's cache; it holds nothing but its folder, so each call may build it again. */
	public static ACache get(Context ctx) {
		return new ACache(new File(ctx.getCacheDir(), DIR_NAME));
	}

	/** Keeps value for saveSeconds seconds, e.g. 24*60*60 for one day. */
	public void put(String key, JSONObject value, int saveSeconds) {
		// The long multiply avoids int overflow: 30 days is 2,592,000 s, and times 1000 that
		// exceeds the int range. A saveSeconds of 0 gives a deadline of now, not the 0 that read
		// takes as never.
		write(key, System.currentTimeMillis() + saveSeconds * 1000L, value.toString());
	}

	/** Keeps value for saveSeconds seconds, e.g. 24*60*60 for one day. */
	public void put(String key, JSONArray value, int saveSeconds) {
		write(key, System.currentTimeMillis() + saveSeconds * 1000L, value.toString());
	}

	/** The object kept under key, or null when it is missing, out of date or not an object. */
	public JSONObject getAsJSONObject(String key) {
		String text = read(key);
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	private File file(String key) {
		// The file is named by the key's hashCode, so the key text itself is never stored.
		return new File(cacheDir, String.valueOf(key.hashCode()));
	}

	private void write(String key, long deadline, String json) {
		try {
			OutputStream out = new FileOutputStream(file(key));
			try {
				out.write((deadline + "\n" + json).getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String read(String key) {
		File f = file(key);
		if (!f.exists()) {
			return null;
		}
		String text;
		try {
			// The whole file is read at once, with its length cast to int.
			byte[] b = new byte[(int) f.length()];
			RandomAccessFile in = new RandomAccessFile(f, "r");
			try {
				in.readFully(b);
			} finally {
				in.close();
			}
			text = new String(b, "UTF-8");
		} catch (IOException e) {
			return null;
		}
		// With no newline, nl is -1 and substring throws, which the catch below turns into null.
		int nl = text.indexOf('\n');
		try {
			long deadline = Long.parseLong(text.substring(0, nl));
			// Example: an entry written at 1,000,000 ms with 60 s gets 1,060,000; a read at
			// 1,060,001 deletes the file and returns null.
			if (deadline != 0 && System.currentTimeMillis() > deadline) {
				f.delete();
				return null;
			}
		} catch (RuntimeException e) {
			return null;
		}
		return text.substring(nl + 1);
	}
}
