// Stand-in for Trinea's android-common library (not served by any registry): the eviction rule
// of a full cache, which drops the entry used longest ago.
package cn.trinea.android.common.service.impl;

import java.util.Map;

public class RemoveTypeLastUsedTimeFirst<T> {

	/** The key to drop from a map that iterates its least recently used entry first. */
	public String keyToRemove(Map<String, T> usedOrder) {
		return usedOrder.isEmpty() ? null : usedOrder.keySet().iterator().next();
	}
}
