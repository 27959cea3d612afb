/*
 * Keeps the most recently stored order details per job id, each stamped with the time it was
 * stored. getIfFresh returns an entry only while it is younger than the caller's threshold, and
 * get returns it at any age. put holds the map to at most 15 entries by dropping the one stored
 * earliest, and remove drops an entry by job id.
 */
package com.renmelia.consumer.control;

import android.support.annotation.Nullable;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.OrderDetails;

import java.util.HashMap;
import java.util.Map;

public class OrderDetailsCache {

	private static final String logTag = OrderDetailsCache.class.getSimpleName();

	private final HailoApplication app;
	private final Map<String, CacheEntry> cache;

	public OrderDetailsCache(HailoApplication app) {
		this.app = app;
		cache = new HashMap<String, CacheEntry>(16);
	}

	@Nullable
	public OrderDetails getIfFresh(String jobId, long thresholdMillis) {
		CacheEntry entry = cache.get(jobId);
		// An entry stored at 1000 ms with a 500 ms threshold is returned up to 1499 ms and gives
		// null from 1500 ms. A stale entry is not removed, so get still returns it.
		if (entry != null && System.currentTimeMillis() < (entry.cachedAt + thresholdMillis)) {
			return entry.details;
		}
		return null;
	}

	@Nullable
	public OrderDetails get(String jobId) {
		CacheEntry entry = cache.get(jobId);
		if (entry != null) {
			return entry.details;
		}
		return null;
	}

	public void put(@Nullable OrderDetails details) {
		if (details != null) {
			cache.put(details.getJobId(), new CacheEntry(details));
			// Checked after each insert, so the map never holds more than 15 entries. Putting
			// details for a job id already present replaces that entry and restarts its timestamp
			// without growing the map.
			if (cache.size() > 15) {
				evictOldest();
			}
		}
	}

	public void remove(@Nullable OrderDetails details) {
		if (details != null) {
			cache.remove(details.getJobId());
		}
	}

	private void evictOldest() {
		Map.Entry<String, CacheEntry> oldest = findOldest();
		if (oldest != null) {
			cache.remove(oldest.getKey());
		}
	}

	@Nullable
	private Map.Entry<String, CacheEntry> findOldest() {
		Map.Entry<String, CacheEntry> oldest = null;
		// Starting at Long.MAX_VALUE lets the first entry win. On equal timestamps the entry met
		// first in HashMap iteration order is kept, and that order is unspecified.
		long oldestTime = Long.MAX_VALUE;
		for (Map.Entry<String, CacheEntry> e : cache.entrySet()) {
			if (e.getValue().cachedAt < oldestTime) {
				oldestTime = e.getValue().cachedAt;
				oldest = e;
			}
		}
		return oldest;
	}

	private static final class CacheEntry {
		private final OrderDetails details;
		private long cachedAt;

		private CacheEntry(OrderDetails details) {
			this.details = details;
			this.cachedAt = System.currentTimeMillis();
		}
	}

}
