package com.renmelia.consumer.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.renmelia.utils.FileLogger;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cache of elements whose keys are calculated from {@link Bundle}s, backed by an {@link LruCache}.
 * <p>
 * Each element is protected by its own lock while it is loaded from the datasource (if necessary).
 * The locks are stored in a separate map by key and are removed in the corresponding
 * LruCache#entryRemoved(boolean, String, CacheEntry, CacheEntry).
 * <p>
 * The {@link CacheLoader} abstraction lets the user specify the loading of missing elements in one
 * place - within the Cache itself. The client can use {@link #getCached(Bundle)} and
 * {@link #loadAsync(Bundle, ResultCallback)}, while the {@link CacheLoader} fetches missing
 * elements.
 * <p>
 * The {@link CacheLoader} is used to calculate the key from the associated {@link Bundle} and load
 * data for the corresponding {@link Bundle} when necessary.
 * 
 * @param <V> - type of the cached elements
 * 
 */
public final class BundleCache<V extends BundleCache.CacheEntry> {

    /** Log tag. */
    private static final String TAG = BundleCache.class.getSimpleName();

    /** Bundle entry under which the cache key is stored. */
    private static final String KEY = "com.renmelia.consumer.utils.pool.KEY";

    // interfaces

    /**
     * Interface used for the elements of the Cache. This allows to define some additional criteria
     * for the validity of the cache elements.
     * 
     */
    public static interface CacheEntry {

	/** Whether the cached entry is still valid or should be discarded. */
	boolean isValid();
    }

    /**
     * Abstraction for the loader used by the Cache to bring the data for specific bundles.
     * 
     * @param <K>
     * @param <T>
     */
    public static interface CacheLoader<K, T extends BundleCache.CacheEntry> {

	/**
	 * Calculates the key for the Element of the Cache that will be associated with specific
	 * {@link Bundle}.
	 * 
	 * @param bundle
	 * @return Key for the element.
	 */
	K key(Bundle bundle);

	/**
	 * Loads element for the Cache by the specified {@link Bundle}.
	 * 
	 * @param bundle
	 * @return Fetched {@link CacheEntry} or <code>null</code>.
	 */
	T load(Bundle bundle);
    }

    /**
     * {@link ResultCallback} used for transferring the data from loading threads to the caller.
     * 
     */
    public static abstract class ResultCallback implements Handler.Callback {

	/** Bundle associated with the callback. */
	private Bundle bundle;

	/** {@inheritDoc} */
	@Override
	public final boolean handleMessage(Message msg) {
	    // Only a message whose KEY equals the key stored in this callback's bundle reaches
	    // onResult. After withBundle is called for a newer request, results from earlier keys are
	    // dropped. Returning true means no message falls through to the Handler's own handling.
	    if (matchesKey(msg, bundle)) {
		onResult(bundle);
	    }
	    // consume all the messages
	    return true;
	}

	/**
	 * Do event on the delivered {@link Message}s.
	 * 
	 * @param bundle
	 */
	public abstract void onResult(Bundle bundle);

	/**
	 * clear the saved bundle
	 * 
	 */
	public ResultCallback clearBundle() {
	    // With the bundle cleared, matchesKey always fails, so every later message is consumed
	    // without calling onResult.
	    bundle = null;
	    return this;
	}

	/**
	 * Specifies the {@link Bundle} and key associated with this {@link ResultCallback}.
	 * 
	 * @param bundle
	 * @return
	 */
	public final ResultCallback withBundle(String key, Bundle bundle) {
	    // The key is written into the caller's own bundle, so the bundle passed in is modified.
	    this.bundle = bundle;
	    if (this.bundle != null) {
		this.bundle.putString(KEY, key);
	    }
	    return this;
	}
    }

    // fields

    /** Application context reference (to avoid context leaks). */
    private final Context appContext;

    /** Loader used for elements of the Cache. */
    private CacheLoader<String, V> loader;

    /** Locks for bundle-to-element caching related stuff. */
    private final HashMap<String, Lock> lockMap;

    /**
     * Cache container limited to 16 elements.
     */
    private final LruCache<String, V> cache;

    // constructor

    /**
     * Sole constructor.
     * 
     * @param context
     * @param loader
     */
    public BundleCache(Context context, CacheLoader<String, V> loader) {
	// Only the application context is kept, so the cache never holds on to an Activity.
	appContext = context.getApplicationContext();
	this.loader = loader;
	lockMap = new HashMap<String, Lock>();
	// Capacity is counted in weightOf units. Since every entry weighs 1, this means at most 16
	// entries.
	cache = new LruCache<String, V>(16) {

	    /** {@inheritDoc} */
	    @Override
	    protected void entryRemoved(boolean evicted, String key, V oldValue, V newValue) {
		onEntryRemoved(evicted, key, oldValue, newValue);
	    }

	    /** {@inheritDoc} */
	    @Override
	    protected int sizeOf(String key, V value) {
		return weightOf(key, value);
	    }

	    /**
	     * Calculate weight of the overall element of the Cache (in lieu of the size).
	     * 
	     * @param key
	     * @param value
	     * @return
	     */
	    protected int weightOf(String key, V value) {
		return 1;
	    }

	    /**
	     * Removal callback - called by internal {@link LruCache} mechanism. In our case we need
	     * to cleanup the additional locks that were stored for the removed cache elements.
	     * 
	     * @param evicted
	     */
	    protected void onEntryRemoved(boolean evicted, String key, V oldValue, V newValue) {
		// This runs on eviction, on remove and when put replaces a value. In the replace case
		// oldValue is non-null, so the key's lock is dropped even though the key stays cached.
		super.entryRemoved(evicted, key, oldValue, newValue);

		if (oldValue != null) {
		    FileLogger.logDebug(TAG, "Removed cached Entry with key=" + key);

		    // remove "from-bundle-to-element" lock for the removed element
		    synchronized (lockMap) {
			lockMap.remove(key);
		    }
		}

	    }
	};
    }

    // accessors

    /**
     * Set the Cache's data loader for the Cache to bring the data.
     * 
     * @param loader
     */
    public void setLoader(CacheLoader<String, V> loader) {
	this.loader = loader;
    }

    /** Return the {@link CacheLoader} associated with this Cache. */
    public CacheLoader<String, V> getLoader() {
	return loader;
    }

    // data manipulation methods

    /**
     * Return the element from the Cache for the corresponding {@link Bundle}.
     * 
     * @param bundle
     * @return
     */
    public V getCached(Bundle bundle) {
	V v = null;
	// With no loader or bundle there is no way to compute a key, so the result is null.
	if ((loader == null) || (bundle == null)) {
	    return null;
	}

	String key = loader.key(bundle);
	v = getFromCache(key);

	return v;
    }

    /**
     * The entry is returned without checking isValid. LruCache rejects null keys, so a null key
     * short-circuits to null here.
     */
    public V getFromCache(String key) {
	V v = null;
	v = key == null ? null : cache.get(key);
	return v;
    }

    /**
     * Calculate the key for the bundle and load the data for it if necessary. Load can be performed
     * only on the Main Thread. The data may take some time to load.
     * <p>
     * Fetch or load the data and return the cached value for the specified bundle. Note that the
     * call can actually take quite some time. Because of it, the
     * {@link #loadAsync(Bundle, ResultCallback)} is preferable to this method.
     * 
     * @param bundle
     * @return
     */
    public V loadSync(Bundle bundle) {
	V v = null;

	// only main thread please
	final boolean notOnUI = Looper.myLooper() != Looper.getMainLooper();
	// cache & caching is ready
	final boolean hasCache = loader != null;
	// cache can be used
	if (notOnUI) {
	    FileLogger.logError(TAG,
		    "Ignoring loadSync(...) because the request is performed not from the Main Thread.");
	} else {
	    if (hasCache) {
		// lookup the cached bundle
		String key = loader.key(bundle);
		v = cache.get(key);
		// An entry that fails isValid is treated as a miss and reloaded; a successful load
		// replaces it through put.
		if ((v != null) && v.isValid()) {
		    FileLogger.logDebug(TAG, "Cache hit for entry with key=" + key);
		} else {
		    FileLogger.logDebug(TAG, "Loading of element for key=" + key);
		    v = loader.load(bundle);
		    // A null load result is not cached, so the next call tries again. In that case null is
		    // returned and any invalid entry stays in the cache.
		    if (v != null) {
			FileLogger.logDebug(TAG, "Loaded element for key=" + key);
			cache.put(key, v);
		    }
		}
	    }
	}

	// Null when called off the main thread or when no loader is set.
	return v;
    }

    /**
     * Must run on the main thread: new Handler(callback) binds to the calling thread's Looper, so
     * results are delivered there. Without a callback the entry is only loaded into the cache.
     */
    public void loadAsync(final Bundle bundle, final ResultCallback callback) {
	final boolean notOnUI = Looper.myLooper() != Looper.getMainLooper();
	final boolean hasCache = loader != null;
	if (notOnUI) {
	    FileLogger.logError(TAG,
		    "Ignoring loadAsync(...) because the request is performed not from the Main Thread.");
	} else {
	    if (hasCache) {
		// maybe we will send result
		final Handler handler = callback == null ? null : new Handler(callback);
		// First, lookup the cached element
		final String key = loader.key(bundle);
		V v = cache.get(key);
		// attach the key and bundle to the callback
		if (callback != null) {
		    // The key is attached before any delivery so that handleMessage can match the message
		    // against this request.
		    callback.withBundle(key, bundle);
		}
		// A valid hit posts the result at once and starts no thread.
		if ((v != null) && v.isValid()) {
		    FileLogger.logDebug(TAG, "Cache hit for entry with key=" + key);
		    // found cached element, notify the caller immediately
		    deliver(handler, key, bundle);
		} else {
		    FileLogger.logDebug(TAG, "Scheduled loading of element for key=" + key);
		    // do necessary locking internally using the bundle-key
		    synchronized (lockMap) {
			if (!lockMap.containsKey(key)) {
			    lockMap.put(key, new ReentrantLock());
			}
		    }
		    // The loader is captured at scheduling time, and the worker checks this copy for null.
		    final CacheLoader<String, V> currentLoader = loader;
		    final Handler resultHandler = handler;

		    // start new task
		    new Thread(new Runnable() {

			/** {@inheritDoc} */
			@Override
			public void run() {
			    if (currentLoader != null) {
				// hold the key's lock while checking and loading the element
				Lock lock;
				synchronized (lockMap) {
				    lock = lockMap.get(key);
				    if (lock == null) {
					lock = new ReentrantLock();
					lockMap.put(key, lock);
				    }
				}
				if (lock != null) {
				    lock.lock();

				    try {
					// Checking again under the key's lock means concurrent requests for one key
					// load only once. A later worker finds a valid cached entry and just delivers
					// it.
					V v = cache.get(key);
					if ((v == null) || !v.isValid()) {
					    // cache miss - load it
					    v = currentLoader.load(bundle);
					    // When the load returns null no message is sent, so the callback is never
					    // called for this request.
					    if (v == null) {
						// nothing loaded, nothing to deliver
						return;
					    }
					    FileLogger.logDebug(TAG,
						    "Loaded element for key=" + key);
					    cache.put(key, v);
					}
					// notify with Message for the
					// handler of the callback
					deliver(resultHandler, key, bundle);

				    } finally {
					// unlock finally at the end of
					// routine
					lock.unlock();
				    }
				}

			    }
			}
		    }).start();
		}
	    }
	}
    }

    /**
     * Clear the whole Cache including the locks used for bundle-object loading.
     * 
     */
    public void clear() {
	// evictAll fires entryRemoved for each entry. The explicit clear also drops locks for keys
	// whose load never produced a cached entry.
	cache.evictAll();
	synchronized (lockMap) {
	    lockMap.clear();
	}
    }

    // private methods

    /**
     * Internal router for messages.
     * 
     * @param msg
     * @param bundle
     * @return
     */
    private static boolean matchesKey(Message msg, Bundle bundle) {
	boolean matches = false;

	// No match when either side lacks a KEY string.
	if ((msg != null) && (msg.getData() != null) && (bundle != null)) {
	    String key = bundle.getString(KEY);
	    if (key != null) {
		matches = key.equals(msg.getData().getString(KEY));
	    }
	}

	return matches;
    }

    /**
     * Deliver a message to specified handler to be delivered on correspond thread.
     * 
     * @param handler
     * @param key
     * @param bundle
     */
    private void deliver(Handler handler, String key, Bundle bundle) {
	// can deliver only for objects for which callback used
	if ((handler != null) && (bundle != null)) {
	    Message msg = handler.obtainMessage();
	    // A separate bundle holding only the key becomes the message data, so the callback
	    // compares its bundle's KEY with the key written here.
	    Bundle data = new Bundle();
	    data.putString(KEY, key);
	    msg.setData(data);
	    handler.sendMessage(msg);
	}
    }

}
