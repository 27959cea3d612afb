/*
 * Stores trips in a local SQLite table named trips and reads them back as Trip objects, with rows
 * keyed by their reference. Each public method posts a Runnable to the DbThread worker. The
 * Runnable fills the optional ValueHolder before counting down the optional CountDownLatch, so a
 * caller that awaits the latch can then read the holder. The private helpers those tasks call each
 * open a database through the shared DatabaseHelper and close it before returning. A sync column
 * (0 unsynced, 1 claimed, 2 synced) is moved by the note and ride-type updates, by claimTripToSync
 * and by setSyncFlag, so unsynced trips are handed out one at a time. The static migration
 * rewrites every existing row on a database that the caller supplies and keeps open.
 */
package com.renmelia.consumer.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class TripStore
{
    private static final String LOG_TAG = TripStore.class.getSimpleName();
    //db helper
    private final DatabaseHelper dbHelper;

    //db queue
    private DbThread worker;

    /**
     * Projection used by every query whose rows go through cursorToTrip. It must contain each
     * column name that cursorToTrip looks up, because getColumnIndex returns -1 for a column
     * missing from the projection and reading index -1 fails.
     */
    private static final String[] TRIP_COLUMNS = new String[] {
            "customerid", "rating", "timestamp", "ridetype",
            "reference", "orderid", "addressline1", "addressline2",
            "destination1", "destination2", "note", "note_reference",
            "city", "currency", "meter", "tip",
            "credit", "hailofee", "total", "paymenttype",
            "drivername", "driverphone",
            "status", "sync", "metadata", "costcentre"
            };

    /**
     * The worker is the queue that every public read and write is posted to. The helper is created
     * once here, but each operation opens its own database handle from it and closes that handle
     * again.
     */
    public TripStore(Context context, DbThread worker)
    {
        this.worker = worker;
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * Builds a Trip from the cursor's current row, reading each column by name. It does not move
     * the cursor, so callers must position it first.
     */
    private Trip cursorToTrip(Cursor cursor)
    {
        Trip trip = null;

        String city = cursor.getString(cursor.getColumnIndex("city"));
        // A row whose city the registry does not recognise produces null instead of a Trip. Every
        // caller that walks a cursor therefore skips such rows silently; for example, a stored
        // trip with an unknown city never appears in any list or sync claim.
        boolean cityKnown = CityRegistry.findCity(city) != null;

        trip = cityKnown ? Trip.fromRecord(
                cursor.getString(cursor.getColumnIndex("customerid")),
                cursor.getInt(cursor.getColumnIndex("rating")),
                cursor.getLong(cursor.getColumnIndex("timestamp")),
                cursor.getInt(cursor.getColumnIndex("ridetype")),
                cursor.getString(cursor.getColumnIndex("reference")),
                cursor.getString(cursor.getColumnIndex("orderid")),
                cursor.getString(cursor.getColumnIndex("addressline1")),
                cursor.getString(cursor.getColumnIndex("addressline2")),
                cursor.getString(cursor.getColumnIndex("destination1")),
                cursor.getString(cursor.getColumnIndex("destination2")),
                cursor.getString(cursor.getColumnIndex("note")),
                cursor.getString(cursor.getColumnIndex("note_reference")),
                city, // city
                cursor.getString(cursor.getColumnIndex("currency")),
                cursor.getString(cursor.getColumnIndex("meter")),
                cursor.getString(cursor.getColumnIndex("tip")), 
                cursor.getString(cursor.getColumnIndex("credit")), 
                cursor.getString(cursor.getColumnIndex("hailofee")),
                cursor.getString(cursor.getColumnIndex("total")),
                cursor.getString(cursor.getColumnIndex("paymenttype")),
                cursor.getString(cursor.getColumnIndex("drivername")),
                cursor.getString(cursor.getColumnIndex("driverphone")),
                cursor.getInt(cursor.getColumnIndex("status")),
                cursor.getInt(cursor.getColumnIndex("sync")),
                cursor.getString(cursor.getColumnIndex("metadata")),
                cursor.getString(cursor.getColumnIndex("costcentre"))
            ) : null;

        return trip;
    }

    /**
     * Writes every Trip field except sync. Updating an existing row leaves its sync flag as it
     * was. The caller owns the database and closes it.
     */
    private void upsertTrip(Trip trip, SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        values.put("reference", trip.getReference());
        values.put("orderid", trip.getOrderId());
        values.put("customerid", trip.getCustomerId());
        values.put("rating", trip.getRating());
        values.put("timestamp", trip.getTimestamp());
        values.put("ridetype", trip.getRideType().getId());
        values.put("addressline1", trip.getAddressLine1());
        values.put("addressline2", trip.getAddressLine2());
        values.put("destination1", trip.getDestination1());
        values.put("destination2", trip.getDestination2());
        values.put("city", trip.getCity());
        values.put("currency", trip.getCurrency());
        values.put("meter", trip.getMeter());
        values.put("tip", trip.getTip());
        values.put("credit", trip.getCredit());
        values.put("hailofee", trip.getHailoFee());
        values.put("total", trip.getTotal());
        values.put("paymenttype", trip.getPaymentType());
        values.put("drivername", trip.getDriverName());
        values.put("driverphone", trip.getDriverPhone());
        values.put("status", trip.getStatus());

        values.put("metadata", trip.getMetaDataString());

        values.put("costcentre", trip.getCostCentreId());

        values.put("note_reference", trip.getNoteReference());

        values.put("note", trip.getNote());

        // try to update trip, if it was updated successfully, do nothing
        int affectedRows = db.update("trips", values, "reference=?", new String[]{String.valueOf(trip.getReference())});

        // if none of rows were affected - we need insert
        if (affectedRows == 0) {
            // The return value of replace is not checked here. insertTrip therefore reports
            // success unless an SQLException is thrown.
            db.replace("trips", null, values);
        }
    }

    /**
     * Queues an upsert of the whole trip. The holder receives the boolean from insertTrip, and the
     * latch is released after the holder is set.
     */
    public void saveTrip(final Trip trip, final CountDownLatch latch, final ValueHolder<Boolean> holder)
    {
        // Returns before posting; for an empty reference the holder is set to false and the latch
        // is counted down here.
        if (TextUtils.isEmpty(trip.getReference())) {
            FileLogger.logError(LOG_TAG, "can't save trip containing empty reference (jobId) ");
            if (holder != null) {
                holder.value = false;
            }
            if (latch != null) {
                latch.countDown();
            }
            return;
        }
        // Runs on the worker. The holder is written before countDown so that a thread woken by
        // latch.await sees the result.
        worker.post(new Runnable()
        {
            @Override
            public void run()
            {
                boolean status = insertTrip(trip);
                if (!status) {
                    FileLogger.logError(LOG_TAG, "DB insert FAILED for trip = " + trip);
                }
                if (holder != null) {
                    holder.value = status;
                }
                if (latch != null) {
                    latch.countDown();
                }

            }

        });
    }

    /**
     * Opens a writable database, upserts the trip and closes the database in finally. It returns
     * false only when an SQLException escapes upsertTrip.
     */
    private boolean insertTrip(final Trip trip)
    {
        boolean ret = true;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            upsertTrip(trip, db);
        } catch(SQLException e) {
            FileLogger.logErrorException(LOG_TAG, "Insert into table failed", e);
            ret = false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }

    /**
     * Queues a change of the note, note reference and cost centre of one trip. The trip is
     * identified by reference; customer, city and order id are written along with those fields.
     */
    public void updateNote(final String customerId, final String city, final String reference, final String orderId,
                           final String note, final String noteReference, final String costCentreId,
                           final CountDownLatch latch, final ValueHolder<Boolean> holder)
    {

        worker.post(new Runnable()
        {
            @Override
            public void run()
            {
                boolean status = updateNoteRow(customerId, city, reference, orderId, note, noteReference, costCentreId);
                if (!status) {
                    FileLogger.logError(LOG_TAG, "DB update note FAILED for trip: customerId = " + customerId + ", city = " + city
                            + ", reference = " + reference + ", orderid = " + orderId + ", note = " + note +
                            ", notereference = " + noteReference);
                }
                if (holder != null) {
                    holder.value = status;
                }
                if (latch != null) {
                    latch.countDown();
                }

            }

        });
    }

    /**
     * Sets sync to 0 so that claimTripToSync will offer this trip again. If no row with the
     * reference exists, saveValues inserts a new partial row containing only these columns plus
     * status.
     */
    private boolean updateNoteRow(final String customerId, final String city, final String reference, final String orderId,
                                  final String note, final String noteReference, final String costCentreId)
    {

        ContentValues values = new ContentValues();
        values.put("reference", reference);
        values.put("orderid", orderId);
        values.put("customerid", customerId);
        values.put("city", city);
        values.put("note", note);
        values.put("note_reference", noteReference);
        values.put("costcentre", costCentreId);
        values.put("sync", 0);
        return saveValues(reference, values);
    }

    /**
     * Queues a change of ride type for one trip and reports the outcome through the holder and the
     * latch, in the same way as updateNote.
     */
    public void updateRideType(final String customerId, final String city, final String reference, final String orderId, final int rideTypeId,
    	                       final CountDownLatch latch, final ValueHolder<Boolean> holder) {

        worker.post(new Runnable()
    	{
    		@Override
    		public void run()
    		{
                boolean status = updateRideTypeRow(customerId, city, reference, orderId, rideTypeId);
                if (!status) {
                    FileLogger.logError(LOG_TAG, "DB update type FAILED for trip: customerId = " + customerId + ", city = " + city
                            + ", reference = " + reference + ", orderid = " + orderId + ", type = " + rideTypeId);
                }
                if (holder != null) {
                    holder.value = status;
                }
                if (latch != null) {
                    latch.countDown();
                }
    		}
    		
    	});
    }

    /**
     * Like updateNoteRow, this resets sync to 0, which marks the changed trip for another sync
     * pass, and it relies on saveValues to insert the row if it is missing.
     */
    private boolean updateRideTypeRow(final String customerId, final String city, final String reference, final String orderId, final int rideTypeId)
    {
    	
        ContentValues values = new ContentValues();
        values.put("reference", reference);
        values.put("orderid", orderId);
        values.put("customerid", customerId);
        values.put("city", city);
        values.put("ridetype", rideTypeId);
        values.put("sync", 0);

        return saveValues(reference, values);
    }

    /**
     * Updates the row with this reference, or inserts the values as a new row when none matched.
     * Results: true when exactly one row was updated or the insert succeeded, and false when
     * replace returns -1, when more than one row matched, or when an SQLException is thrown.
     */
    private boolean saveValues(final String reference, ContentValues values)
    {
        boolean ret = true;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            // try to update trip, if it was updated successfully, do nothing
            int affectedRows = db.update("trips", values, "reference=?", new String[]{String.valueOf(reference)});

            // if none of rows were affected - we need insert
            if (affectedRows == 0) {
                // Status 2 is added only on the insert path, so an existing row keeps its status.
                // This put changes the ContentValues object that the caller passed in.
                values.put("status", 2);
                // replace returns the new row id, or -1 when the row could not be written, which
                // gives the boolean on the next line.
                long status = db.replace("trips", null, values);
                ret = status != -1;
            } else if (affectedRows == 1) {
                ret = true;
            } else {
                // Reached when the update matched two or more rows. Those rows have already been
                // changed when false is returned.
                ret = false;
            }
        } catch (SQLException e) {
            FileLogger.logErrorException(LOG_TAG, "Remove from table failed", e);
            ret = false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }


    /**
     * Queues deletion of every row with this reference. The holder receives true unless the delete
     * throws.
     */
    public void removeTrip(final String reference, final CountDownLatch latch, final ValueHolder<Boolean> holder)
    {
        worker.post(new Runnable()
        {
            @Override
            public void run()
            {
                boolean status = deleteTrip(reference);
                if (!status) {
                    FileLogger.logError(LOG_TAG, "DB remove Trip FAILED for reference = " + reference);
                }
                if (holder != null) {
                    holder.value = status;
                }
                if (latch != null) {
                    latch.countDown();
                }

            }

        });
    }

    private boolean deleteTrip(final String reference)
    {
        boolean ret = true;
        SQLiteDatabase db = null;
        try {
            // get database
            db = dbHelper.getWritableDatabase();
            // The number of deleted rows is not checked. Deleting a reference that is not stored
            // still counts as success.
            db.delete("trips", "reference=?", new String[]{String.valueOf(reference)});
        } catch (SQLException e) {
            ret = false;
            FileLogger.logErrorException(LOG_TAG, "Remove from table failed", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }

    /**
     * Get Trip from DB based on its reference
     */
    public void getTrip(final String reference, final CountDownLatch latch, final ValueHolder<Trip> holder)
    {
        // A null result is logged as a failure whether the reference is missing, the city is
        // unknown or the read threw, and the holder then receives null.
        worker.post(new Runnable()
        {
            @Override
            public void run()
            {
                Trip trip = queryTrip(reference);
                if (trip == null) {
                    FileLogger.logError(LOG_TAG, "DB get Trip FAILED for reference = " + reference);
                }
                if (holder != null) {
                    holder.value = trip;
                }
                if (latch != null) {
                    latch.countDown();
                }

            }

        });
    }

    /**
     * Query Trip from DB based on its reference
     */
    private Trip queryTrip(final String reference)
    {
        Trip ret = null;

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            // Only the first row matching the reference is turned into a Trip. If cursorToTrip
            // returns null for that row, null is returned even when other rows match.
            cursor = db.query("trips", TRIP_COLUMNS, "reference=?", new String[]{String.valueOf(reference)}, null, null, null);
            if (cursor.moveToFirst()) {
                ret = cursorToTrip(cursor);
            }
        } catch (SQLException e) {
            FileLogger.logErrorException(LOG_TAG, "Read from table failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return ret;
    }
    
    /**
     * Set Sync DB flag of a Trip.
     * If synced and the flag is 1 (syncing) - set it to 2 (synced);
     * If not synced - set it to 0 (unsynced);
     */
    public void setTripSynced(final String reference, final boolean synced, final CountDownLatch latch, final ValueHolder<Boolean> holder)
    {
        // Queues setSyncFlag and reports its boolean. With synced=true, false also covers a row
        // that was not in state 1.
        worker.post(new Runnable()
        {
            @Override
            public void run()
            {
                boolean status = setSyncFlag(reference, synced);
                if (!status) {
                    FileLogger.logError(LOG_TAG, "DB set Trip Sync FAILED for reference = " + reference + ", synced = " + synced);
                }
                if (holder != null) {
                    holder.value = status;
                }
                if (latch != null) {
                    latch.countDown();
                }

            }

        });
    }

    /**
     * Sync flag values are 0 (unsynced), 1 (claimed by claimTripToSync) and 2 (synced). Passing
     * synced=true only moves 1 to 2; passing false resets the flag to 0 on an existing row.
     */
    private boolean setSyncFlag(final String reference, final boolean synced)
    {
        boolean ret = true;
        
        // The synced path reads before it writes. Only a row already claimed (sync 1) may become
        // 2. For example, sync 1 becomes 2 and returns true; sync 0, or a missing row, stays
        // unchanged and returns false.
        if (synced)
        {
            Cursor cursor = null;
            SQLiteDatabase db = null;

            try
            {
                db = dbHelper.getWritableDatabase();
                cursor = db.query("trips", TRIP_COLUMNS, "reference=?", new String[]{String.valueOf(reference)}, null, null, null);
                // The getColumnIndex lookup for sync works because TRIP_COLUMNS includes sync.
                if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("sync")) == 1)
                {
                    ContentValues values = new ContentValues();
                    values.put("sync", 2);
                    int affectedRows = db.update("trips", values, "reference=?", new String[]{String.valueOf(reference)});
                    ret = (affectedRows == 1);
                }
                else
                {
                    ret = false;
                }
            }
            catch (SQLException e)
            {
                FileLogger.logErrorException(LOG_TAG, "Read from table failed", e);
                ret = false;
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }

                if (db != null)
                {
                    db.close();
                }
            }
        
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("sync", 0);
            // Only an existing row is updated; no row is inserted for an unknown reference.
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                // The result is true only when exactly one row was reset. A missing reference
                // gives 0 rows and false.
                ret = db.update("trips", values, "reference=?", new String[]{String.valueOf(reference)}) == 1;
            } catch (SQLException e) {
                FileLogger.logErrorException(LOG_TAG, "Update of table failed", e);
                ret = false;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        return ret;
    }

    /**
     * Get & claim trip for sync: picks the first trip of the customer whose sync flag is not 2 (synced)
     * and sets its flag to 1 (syncing)
     */
    public void getTripToSync(final String customerId, final CountDownLatch latch, final ValueHolder<Trip> holder)
    {
        // The holder receives null both when nothing is left to sync and when the claim failed.
        // Nothing is logged in either case.
        worker.post(new Runnable()
        {
            @Override
            public void run()
            {
                Trip trip = claimTripToSync(customerId);
                if (holder != null) {
                    holder.value = trip;
                }
                if (latch != null) {
                    latch.countDown();
                }

            }

        });
    }

    /**
     * Rows whose city is unknown are skipped; the first remaining row for the customer with a flag
     * other than 2 is claimed. Null is returned if no such row is left or the update does not hit
     * exactly one row.
     */
    private Trip claimTripToSync(final String customerId)
    {
        Trip ret = null;

        // prepare selection and selection args
        String selection = "customerid=? AND sync!='2'";

        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            // No order is given, so the row claimed first is whichever row SQLite returns first
            // among the customer's rows that are not synced.
            cursor = db.query("trips", TRIP_COLUMNS, selection, new String[]{String.valueOf(customerId)}, null, null, null);

            if (cursor.moveToFirst()) {
                Trip trip = cursorToTrip(cursor);
                // Moves forward past rows with an unknown city until a Trip is built or the cursor
                // is exhausted. For example, with rows [unknown city, known city], the second row
                // is claimed.
                while (trip == null && cursor.moveToNext()) {
                    trip = cursorToTrip(cursor);
                }
                if (trip != null) {
                    // The flag is set on the Trip object as well, so the caller receives a trip
                    // whose synced value (1) matches the row that was just written.
                    trip.setSynced(1);
                    ContentValues values = new ContentValues();
                    values.put("sync", trip.getSynced());
                    // The claim is keyed by the trip's reference. If more than one row shares that
                    // reference, affectedRows exceeds 1 and null is returned, although those rows
                    // have already been set to 1.
                    int affectedRows = db.update("trips", values, "reference=?", new String[]{String.valueOf(trip.getReference())});
                    if (affectedRows == 1) {
                        ret = trip;
                    }

                }

            }
        } catch (SQLException e) {
            FileLogger.logErrorException(LOG_TAG, "DB get Trip to Sync FAILED for customerId = " + customerId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return ret;
    }

    /**
     * Get trips by rideType (trips with status 2 or 3 excluded)
     */
    public void getTripsByRideType(final String customerId, final int rideType, final CountDownLatch latch, final ValueHolder<List<Trip>> holder)
    {
        // The holder receives the list built by queryTripsByRideType, which is null when the query
        // threw. Otherwise it is a list that may be empty.
        worker.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<Trip> ret = queryTripsByRideType(customerId, rideType);
                if (holder != null) {
                    holder.value = ret;
                }
                if (latch != null) {
                    latch.countDown();
                }

            }
            
        });
    }

    /**
     * The holder receives the customer's trips with status 3 in ascending timestamp order. This is
     * exactly the status that getTripsByRideType leaves out.
     */
    public void getUpcomingTrips(final String customerId, final CountDownLatch latch, final ValueHolder<List<Trip>> holder)
    {
        worker.post(new Runnable() {
            @Override
            public void run() {
                List<Trip> ret = queryUpcomingTrips(customerId);
                if (holder != null) {
                    holder.value = ret;
                }
                if (latch != null) {
                    latch.countDown();
                }
            }
        });
    }

    /**
     * Opens the database before the try block and closes it in finally. An SQLException during the
     * read gives an empty list rather than null.
     */
    private List<Trip> queryUpcomingTrips(String customerId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            return readUpcomingTrips(customerId, db);
        } catch (SQLException e) {
            FileLogger.logErrorException(LOG_TAG, "Reading upcoming trips list from DB failed for customerId = " + customerId, e);
            return Collections.emptyList();
        } finally {
            db.close();
        }
    }

    /**
     * Uses a database handle owned by the caller. Only the cursor is closed here.
     */
    private List<Trip> readUpcomingTrips(String customerId, SQLiteDatabase db) {
        List<Trip> upcomingTrips = new ArrayList<>();
        // Filters on the customer and status 3 and sorts by timestamp, oldest first. Rows with an
        // unknown city are dropped by cursorToTrip.
        Cursor cursor = db.query(
                "trips", TRIP_COLUMNS,
                "customerid=? AND status=?",
                new String[]{customerId, String.valueOf(3)},
                null, null, "timestamp"
        );
        try {
            if (cursor.moveToFirst()) {
                do {
                    Trip trip = cursorToTrip(cursor);
                    if (trip != null) {
                        upcomingTrips.add(trip);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return upcomingTrips;
    }

    /**
     * Returns the customer's trips whose status is neither 2 nor 3, newest first, optionally
     * filtered by ride type. Rows with an unknown city are dropped.
     */
    private List<Trip> queryTripsByRideType(final String customerId, final int rideType)
    {
        List<Trip> trips = new ArrayList<>(32);
        String selection = "customerid=? AND status!=2 AND status!=3";
        // ALL adds no ride-type filter. PERSONAL matches every ride type except BUSINESS. Any
        // other id matches exactly. For example, passing the BUSINESS id appends "AND ridetype="
        // followed by that id.
        if (rideType != Trip.RideType.ALL.getId()) {
            if (rideType == Trip.RideType.PERSONAL.getId()) {
                selection += " AND ridetype!=" + Trip.RideType.BUSINESS.getId();
            } else {
                // rideType is an int, so concatenating it into the selection yields a numeric
                // literal. The customer id is still bound as a selection argument.
                selection += " AND ridetype=" + rideType;
            }
        }

        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getReadableDatabase();
            // The sort order is timestamp DESC, so the most recent trip comes first in the
            // returned list.
            cursor = db.query("trips", TRIP_COLUMNS, selection, new String[]{String.valueOf(customerId)}, null, null, "timestamp DESC");
            if (cursor.moveToFirst()) {
                do {
                    Trip trip = cursorToTrip(cursor);
                    if (trip != null) {
                        trips.add(trip);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            FileLogger.logErrorException(LOG_TAG, "Reading trips list from DB failed for customerId = " + customerId + ", ridetype = " + rideType, e);
            // On an SQLException this method returns null instead of the partly filled list. That
            // differs from queryUpcomingTrips, which returns an empty list.
            trips = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return trips;
    }

    // rewrites the stored trips: strips a leading minus from totals and fills in a missing city from the currency
    public static void migrateLegacyTrips(SQLiteDatabase db)
    {

        // columns to read
        String[] columns = {
                "customerid",     //0
                "rating",         //1
                "timestamp",      //2
                "ridetype",       //3
                "reference",      //4
                "addressline1",   //5
                "addressline2",   //6
                "destination1",   //7
                "destination2",   //8
                "note",           //9
                "city",           //10
                "currency",       //11
                "meter",          //12
                "tip",            //13
                "credit",         //14
                "hailofee",       //15
                "total",          //16
                "paymenttype",    //17
                "drivername",     //18
                "driverphone",    //19
                "status",         //20
        };

        // Works on a database handle that the caller supplies and keeps open. Only the cursor is
        // closed here.
        Cursor cursor = null;
        try
        {
            // Reads every row with the positional column list above. The indices in the getString
            // and getInt calls below must stay aligned with that array.
            cursor = db.query("trips", columns, null, null, null, null, null);
            if (cursor.moveToFirst())
            {
                do
                {
                    // The columns that the legacy read does not cover (order id, note reference
                    // and the trailing fields) are passed as null, empty string, 0 or false.
                    Trip trip = new Trip(
                            cursor.getString(0), cursor.getInt(1), cursor.getLong(2), Trip.RideType.fromId(cursor.getInt(3)),
                            cursor.getString(4), null, cursor.getString(5), cursor.getString(6),
                            cursor.getString(7), cursor.getString(8), cursor.getString(9), null, cursor.getString(10),
                            cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14),
                            cursor.getString(15), "", cursor.getString(16), cursor.getString(17), cursor.getString(18),
                            cursor.getString(19), cursor.getInt(20),
                            0, false, null, false, null
                    );

                    String total = trip.getTotal();

                    // Removes one leading minus sign from the total. For example, "-12.50" becomes
                    // "12.50", while "12.50" and null are left as they are.
                    if (total != null && total.startsWith("-"))
                    {
                        total = total.substring(1);
                        trip.setTotal(total);
                    }

                    // try to determine City according to currency type
                    // defaulting to LON
                    if (trip.getCity() == null)
                    {
                        // A missing city is derived from the currency: CAD gives TOR, EUR gives
                        // DUB, and any other currency, including null, gives LON.
                        String city = "LON";

                        String currency = trip.getCurrency();

                        if (currency != null)
                        {
                            if (currency.equals("CAD"))
                            {
                                city = "TOR";
                            }

                            else if (currency.equals("EUR"))
                            {
                                city = "DUB";
                            }

                        }

                        trip.setCity(city);
                    }

                    // Only the legacy columns are written back. orderid, note_reference, sync,
                    // metadata and costcentre are not put.
                    ContentValues values = new ContentValues();
                    values.put("reference", trip.getReference());
                    values.put("customerid", trip.getCustomerId());
                    values.put("rating", trip.getRating());
                    values.put("timestamp", trip.getTimestamp());
                    values.put("ridetype", trip.getRideType().getId());
                    values.put("addressline1", trip.getAddressLine1());
                    values.put("addressline2", trip.getAddressLine2());
                    values.put("destination1", trip.getDestination1());
                    values.put("destination2", trip.getDestination2());
                    values.put("note", trip.getNote());
                    values.put("city", trip.getCity());
                    values.put("currency", trip.getCurrency());
                    values.put("meter", trip.getMeter());
                    values.put("tip", trip.getTip());
                    values.put("credit", trip.getCredit());
                    values.put("hailofee", trip.getHailoFee());
                    values.put("total", trip.getTotal());
                    values.put("paymenttype", trip.getPaymentType());
                    values.put("drivername", trip.getDriverName());
                    values.put("driverphone", trip.getDriverPhone());
                    values.put("status", trip.getStatus());
                    // Writes each rebuilt row with replace inside the cursor loop. An SQLException
                    // anywhere stops the loop and is only logged, so rows already written stay
                    // changed.
                    db.replace("trips", null, values);
                }
                while (cursor.moveToNext());
            }
        }

        catch (SQLException e)
        {
            FileLogger.logErrorException(LOG_TAG, "Read from table failed", e);
        }

        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

        }

    }

}
