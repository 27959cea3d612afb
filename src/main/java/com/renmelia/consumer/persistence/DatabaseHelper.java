/*
 * Owns the SQLite schema for trips and recent places and brings older on-device databases up to
 * version 13. A fresh install runs onCreate. An older version goes through onUpgrade, which either
 * rebuilds every table or applies cumulative, version-guarded steps. A newer version is wiped and
 * rebuilt by onDowngrade. Every call to dropAllTables is followed by onCreate, so the result is
 * the current two-table schema.
 */
package com.renmelia.consumer.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renmelia.utils.FileLogger;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String TAG = DatabaseHelper.class.getSimpleName();
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so every new schema
	 * change needs a matching guarded step there.
	 */
	private static final int DATABASE_VERSION = 13;
	private static final String DATABASE_NAME = "hailoconsumer";
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // Neither CREATE statement uses IF NOT EXISTS, so callers must drop the tables first when
        // they already exist.
        db.execSQL("CREATE TABLE trips (reference TEXT UNIQUE PRIMARY KEY, customerid TEXT, orderid TEXT, " +
        		"rating INTEGER, timestamp INTEGER, ridetype INTEGER, addressline1 TEXT, addressline2 TEXT, " +
        		"destination1 TEXT, destination2 TEXT, note TEXT, note_reference TEXT, city TEXT, currency TEXT, meter TEXT, tip TEXT, credit TEXT, " +
        		"hailofee TEXT, total TEXT, paymenttype TEXT, drivername TEXT, driverphone TEXT," +
        		" status INTEGER, sync INTEGER, metadata TEXT, costcentre TEXT);");
        
        db.execSQL("CREATE TABLE recents (id TEXT UNIQUE PRIMARY KEY, type INTEGER, categoryid INTEGER, customerid TEXT, city TEXT, "
                + "last_change_timestamp INTEGER, deletion_timestamp INTEGER, strength INTEGER, frequency INTEGER, geocoded INTEGER, "
        		+ "favorite INTEGER, deleted INTEGER, longitude REAL, latitude REAL, formatedaddress TEXT, address_fields_json_map TEXT);");
	}
	
	/**
	 * Also drops places and places_v2, which onCreate does not recreate, so a rebuild leaves only
	 * trips and recents.
	 */
	private void dropAllTables(SQLiteDatabase db) {
		
		db.execSQL("DROP TABLE IF EXISTS places");
        db.execSQL("DROP TABLE IF EXISTS places_v2");
        db.execSQL("DROP TABLE IF EXISTS trips");
        db.execSQL("DROP TABLE IF EXISTS recents");
	}

	/**
	 * This is a brutal way of dealing with a downgrade to guarantee
	 * a fresh database upon onCreate(). It doesn't allow for any
	 * degree of backwards compatibility.
	 */
	@Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        FileLogger.logError(TAG, "Clearing database due to downgrade from "
                + oldVersion + " to " + newVersion);
        dropAllTables(db);
        onCreate(db);
    }
    
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		FileLogger.logInfo(TAG, "onUpgrade(), oldVersion = " + oldVersion + ", newVersion = " + newVersion);
		
		try {

		    // bad old versions with no backward compatibility: drop
		    // all and recreate
			if (oldVersion < 2 || oldVersion == 7 || oldVersion == 9) {
			    dropAllTables(db);
				onCreate(db);
				
			} else {
			    
				// Version 2 gets the trips table created here with every current column, which is
				// why the later trips ALTER steps exclude version 2.
				if (oldVersion == 2) {
					db.execSQL("CREATE TABLE trips (reference TEXT UNIQUE PRIMARY KEY, customerid TEXT, orderid TEXT, rating INTEGER, timestamp INTEGER, ridetype INTEGER, addressline1 TEXT, addressline2 TEXT, destination1 TEXT, destination2 TEXT, note TEXT, note_reference TEXT, city TEXT, currency TEXT, meter TEXT, tip TEXT, credit TEXT, hailofee TEXT, total TEXT, paymenttype TEXT, drivername TEXT, driverphone TEXT, status INTEGER, sync INTEGER, metadata TEXT, costcentre TEXT);");
				} else if (oldVersion == 3) {
				    // add new columns hailo fee and city to trips table
					db.execSQL("ALTER TABLE trips ADD hailofee TEXT");
					db.execSQL("ALTER TABLE trips ADD city TEXT");
					// Only version 3 runs the legacy trip migration, and it runs after the two
					// columns are added.
					TripStore.migrateLegacyTrips(db);
				}
				
				// The steps are cumulative. For example, version 6 skips this places step but gets
				// the four trips columns, a rebuilt recents table and costcentre, while version 12
				// gets only costcentre.
				if (oldVersion <= 5) {
				    // add new columns formatedaddress and crossstreet to places table
                    db.execSQL("ALTER TABLE places ADD formatedaddress TEXT");
                    db.execSQL("ALTER TABLE places ADD crossstreet TEXT");
				}

				if (oldVersion <= 8 && oldVersion != 2) {
                    db.execSQL("ALTER TABLE trips ADD sync INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE trips ADD metadata TEXT");
                    db.execSQL("ALTER TABLE trips ADD orderid TEXT");
                    db.execSQL("ALTER TABLE trips ADD note_reference TEXT");
				}

				// Recents is rebuilt rather than altered, so any rows it held before version 12
				// are discarded.
				if (oldVersion <= 11) {
					db.execSQL("DROP TABLE IF EXISTS recents");
					db.execSQL("CREATE TABLE recents (id TEXT UNIQUE PRIMARY KEY, type INTEGER, categoryid INTEGER, customerid TEXT, city TEXT, last_change_timestamp INTEGER, deletion_timestamp INTEGER, strength INTEGER, frequency INTEGER, geocoded INTEGER, favorite INTEGER, deleted INTEGER, longitude REAL, latitude REAL, formatedaddress TEXT, address_fields_json_map TEXT);");
				}
				    
				if (oldVersion <= 12 && oldVersion != 2) {
					db.execSQL("ALTER TABLE trips ADD costcentre TEXT");
                }
			}
			
		} catch (Exception e) {
			
		    // Any failing step lands here, and the whole database is rebuilt empty rather than
		    // left half-migrated.
		    FileLogger.logError(TAG, "Clearing database due to exception " + e);
			
			try {
			    dropAllTables(db);
				onCreate(db);
			} catch (Exception e2) {
			    // If the rebuild also fails, the error is only logged and nothing is rethrown.
			    FileLogger.logError(TAG, "PANIC! " + e2);
			}
		}
		
	}

}
