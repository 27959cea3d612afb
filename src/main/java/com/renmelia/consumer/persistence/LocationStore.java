/*
 * Keeps an in-memory cache of one customer's saved locations for one city, split into favorites,
 * recents and deleted lists, filled from RecentsStore by a background AsyncTask. The getters call
 * ensureLoaded, which starts a new load whenever the customer ID or city differs from the last
 * pair, and they return null until LoadTask publishes its lists and sets the state to loaded.
 * Mutators change the lists at once and queue asynchronous database writes without waiting for
 * them; before loading finishes they only log an error. When loading completes, a local broadcast
 * tells listeners that the data is ready, so they can call the getters again.
 */
package com.renmelia.consumer.persistence;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LocationStore {

	private static final String logTag = LocationStore.class.getSimpleName();
	
	/**
	 * Null until the first load finishes; onLoadFinished then sets each one to a non-null list,
	 * which is why every mutator checks isReady before touching them.
	 */
	private List<RecentLocation> favorites;
	private List<RecentLocation> recents;
	private List<RecentLocation> deleted;
	
	/**
	 * Looding = loading locations from database (favorites, recents and deleted)
	 */
	private static final int STATE_LOADING = 1;
	/**
	 * Loaded = locations loaded from database (favorites, recents and deleted)
	 */
	private static final int STATE_LOADED = 2;
	/**
	 * New = locations not loaded.
	 */
	private static final int STATE_NEW = 0;
	
	/**
	 * Moves NEW to LOADING in ensureLoaded and LOADING to LOADED in onLoadFinished; a changed
	 * customer or city puts it back to NEW.
	 */
	private int state = STATE_NEW;
	
	/**
	 * Together with city, identifies which data the lists hold; ensureLoaded compares both
	 * null-safely against each request.
	 */
	private String customerId;
	private String city;
	
	private final RecentsStore database;
	private LoadTask loadTask;
	private HailoApplication app;
	
	public LocationStore(HailoApplication application) {
		app = application;
		database = new RecentsStore(application);
	}
	
	public boolean isReady() {
		return state == STATE_LOADED;
	}
	
	/**
	 * The three getters use this to refuse any call made off the main looper, returning null and
	 * logging an error.
	 */
	private boolean isOnMainThread() {
		boolean result = true;
		if (!Looper.getMainLooper().equals(Looper.myLooper())) {
			result = false;
			FileLogger.logError(logTag, "Accessed from non-UI thread!");
		}
		return result;
	}
	
	/**
	 * Builds a new unmodifiable list with favorites first, then recents. For example, 2 favorites
	 * and 3 recents give 5 entries, with the favorites at indexes 0 and 1.
	 */
	public List<RecentLocation> getAllLocations(String customerId, String city) {
		List<RecentLocation> result = null;
		if (!isOnMainThread()) {
			return null;
		}
		ensureLoaded(customerId, city);
		if (isReady()) {
			List<RecentLocation> l = new ArrayList<RecentLocation>(favorites.size() + recents.size());
			l.addAll(favorites);
			l.addAll(recents);
			result = Collections.unmodifiableList(l);
		}
		return result;
	}
	
	/**
	 * Unlike getAllLocations, returns an unmodifiable view rather than a copy, so later changes to
	 * the store show through it.
	 */
	public List<RecentLocation> getFavorites(String customerId, String city) {
		List<RecentLocation> result = null;
		if (!isOnMainThread()) {
			return null;
		}
		ensureLoaded(customerId, city);
		if (isReady()) {
			result = Collections.unmodifiableList(favorites);
		}
		return result;
	}
	
	public List<RecentLocation> getRecents(String customerId, String city) {
		List<RecentLocation> result = null;
		if (!isOnMainThread()) {
			return null;
		}
		ensureLoaded(customerId, city);
		if (isReady()) {
			result = Collections.unmodifiableList(recents);
		}
		return result;
	}
	
	/**
	 * Does not trigger loading; gives 0 until a load has finished.
	 */
	public int getFavoriteCount() {
		if (!isReady()) {
			return 0;
		} else {
			return favorites.size();
		}
	}
	
	/**
	 * Timestamps are in whole seconds. The entry with the same ID is removed from whichever list
	 * holds it and the object is appended to the list that matches its current favorite flag, so
	 * this call can move it between lists. If the ID is not found, nothing is added or written.
	 */
	public void updateLocation(RecentLocation location) {
		if ((location == null) || (!isReady())) {
			FileLogger.logError(logTag, "error updating location: state = "+ state +", location = "+ location);
			return;
		} else {
			location.setLastChangeTimestamp(System.currentTimeMillis() / 1000);
			RecentLocation removed = removeFromLists(location.getId(), favorites, recents);
			if (removed != null) {
				if (location.isFavorite()) {
					favorites.add(location);
				} else {
					recents.add(location);
				}
				database.updateAsync(location, null, null);
			}
		}
	}
	
	/**
	 * Does no duplicate check, so inserting an ID that is already held adds a second entry.
	 */
	public void insertLocation(RecentLocation location) {
		if ((location == null) || (!isReady())) {
			FileLogger.logError(logTag, "error inserting location: state = "+ state +", location = "+ location);
			return;
		} else {
			if (location.isFavorite()) {
				favorites.add(location);
			} else {
				recents.add(location);
			}
			database.insertAsync(location, null, null);
		}
	}
	
	/**
	 * Removes only the first match, searching favorites, then recents, then deleted, and asks the
	 * database to delete the ID even when no in-memory entry matched.
	 */
	public void deleteLocation(String id) {
		if ((id == null) || (!isReady())) {
			FileLogger.logError(logTag, "error deleting location: state = "+ state +", id = "+ id);
			return;
		} else {
			removeFromLists(id, favorites, recents, deleted);			
			database.deleteAsync(id, null, null);
		}
	}
	
	public void markDeleted(RecentLocation location) {
		if ((location == null) || (!isReady())) {
			FileLogger.logError(logTag, "error marking location as deleted: state = "+ state +", location = "+ location);
		} else {
			// The flag and deletion time are set on the passed object before the lookup, so an ID
			// not found in favorites or recents still leaves the object changed but unmoved and
			// unsaved.
			if (!location.isDeleted()) {
				location.setDeleted(true);
				location.setDeletionTimestamp(System.currentTimeMillis() / 1000);
				RecentLocation removed = removeFromLists(location.getId(), favorites, recents);
				if (removed != null) {
					deleted.add(location);
					database.updateAsync(location, null, null);
				}
			}
		}
	}
	
	public void setFavorite(String id, boolean isFavorite) {
		if ((id == null) || (!isReady())) {
			FileLogger.logError(logTag, "error setting location isFavorite: state = "+ state +", id = "+ id +", isFavorite = "+ isFavorite);
		} else {
			RecentLocation rl = findLocation(id);
			if (rl != null) {
				// The entry moves between lists only when the flag actually changes; the timestamp
				// and database update happen either way.
				if (rl.isFavorite() != isFavorite) {
					removeFromLists(id, favorites, recents);
					if (isFavorite) {
						favorites.add(rl);
					} else {
						recents.add(rl);
					}
				}
				rl.setFavorite(isFavorite);
				rl.setLastChangeTimestamp(System.currentTimeMillis() / 1000);
				database.updateAsync(rl, null, null);
			} else {
				FileLogger.logError(logTag, "error setting location isFavorite: not found id = "+ id);
			}
		}
	}
	
	/**
	 * Increments frequency and sets type 2 without moving the entry between lists. The address is
	 * replaced only when the current one is not a places address and the new one has a valid
	 * location and is a places address.
	 */
	public void markAsRecent(String id, HailoGeocodeAddress address) {
		if ((id == null) || (!isReady())) {
			FileLogger.logError(logTag, "error updating location as recent: state = "+ state +", id = "+ id);
		} else {
			RecentLocation rl = findLocation(id);
			if (rl != null) {
				rl.setFrequency(rl.getFrequency() + 1);
				rl.setType(2);
				rl.setLastChangeTimestamp(System.currentTimeMillis() / 1000);
				HailoGeocodeAddress curAddress = rl.getAddress();
				if (!AppUtils.isPlacesAddress(curAddress)) {
					if ((address != null) && address.hasValidLocation() && AppUtils.isPlacesAddress(address)) {
						rl.setAddress(address);
						rl.setGeocoded(true);
					}
				}
				database.updateAsync(rl, null, null);
			} else {
				FileLogger.logError(logTag, "error updating location as recent: not found id = "+ id);
			}
		}
	}
	
	public void addOrUpdateRecent(RecentLocation location) {
		if ((location == null) || (!isReady())) {
			FileLogger.logError(logTag, "error creating or updating recent: state = "+ state +", location = "+ location);
		} else {
			RecentLocation rl = findMatchingRecent(location);
			if (rl == null) {
				// no matching recent: create a new record
				mergeRecent(location);
			} else {
				// A matching recent keeps the strength that RecentLocation.minNonZero picks from
				// the two, then goes through markAsRecent with the incoming address.
				rl.setStrength(RecentLocation.minNonZero(rl.getStrength(), location.getStrength()));
				markAsRecent(rl.getId(), location.getAddress());
			}
		}
	}
	
	/**
	 * Searches favorites before recents and never searches deleted.
	 */
	private RecentLocation findLocation(String id) {
		for (RecentLocation l : favorites) {
			if (l.getId().equals(id)) {
				return l;
			}
		}
		for (RecentLocation l : recents) {
			if (l.getId().equals(id)) {
				return l;
			}
		}
		return null;
	}
	
	private int indexOf(String id, List<RecentLocation> l) {
		if (id == null) {
			return -1;
		}
		int size = l.size();
		for (int i = 0; i < size; i++) {
			RecentLocation rl = l.get(i);
			if (rl.getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Stops at the first list, in argument order, that contains the ID, and returns the removed
	 * entry, or null if none matched.
	 */
	private RecentLocation removeFromLists(String id, List<RecentLocation>...lists) {
		RecentLocation result = null;
		if ((id == null) || (lists == null) || (lists.length <= 0)) {
			return result;
		}
		int idx;
		for (List<RecentLocation> l: lists) {
			idx = indexOf(id, l);
			if (idx >= 0) {
				result = l.remove(idx);
				break;
			}
		}
		return result;
	}
	
	private RecentLocation findMatchingRecent(RecentLocation location) {
		float[] results = new float[1];
		for (RecentLocation recent : recents) {
			// distanceBetween writes the distance in metres into results[0]; only recents within 5
			// m are checked for matching address fields.
			Location.distanceBetween(recent.getLatitude(), recent.getLongitude(), location.getLatitude(), location.getLongitude(), results);
			if (results[0] > 5.0) {
				continue;
			}
			if (recent.getAddress().hasSameFieldsAs(location.getAddress())) { 
				return recent;
			}
		}
		return null;
	}
	
	/**
	 * Walks recents backwards so that remove(i) never shifts entries still to be visited. Each
	 * recent within 15 m is either replaced or stops the merge. For example, a stronger new
	 * location with recents at 3 m and 10 m removes both from memory and the database and is then
	 * inserted, while a recent at 20 m stays.
	 */
	private void mergeRecent(RecentLocation location) {
		// works with recents only
		float[] results = new float[1];
		int curStrength;
		RecentLocation current;
		for (int i = recents.size() - 1; i >= 0; i--) {
			current = recents.get(i);
			
			Location.distanceBetween(current.getLatitude(), current.getLongitude(), location.getLatitude(), location.getLongitude(), results);
			if (results[0] > 15.0) {
				continue;
			}
			
			curStrength = location.compareStrength(current);
			
			// If this returns, any nearby recents removed in earlier iterations stay removed and
			// the new location is not inserted.
			if (curStrength <= 0 && (curStrength != 0 || !AppUtils.isPlacesAddress(location.getAddress()))) {
				// either the location has weaker strength than the current record..
				// ..or has the same strength and its address is not a places address
				return;
			}
			FileLogger.logDebug(logTag, "removed weaker with strength = "+ current.getStrength() +", recent = "+ current);
			database.deleteAsync(current.getId(), null, null);
			recents.remove(i);
		}
		insertLocation(location);
		FileLogger.logDebug(logTag, "created with strength = "+ location.getStrength() +" a new recent = "+ location);
	}
	
	/**
	 * Counts two nulls as equal, and a null as unequal to any non-null string.
	 */
	private boolean equalsNullSafe(String o1, String o2) {
		return ((o1 == null) && (o2 == null)) || ((o1 != null) && (o2 != null) && o1.equals(o2));
	}
	
	/**
	 * A change of key resets the state even during a load, so the switch starts a new one and
	 * startLoading cancels the old task. The key is stored before loading, so repeat calls with
	 * the same pair while loading do nothing.
	 */
	private void ensureLoaded(String customrerId, String city) {
		if (!(equalsNullSafe(customrerId, this.customerId) && (equalsNullSafe(city, this.city)))) {
			state = STATE_NEW;
			FileLogger.logInfo(logTag, "either customer ID changed (from "+ this.customerId +" to "+ customrerId +
					" or city (from "+ this.city +" to "+ city +") - needs to reload locations");
		}
		switch (state) {
		case STATE_NEW :
			state = STATE_LOADING;
			this.customerId = customrerId;
			this.city = city;
			startLoading(customrerId, city);
			break;
		case STATE_LOADING :
			// do nothing
			break;
		case STATE_LOADED :
			// do nothing
			break;
		}
	}
	
	private void startLoading(String customerId, String city) {
		if (loadTask != null) {
			// cancel(true) may interrupt the worker thread; its pending latch await then throws
			// and the task returns early. AsyncTask calls onCancelled instead of onPostExecute for
			// a cancelled task.
			loadTask.cancel(true);
		}
		loadTask = new LoadTask(customerId, city);
		loadTask.execute();
		FileLogger.logDebug(logTag, "DB loader task started.");
	}
	
	/**
	 * Collects the three lists into its own fields on a worker thread and copies them into the
	 * outer store only in onLoadFinished, which runs on the main thread.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Void> {
		
		private String customerId;
		private String city;
		
		private List<RecentLocation> favorites;
		private List<RecentLocation> recents;
		private List<RecentLocation> deleted;

		LoadTask(String customerId, String city) {
			this.customerId = customerId;
			this.city = city;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onCancelled() {
			FileLogger.logWarn(logTag, "loading locations from DB - cancelled, customer ID = "
					+ customerId + ", city = " + city);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}
		
		protected void onLoadFinished(Void data) {
			// Null lists become empty lists, so a loaded store always holds three non-null lists.
			if (isCancelled()) {
				FileLogger.logWarn(logTag, "loading locations from DB - cancelled, customer ID = "
						+ customerId + ", city = " + city);
			} else {
				state = STATE_LOADED;
				LocationStore.this.favorites = favorites;
				if (LocationStore.this.favorites == null) {
					LocationStore.this.favorites = new ArrayList<RecentLocation>();
				}
				LocationStore.this.recents = recents;
				if (LocationStore.this.recents == null) {
					LocationStore.this.recents = new ArrayList<RecentLocation>();
				}
				LocationStore.this.deleted = deleted;
				if (LocationStore.this.deleted == null) {
					LocationStore.this.deleted = new ArrayList<RecentLocation>();
				}
				FileLogger.logVerbose(logTag, "loading locations from DB - finished, customer ID = "+ customerId + ", city = " + city);
				
				// Listeners wait for this broadcast to know that the getters will now return data.
				app.getBroadcastManager().sendBroadcast(new Intent("com.renmelia.consumer.broadcast.db_recents_favs_data_ready"));
			}
		}
		
		protected Void loadInBackground(Void... params) {
			FileLogger.logVerbose(logTag, "loading locations from DB - entry, customer ID = "
					+ customerId + ", city = " + city);
			
			// SQLite access happens in a worker thread!
			if ((customerId == null) || (customerId.length() == 0)
					|| (city == null) || (city.length() == 0)) {
				return null;
			}
			
			// Each load passes a latch and a holder to RecentsStore and blocks until the latch is
			// released, so the three loads run one after another. If interrupted, the task cancels
			// itself and returns without publishing anything.
			CountDownLatch latch1 = new CountDownLatch(1);
			ValueHolder<List<RecentLocation>> favs = new ValueHolder<List<RecentLocation>>();
			database.loadListAsync(customerId, city, /* favorite = */true, latch1, favs);
			try {
				latch1.await();
			} catch (InterruptedException e) {
				FileLogger.logDebug(logTag, "loading locations from DB - interrupted!");
				if (!isCancelled()) {
					cancel(false);
				}
				return null;
			}
			if (favs != null) {
				favorites = favs.value;
			}
			FileLogger.logInfo(logTag, "loading locations from DB - favorites loaded! count = "
					+ (favorites != null ? favorites.size() : 0));
			
			CountDownLatch latch2 = new CountDownLatch(1);
			ValueHolder<List<RecentLocation>> recs = new ValueHolder<List<RecentLocation>>();
			database.loadListAsync(customerId, city, /* favorite = */false, latch2, recs);
			try {
				latch2.await();
			} catch (InterruptedException e) {
				FileLogger.logDebug(logTag, "loading locations from DB - interrupted!");
				if (!isCancelled()) {
					cancel(false);
				}
				return null;
			}
			if (recs != null) {
				recents = recs.value;
			}
			FileLogger.logInfo(logTag, "loading locations from DB - recents loaded! count = "
					+ (recents != null ? recents.size() : 0));

			CountDownLatch latch3 = new CountDownLatch(1);
			ValueHolder<List<RecentLocation>> dels = new ValueHolder<List<RecentLocation>>();
			database.loadDeletedAsync(customerId, city, latch3, dels);
			try {
				latch3.await();
			} catch (InterruptedException e) {
				FileLogger.logDebug(logTag, "loading locations from DB - interrupted!");
				if (!isCancelled()) {
					cancel(false);
				}
				return null;
			}
			if (dels != null) {
				deleted = dels.value;
			}
			FileLogger.logInfo(logTag, "loading locations from DB - deleted loaded! count = "
					+ (deleted != null ? deleted.size() : 0));
			
			return null;
		}
		
	}
	
}
