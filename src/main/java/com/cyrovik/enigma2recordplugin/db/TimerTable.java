/*
 * Caches timers per profile in the timer table, each row linked to a service by serviceId, and
 * reads them back as Enigma2Timer objects. Profile-wide reads and deletes go through the services
 * table, selecting rows whose service has the given profileId, while single deletes and time
 * lookups match on start, end and service id. setTimers and addTimer write the same set of
 * columns. Boolean flags are stored as integers and read back with a non-zero test. Upgrading from
 * below version 3 discards all cached timers.
 */
package com.cyrovik.enigma2recordplugin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrovik.enigma2recordplugin.Enigma2Timer;

import java.util.ArrayList;
import java.util.List;

public class TimerTable extends BasicTable
{
    private static final String TAG = TimerTable.class.getSimpleName();

    protected static final String TABLE_NAME = "timer";
    protected static final String COLUMN_SERVICE_ID = "serviceId";
    protected static final String COLUMN_NAME = "name";
    protected static final String COLUMN_DESCRIPTION = "description";
    protected static final String COLUMN_START_TIME = "starttime";
    protected static final String COLUMN_END_TIME = "endtime";
    protected static final String COLUMN_REPEATED = "repeated";
    protected static final String COLUMN_DISABLED = "disabled";
    protected static final String COLUMN_JUST_PLAY = "justplay";
    protected static final String COLUMN_EIT = "eit";
    protected static final String COLUMN_AFTER_EVENT = "afterevent";
    protected static final String COLUMN_LOCATION = "location";
    protected static final String SQL_CREATE_ENTRIES=
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    "_id INT PRIMARY KEY," +
                    COLUMN_NAME + " TEXT," +
                    COLUMN_DESCRIPTION + " TEXT," +
                    COLUMN_START_TIME + " LONG," +
                    COLUMN_END_TIME + " LONG," +
                    COLUMN_DISABLED + " INTEGER," +
                    COLUMN_REPEATED + " INTEGER," +
                    COLUMN_EIT + " LONG," +
                    COLUMN_JUST_PLAY + " INTEGER," +
                    COLUMN_AFTER_EVENT + " INTEGER," +
                    COLUMN_LOCATION + " TEXT," +
                    COLUMN_SERVICE_ID + " INTEGER )";

