// Stand-in for Trinea's android-common library (not served by any registry): bitmaps kept in
// memory by URL, at most maxCacheSize of them; when full, the remove type picks the one to drop.
package cn.trinea.android.common.service.impl;

import java.util.LinkedHashMap;

import android.graphics.Bitmap;
import android.view.View;

import cn.trinea.android.common.entity.FailedReason;

public class ImageMemoryCache {

	/** Told about each get; ImageCache calls it on the main thread. */
	public interface OnImageCallbackListener {

		void onPreGet(String imageUrl, View view);

		void onGetSuccess(String imageUrl, Bitmap loadedImage, View view, boolean isInCache);

		void onGetNotInCache(String imageUrl, View view);

		void onGetFailed(String imageUrl, Bitmap loadedImage, View view, FailedReason failedReason);
	}

	private final int maxCacheSize;
	// Access order: iteration starts at the entry used longest ago.
	private final LinkedHashMap<String, Bitmap> cache;
	private RemoveTypeLastUsedTimeFirst<Bitmap> removeType = new RemoveTypeLastUsedTimeFirst<Bitmap>();
	protected OnImageCallbackListener listener;

	public ImageMemoryCache(int initialCacheSize, int maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
		this.cache = new LinkedHashMap<String, Bitmap>(initialCacheSize, 0.75f, true);
	}

	public void setOnImageCallbackListener(OnImageCallbackListener listener) {
		this.listener = listener;
	}

	public void setCacheFullRemoveType(RemoveTypeLastUsedTimeFirst<Bitmap> removeType) {
		this.removeType = removeType;
	}

	protected synchronized Bitmap getFromMemory(String url) {
		return cache.get(url);
	}

	protected synchronized void putInMemory(String url, Bitmap bitmap) {
		while (!cache.containsKey(url) && cache.size() >= maxCacheSize && !cache.isEmpty()) {
			cache.remove(removeType.keyToRemove(cache));
		}
		cache.put(url, bitmap);
	}
}
