// Stand-in for Trinea's android-common library (not served by any registry): an image cache that
// answers from memory at once, else downloads the image over HTTP on a background thread, keeps
// it in memory and tells the listener on the main thread.
package cn.trinea.android.common.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.trinea.android.common.entity.FailedReason;

public class ImageCache extends ImageMemoryCache {

	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageCache");
			t.setDaemon(true);
			return t;
		}
	});
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private int httpReadTimeOut = 10 * 1000;
	private boolean openWaitingQueue;
	private long validTime = -1;

	public ImageCache(int initialCacheSize, int maxCacheSize) {
		super(initialCacheSize, maxCacheSize);
	}

	public void setHttpReadTimeOut(int millis) {
		this.httpReadTimeOut = millis;
	}

	public void setOpenWaitingQueue(boolean open) {
		this.openWaitingQueue = open;
	}

	/** How long an image stays valid, in milliseconds; -1 means it never expires. */
	public void setValidTime(long millis) {
		// Kept but never read in this stub, so a cached image never expires; in the library, an
		// entry older than this time counts as gone and is fetched again.
		this.validTime = millis;
	}

	/**
	 * Shows the image of url on view through the listener: from memory at once, else "not in
	 * cache" at once and the downloaded image (or the failure) later on the main thread.
	 */
	public void get(final String url, final View view) {
		final OnImageCallbackListener callback = listener;
		if (callback != null) {
			callback.onPreGet(url, view);
		}
		Bitmap bitmap = getFromMemory(url);
		if (bitmap != null) {
			if (callback != null) {
				callback.onGetSuccess(url, bitmap, view, true);
			}
			return;
		}
		if (callback != null) {
			callback.onGetNotInCache(url, view);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap loaded = null;
				Throwable error = null;
				try {
					loaded = download(url);
					putInMemory(url, loaded);
				} catch (Throwable e) {
					error = e;
				}
				final Bitmap result = loaded;
				final Throwable cause = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback == null) {
							return;
						}
						if (result != null) {
							callback.onGetSuccess(url, result, view, false);
						} else {
							callback.onGetFailed(url, null, view, new FailedReason(cause));
						}
					}
				});
			}
		});
	}

	private Bitmap download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(httpReadTimeOut);
		conn.setReadTimeout(httpReadTimeOut);
		try {
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null) {
					throw new IOException("not an image: " + url);
				}
				return bitmap;
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
