/*
 * Loads lists of users from a JSON file through a single shared instance and keeps up to two
 * parsed lists in memory, keyed by absolute file path. LoadUsersTask runs the load off the main
 * thread and turns an empty or null path into the default file in the public Downloads folder.
 * When isEnabled returns false, the load returns the shared empty list and touches no file. A
 * parse failure or an empty result is cached as that same empty list, so the file is not read
 * again until the entry is evicted.
 */
package com.renmelia.consumer.cache;

import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.WorkerThread;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.IoUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class UserCache {
	private static final String TAG = UserCache.class.getSimpleName();

	private static final List<CachedUser> EMPTY_LIST = Collections.emptyList();
	private static final Type USER_LIST_TYPE = new TypeToken<List<CachedUser>>() {
	}.getType();

	private final LruCache<String, List<CachedUser>> memoryCache;

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialization makes sure this happens once.
	 */
	private static final class SingletonHolder {
		static final UserCache INSTANCE = new UserCache();
	}

	private UserCache() {
		memoryCache = new LruCache<String, List<CachedUser>>(2);
	}

	public static UserCache getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public boolean isEnabled() {
		return false;
	}

	@WorkerThread
	public List<CachedUser> loadUsers(File file) {
		if (!isEnabled()) {
			return EMPTY_LIST;
		}

		if (file == null) {
			file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
					"hlo_users.json");
		}
		if (!file.exists()) {
			return EMPTY_LIST;
		}

		final String path = file.getAbsolutePath();
		List<CachedUser> users = memoryCache.get(path);
		if (users == null) {
			try {
				users = new Gson().fromJson(IoUtils.readFile(file), USER_LIST_TYPE);
			} catch (Exception e) {
				FileLogger.logErrorException(TAG, "Error while parsing json.", e);
			}
			// A null result covers both a thrown parse error and JSON that holds no list.
			if (users == null || users.isEmpty()) {
				users = EMPTY_LIST;
			}
			memoryCache.put(path, users);
		}

		return users;
	}

	public static class LoadUsersTask extends AsyncTask<String, Void, List<CachedUser>> {
		@Override
		protected List<CachedUser> doInBackground(String... params) {
			return loadUsersInBackground(params);
		}

		protected List<CachedUser> loadUsersInBackground(String... params) {
			// The task must be run with at least one argument; with none, this index throws.
			String path = params[0];

			return getInstance().loadUsers(
					TextUtils.isEmpty(path) ? null : new File(path));
		}
	}

}
