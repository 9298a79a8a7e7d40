// Stand-in for Trinea's android-common library (not served by any registry): hands out the one
// HttpCache that all screens share.
package cn.trinea.android.common.util;

import android.content.Context;

import cn.trinea.android.common.service.HttpCache;

public class CacheManager {

	private static HttpCache httpCache;

	public static synchronized HttpCache getHttpCache(Context context) {
		if (httpCache == null) {
			httpCache = new HttpCache();
		}
		return httpCache;
	}
}
