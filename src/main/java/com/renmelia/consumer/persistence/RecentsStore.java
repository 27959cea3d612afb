/*
 * Persists RecentLocation rows in the "recents" table through a DatabaseHelper. Each public method
 * posts its work to the application's database thread. It then reports the outcome by setting
 * holder.value and afterwards counting down the latch, so a caller can await the latch and then
 * read the holder. Each worker opens the database and closes it in a finally block. An
 * SQLException is logged and turned into false, 0 or a partial or empty list instead of being
 * thrown.
 */
package com.renmelia.consumer.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Dedicated store for address information.
 */
public class RecentsStore {
	private static final String TAG = RecentsStore.class.getSimpleName();
	private final DatabaseHelper dbHelper;
	private final HailoApplication application;

	public RecentsStore(HailoApplication application) {
		this.dbHelper = new DatabaseHelper(application);
		this.application = application;
	}

	/**
	 * The holder receives a Boolean, false when the insert returned -1 or threw.
	 */
	public void insertAsync(final RecentLocation location, final CountDownLatch latch, final ValueHolder holder) {
		application.getDbThread().post(new Runnable() {
			@Override
			public void run() {
				boolean success = writeLocation(location, true);
				if (!success) {
					FileLogger.logDebug(TAG, "DB insert FAILED for location = " + location);
				}
				if (null != holder) {
					// The holder is set before countDown, so a thread returning from latch.await()
					// sees the value.
					holder.value = success;
				}
				if (null != latch) {
					latch.countDown();
				}
			}
		});
	}

	/**
	 * Succeeds only if a row with the location's id already exists; otherwise the update touches
	 * zero rows and reports false.
	 */
	public void updateAsync(final RecentLocation location, final CountDownLatch latch, final ValueHolder holder) {
		application.getDbThread().post(new Runnable() {
			@Override
			public void run() {
				boolean success = writeLocation(location, false);
				if (!success) {
					FileLogger.logDebug(TAG, "DB update FAILED for location = " + location);
				}
				if(null != holder) {
					holder.value = success;
				}
				if(null != latch) {
					latch.countDown();
				}
			}
		});
	}

	private boolean writeLocation(RecentLocation location, boolean isAdded) {
		boolean success = true;

		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			location.fillContentValues(contentValues);
			if (isAdded) {
				if (-1 == db.insert("recents", null, contentValues)) {
					success = false;
				}
			} else {
				// A return of 0 means no row has that id, and it is reported as failure just like
				// an exception.
				if (db.update("recents", contentValues, "id=?", new String[] { location.getId() }) <= 0) {
					success = false;
				}
			}
		} catch (SQLException e) {
			FileLogger.logErrorException(TAG, "Failed to insert recent", e);
			success = false;
		} finally {
			if(db != null) {
				db.close();
			}
		}

		return success;
	}

	/**
	 * The holder receives a Long row count; 0 covers both a missing id and a failed delete.
	 */
	public void deleteAsync(final String id, final CountDownLatch latch, final ValueHolder holder) {
		application.getDbThread().post(new Runnable() {
			@Override
			public void run() {
				long rows = deleteById(id);
				if (0 == rows) {
					FileLogger.logDebug(TAG, "DB delete failed for id = " + id);
				}
				if(null != holder) {
					holder.value = rows;
				}
				if (null != latch) {
					latch.countDown();
				}
			}
		});
	}

	private long deleteById(String id) {
		SQLiteDatabase db = null;
		long rows = 0;
		try {
			db = dbHelper.getWritableDatabase();
			rows = db.delete("recents", "id=?", new String[] { id });
		} catch (SQLException e) {
			FileLogger.logErrorException(TAG, "Failed to delete the recent", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return rows;
	}

	/**
	 * Always restricts to non-deleted rows, and the favorite argument filters both ways: false
	 * returns only non-favorites, not all rows.
	 */
	public void loadListAsync(final String customerId, final String city, final boolean favorite, final CountDownLatch latch, final ValueHolder holder) {
		application.getDbThread().post(new Runnable() {
			@Override
			public void run() {
				List<RecentLocation> list = queryList(customerId, city, false, favorite);
				if(null != holder) {
					holder.value = list;
				}
				if(null != latch) {
					latch.countDown();
				}
			}
		});
	}

	/**
	 * Returns list of RecentLocation entities in SQLite table, filtered by
	 * customer/city/isDeleted and isFavorite.
	 */
	private List<RecentLocation> queryList(String customerId, String city, boolean isDeleted, boolean isFavorite) {
		// Booleans become "1" or "0" because selection arguments are strings and fillContentValues
		// stored the flags as 1 or 0.
		return queryRecents(customerId, city, String.valueOf(isDeleted ? 1 : 0), String.valueOf(isFavorite ? 1 : 0));
	}

	public void loadDeletedAsync(final String customerId, final String city, final CountDownLatch latch, final ValueHolder holder) {
		application.getDbThread().post(new Runnable() {
			@Override
			public void run() {
				List<RecentLocation> deletedList = queryByDeletedFlag(customerId, city, true);
				if(null != holder) {
					holder.value = deletedList;
				}
				if(null != latch) {
					latch.countDown();
				}
			}
		});
	}

	/**
	 * Returns list of RecentLocation entities in SQLite table, filtered by
	 * customer/city and isDeleted.
	 */
	private List<RecentLocation> queryByDeletedFlag(String customerId, String city, boolean isDeleted) {
		// A null favorite value makes queryRecents drop the favorite condition, so deleted
		// favorites and non-favorites are both returned.
		return queryRecents(customerId, city, String.valueOf(isDeleted ? 1 : 0), null);
	}


	/**
	 * Returns list of RecentLocation entities in SQLite table, filter by
	 * isFavorite only if that parameter is neither null nor empty.
	 */
	private List<RecentLocation> queryRecents(String customerId, String city, String isDeleted, String isFavorite) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<RecentLocation> list = new ArrayList<RecentLocation>(20);
		try {
			db = dbHelper.getReadableDatabase();

			String whereClause = "customerid=? AND city=? AND deleted=?";
			String[] selectionArgs = new String[] { customerId, city, isDeleted };
			// A null or empty isFavorite leaves the three-condition clause in place; otherwise
			// favorite=? and its argument are added together so that placeholders and arguments
			// stay aligned.
			if(null != isFavorite && isFavorite.length() > 0) {
				whereClause = "customerid=? AND city=? AND deleted=? AND favorite=?";
				selectionArgs = new String[] { customerId, city, isDeleted, isFavorite };
			}

			// A null column list selects every column, which both RecentLocation.fromCursor and
			// the address need.
			cursor = db.query("recents", null, whereClause, selectionArgs, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					RecentLocation rl = RecentLocation.fromCursor(cursor);
					list.add(rl);
				} while (cursor.moveToNext());
			}
		} catch (SQLException e) {
			FileLogger.logErrorException(TAG, "Reading recents list failed", e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}

			if(db != null) {
				db.close();
			}
		}
		// With no matching rows this is empty; after an exception it holds whatever rows were read
		// before the failure.
		return list;
	}
}