    public TimerTable(Context context) {
        super(context);
    }

    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion < 3 && newVersion >= 3){
            //old timer rows are dropped and the table is recreated
            deleteTable(db);
            createTable(db);
        }
    }

    /**
     * Replaces the profile's timers: existing rows are deleted first, so an empty list leaves the
     * profile with none.
     */
    public void setTimers(List<Enigma2Timer> timers, long profileId){
        // The delete selects through services, so it only removes timers whose service id belongs
        // to this profile in services; other rows stay.
        deleteAllTimerFromProfile(profileId);
        SQLiteDatabase db = getWriteableDatabase();
        // Each timer becomes one row; its service id must point to a services row of the profile,
        // or getAllTimers and the profile delete will not find it.
        for(Enigma2Timer timer: timers){
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NAME, timer.getTitle());
            cv.put(COLUMN_DESCRIPTION, timer.getDescription());
            cv.put(COLUMN_START_TIME, timer.getStartTime());
            cv.put(COLUMN_END_TIME, timer.getEndTime());
            cv.put(COLUMN_REPEATED, timer.getRepeated());
            cv.put(COLUMN_AFTER_EVENT, timer.getAfterevent());
            // ContentValues stores the boolean, which SQLite keeps as 1 or 0; the readers turn it
            // back into a flag with a non-zero test.
            cv.put(COLUMN_DISABLED, timer.isDisabled());
            cv.put(COLUMN_EIT, timer.getEit());
            cv.put(COLUMN_JUST_PLAY, timer.isJustPlay());
            cv.put(COLUMN_LOCATION, timer.getLocation());
            cv.put(COLUMN_SERVICE_ID, timer.getServiceId());
            db.insert(TABLE_NAME, null, cv);
        }
    }

    /**
     * Returns timers of every service whose services row has the given profileId, in no defined
     * order; timers pointing to missing services are left out, and an empty list is returned when
     * none match.
     */
    public List<Enigma2Timer> getAllTimers(long profileId){
        SQLiteDatabase db = getReadableDatabase();
        // The select order fixes the cursor indexes below: 0 name, 1 start, 2 end, 3 repeated, 4
        // description, 5 disabled, 6 justPlay, 7 eit, 8 afterEvent, 9 location, 10 serviceId.
        String query = "SELECT " +
                TABLE_NAME + "." + COLUMN_NAME + "," +
                TABLE_NAME + "." + COLUMN_START_TIME + "," +
                TABLE_NAME + "." + COLUMN_END_TIME + "," +
                TABLE_NAME + "." + COLUMN_REPEATED + "," +
                TABLE_NAME + "." + COLUMN_DESCRIPTION + "," +
                TABLE_NAME + "." + COLUMN_DISABLED + "," +
                TABLE_NAME + "." + COLUMN_JUST_PLAY + "," +
                TABLE_NAME + "." + COLUMN_EIT + "," +
                TABLE_NAME + "." + COLUMN_AFTER_EVENT + "," +
                TABLE_NAME + "." + COLUMN_LOCATION + "," +
                TABLE_NAME + "." + COLUMN_SERVICE_ID +
                " FROM " + TABLE_NAME + " INNER JOIN services" +
                " ON " + TABLE_NAME + "." + COLUMN_SERVICE_ID + " = services._id" +
                " WHERE services.profileId = ?";

        String[] args = {String.valueOf(profileId)};
        Cursor cursor = db.rawQuery(query, args);
        List<Enigma2Timer> timers = new ArrayList<Enigma2Timer>();
        if(cursor != null){
            while(cursor.moveToNext()){
                String name = cursor.getString(0);
                long start = cursor.getLong(1);
                long end = cursor.getLong(2);
                int repeated = cursor.getInt(3);
                String description = cursor.getString(4);
                boolean disabled = cursor.getInt(5) != 0;
                boolean justPlay = cursor.getInt(6) != 0;
                int eit = cursor.getInt(7);
                int afterEvent = cursor.getInt(8);
                String location = cursor.getString(9);
                long serviceId = cursor.getLong(10);

                Enigma2Timer timer = new Enigma2Timer(
                        start,
                        end,
                        name,
                        description,
                        disabled,
                        justPlay,
                        eit,
                        repeated,
                        afterEvent,
                        location,
                        serviceId);
                timers.add(timer);
            }
            cursor.close();
        }
        return timers;
    }

    /**
     * Does not join services, so it matches on service id alone regardless of profile. Example: a
     * timer from 100 to 200 is returned for 150 to 160 but not for 150 to 250.
     */
    public List<Enigma2Timer> getTimerForTime(long serviceId, long start, long end){
        SQLiteDatabase db = getReadableDatabase();
        // timers of the service that start at or before start and end at or after end
        String[] columns = {
                COLUMN_NAME,
                COLUMN_START_TIME,
                COLUMN_END_TIME,
                COLUMN_REPEATED,
                COLUMN_DESCRIPTION,
                COLUMN_DISABLED,
                COLUMN_JUST_PLAY,
                COLUMN_EIT,
                COLUMN_AFTER_EVENT,
                COLUMN_LOCATION
        };
        String selection = COLUMN_START_TIME + " <= ? AND " + COLUMN_END_TIME + " >= ? AND " + COLUMN_SERVICE_ID + " = ?";
        String[] selectionArgs = {
                String.valueOf(start),
                String.valueOf(end),
                String.valueOf(serviceId)
        };

        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
        List<Enigma2Timer> timers = new ArrayList<Enigma2Timer>();
        if(cursor != null){
            while(cursor.moveToNext()){
                String name = cursor.getString(0);
                long startTime = cursor.getLong(1);
                long endTime = cursor.getLong(2);
                int repeated = cursor.getInt(3);
                String description = cursor.getString(4);
                boolean disabled = cursor.getInt(5) != 0;
                boolean justPlay = cursor.getInt(6) != 0;
                int eit = cursor.getInt(7);
                int afterEvent = cursor.getInt(8);
                String location = cursor.getString(9);

                // The service id comes from the argument rather than the row, which is the same
                // value because the selection matched on it.
                Enigma2Timer timer = new Enigma2Timer(
                        startTime,
                        endTime,
                        name,
                        description,
                        disabled,
                        justPlay,
                        eit,
                        repeated,
                        afterEvent,
                        location,
                        serviceId);
                timers.add(timer);
            }
            cursor.close();
        }
        return timers;
    }

    /**
     * Adds one row without removing an existing timer with the same start, end and service, so
     * repeated calls create duplicates.
     */
    public void addTimer(Enigma2Timer timer){
        SQLiteDatabase db = getWriteableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME, timer.getTitle());
        cv.put(COLUMN_DESCRIPTION, timer.getDescription());
        cv.put(COLUMN_START_TIME, timer.getStartTime());
        cv.put(COLUMN_END_TIME, timer.getEndTime());
        cv.put(COLUMN_REPEATED, timer.getRepeated());
        cv.put(COLUMN_AFTER_EVENT, timer.getAfterevent());
        cv.put(COLUMN_DISABLED, timer.isDisabled());
        cv.put(COLUMN_EIT, timer.getEit());
        cv.put(COLUMN_JUST_PLAY, timer.isJustPlay());
        cv.put(COLUMN_LOCATION, timer.getLocation());
        cv.put(COLUMN_SERVICE_ID, timer.getServiceId());

        db.insert(TABLE_NAME, null, cv);
    }

    /**
     * Deletes every row matching the timer's start, end and service id, duplicates included; the
     * timer's other fields are ignored.
     */
    public void deleteTimer(Enigma2Timer timer){
        SQLiteDatabase db = getWriteableDatabase();
        String where = COLUMN_START_TIME + " = " + timer.getStartTime() + " AND " + COLUMN_END_TIME + " = " + timer.getEndTime() + " AND " + COLUMN_SERVICE_ID + " = '" + timer.getServiceId() + "'";
        db.delete(TABLE_NAME, where, null);
    }

    /**
     * Must run while the profile's services rows still exist, since the subquery takes the service
     * ids from services.
     */
    public void deleteAllTimerFromProfile(long profileId){
        SQLiteDatabase db = getWriteableDatabase();
        String query = "DELETE FROM " + TABLE_NAME +
                " WHERE " + COLUMN_SERVICE_ID + " IN (" +
                "SELECT _id FROM services WHERE profileId = " + profileId + " )";

        db.execSQL(query);
    }

    @Override
    protected String getCreateTableString() {
        return SQL_CREATE_ENTRIES;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }
}
