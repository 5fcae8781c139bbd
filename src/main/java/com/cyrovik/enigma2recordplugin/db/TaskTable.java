/*
 * Persists pending record and delete tasks for timers in the TaskDb table. Each row is tied to a
 * service row by serviceId and tagged with a task code of 0 for record or 1 for delete.
 * Profile-wide readers filter through an inner join to the services table, while single lookups,
 * deletes and reason updates identify a row by its start time, end time and service id. Every
 * insert through addTask recomputes the earliest future start time and stores it in shared
 * preferences, so that value follows the table after each add. onUpgrade migrates tables older
 * than version 3 from string service references to numeric service ids.
 */
package com.cyrovik.enigma2recordplugin.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyrovik.enigma2recordplugin.Enigma2Timer;
import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.PluginService;
import com.cyrovik.enigma2recordplugin.ServiceDeadException;

import java.util.ArrayList;
import java.util.List;

public class TaskTable extends BasicTable
{
    private static final String TAG = TaskTable.class.getSimpleName();
    /**
     * Task codes stored in the task column; getTasks rejects any other value, and the readers
     * treat a stored TASK_RECORD as a timer set to record.
     */
    protected static final int TASK_RECORD = 0;
    protected static final int TASK_DELETE = 1;

    protected static final String TABLE_NAME = "TaskDb";
    protected static final String COLUMN_SERVICE_ID = "serviceId";
    protected static final String COLUMN_TIMER_TITLE = "timerTitle";
    protected static final String COLUMN_TIMER_DESCRIPTION = "timerDescription";
    protected static final String COLUMN_START_TIME = "startTime";
    protected static final String COLUMN_END_TIME = "endTime";
    protected static final String COLUMN_FAILED_REASON = "failedReason";
    protected static final String COLUMN_AFTER_EVENT = "afterEvent";
    protected static final String COLUMN_LOCATION = "location";
    protected static final String COLUMN_TASK = "task";
    /**
     * Start and end times are stored in seconds, since saveNextTaskBegin compares them against the
     * current time divided by 1000.
     */
    protected static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY ," +
                    COLUMN_SERVICE_ID + " INTEGER," +
                    COLUMN_TIMER_TITLE + " TEXT," +
                    COLUMN_TIMER_DESCRIPTION + " TEXT," +
                    COLUMN_START_TIME + " LONG," +
                    COLUMN_END_TIME + " LONG," +
                    COLUMN_FAILED_REASON + " TEXT," +
                    COLUMN_AFTER_EVENT + " INTEGER," +
                    COLUMN_LOCATION + " TEXT," +
                    COLUMN_TASK + " INTEGER)";


    public TaskTable(Context context) {
        super(context);
    }

    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when crossing version 3 from below, for example 2 to 3 or 1 to 4, and not for
        // 3 to 4.
        if(oldVersion < 3 && newVersion >= 3){
            String column_serviceId_old = "sRef";
            String column_service_id = "serviceId";

            // The new columns are added before any row is rewritten, because the loop below writes
            // serviceId, afterEvent and location values into them.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_LOCATION + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_AFTER_EVENT + " INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + column_service_id + " INTEGER");

            ServiceTable serviceTable = new ServiceTable(context);

            // The query is distinct, so each old reference string is looked up once even if
            // several tasks share it; the values are collected and the cursor closed before rows
            // are updated or deleted.
            Cursor cursor = db.query(true, TABLE_NAME, new String[]{column_serviceId_old}, null, null, null, null, null, null);
            List<String> serviceRefs = new ArrayList<String>();
            if(cursor != null){
                while(cursor.moveToNext()){
                    String serviceRef =  cursor.getString(0);
                    serviceRefs.add(serviceRef);
                }
                cursor.close();
            }

            for(String serviceRef: serviceRefs){
                // Maps the old reference to a numeric service id using the database handle being
                // upgraded; a negative result means no matching service.
                long id = serviceTable.getServiceIdFromServiceReference(serviceRef, 0, db);
                String where = column_serviceId_old + " = ?";
                String[] whereArgs = {serviceRef};
                // Rows with a resolved service get the new id plus fixed values 3 for afterEvent
                // and -1 for location; rows whose reference resolves to no service are deleted,
                // since the join-based readers could not return them anyway.
                if(id >= 0) {
                    ContentValues cv = new ContentValues();
                    cv.put(column_service_id, id);
                    cv.put(COLUMN_AFTER_EVENT, 3);
                    cv.put(COLUMN_LOCATION, -1);
                    Log_.data(TAG, "Update sRef " + serviceRef + " to " + id, context);
                    db.update(TABLE_NAME, cv, where, whereArgs);
                }else{
                    Log_.data(TAG, "delete sRef " + serviceRef, context);
                    db.delete(TABLE_NAME, where, whereArgs);
                }

            }

            //DROP column
            db.execSQL("CREATE TABLE backup (_id INTEGER PRIMARY KEY ," +
                    column_service_id + " INTEGER," +
                    COLUMN_TIMER_TITLE + " TEXT," +
                    COLUMN_TIMER_DESCRIPTION + " TEXT," +
                    COLUMN_START_TIME + " LONG," +
                    COLUMN_END_TIME + " LONG," +
                    COLUMN_FAILED_REASON + " TEXT," +
                    COLUMN_AFTER_EVENT + " INTEGER," +
                    COLUMN_LOCATION + " TEXT," +
                    COLUMN_TASK + " INTEGER)");

            // Copies every column except _id and the old reference column into backup, so the old
            // column is left behind and rows receive fresh _id values from the new primary key.
            db.execSQL("INSERT INTO backup (" +
                    column_service_id + "," +
                    COLUMN_TIMER_TITLE + ","+
                    COLUMN_TIMER_DESCRIPTION + ","+
                    COLUMN_START_TIME + ","+
                    COLUMN_END_TIME + ","+
                    COLUMN_FAILED_REASON + ","+
                    COLUMN_AFTER_EVENT + ","+
                    COLUMN_LOCATION + ","+
                    COLUMN_TASK +
                    ") SELECT " +
                    column_service_id + "," +
                    COLUMN_TIMER_TITLE + ","+
                    COLUMN_TIMER_DESCRIPTION + ","+
                    COLUMN_START_TIME + ","+
                    COLUMN_END_TIME + ","+
                    COLUMN_FAILED_REASON + ","+
                    COLUMN_AFTER_EVENT + ","+
                    COLUMN_LOCATION + ","+
                    COLUMN_TASK +
                    " FROM " +
                    TABLE_NAME);
            // The original table is dropped only after the copy succeeds; backup then takes its
            // name, giving the same layout as SQL_CREATE_ENTRIES.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            db.execSQL("ALTER TABLE backup RENAME TO " + TABLE_NAME);
        }
    }

    /**
     * Returns the record tasks of services belonging to the given profile; getTasksToDelete does
     * the same for delete tasks.
     */
    public List<Enigma2Timer> getTasksToRecord(long profileId){
        return getTasks(TASK_RECORD, profileId);
    }

    public List<Enigma2Timer> getTasksToDelete(long profileId){
        return getTasks(TASK_DELETE, profileId);
    }

    /**
     * Builds one Enigma2Timer per joined row; tasks whose serviceId has no services row, or whose
     * service belongs to another profile, are left out, and an empty list is returned when nothing
     * matches.
     */
    private List<Enigma2Timer> getTasks(int task, long profileId){
        if(task != TASK_DELETE && task != TASK_RECORD){
            throw new IllegalArgumentException("Illegal task " + task);
        }
        SQLiteDatabase db = getReadableDatabase();

        // The column order in this select fixes the cursor indexes read below: 0 title, 1
        // serviceId, 2 start, 3 end, 4 description, 5 failed reason, 6 afterEvent, 7 location.
        String query = "SELECT " +
                TABLE_NAME + "." + COLUMN_TIMER_TITLE + "," +
                TABLE_NAME + "." + COLUMN_SERVICE_ID + "," +
                TABLE_NAME + "." + COLUMN_START_TIME + "," +
                TABLE_NAME + "." + COLUMN_END_TIME + "," +
                TABLE_NAME + "." + COLUMN_TIMER_DESCRIPTION + "," +
                TABLE_NAME + "." + COLUMN_FAILED_REASON + "," +
                TABLE_NAME + "." + COLUMN_AFTER_EVENT + "," +
                TABLE_NAME + "." + COLUMN_LOCATION +
                " FROM " + TABLE_NAME + " INNER JOIN services" +
                " ON " + TABLE_NAME + "." + COLUMN_SERVICE_ID + " = services._id" +
                " WHERE services.profileId = ? AND " + TABLE_NAME + "." + COLUMN_TASK + " = ?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(profileId), String.valueOf(task)});
        List<Enigma2Timer> timers = new ArrayList<Enigma2Timer>();
        if(cursor != null){
            while(cursor.moveToNext()){
                String title = cursor.getString(0);
                long startTime = cursor.getLong(2);
                long endTime = cursor.getLong(3);
                String description = cursor.getString(4);
                String failedReason = cursor.getString(5);
                long serviceId = cursor.getLong(1);
                int afterevent = cursor.getInt(6);
                String location = cursor.getString(7);

                // The record flag comes from the requested task rather than from the row, which
                // gives the same result because the query already filters on that task code.
                Enigma2Timer timer = new Enigma2Timer(
                        startTime,
                        endTime,
                        title,
                        description,
                        afterevent,
                        location,
                        failedReason,
                        task == TASK_RECORD,
                        serviceId);
                timers.add(timer);
            }
            cursor.close();
        }
        return timers;
    }

    /**
     * Counts rows across all profiles and both task codes; returns 0 when the query yields no
     * cursor or no row.
     */
    public int getTasksCount(){
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT COUNT(*) FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor != null && cursor.moveToNext()){
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Counts record and delete tasks together for one profile, and only those whose service row
     * exists in services.
     */
    public int getTasksCount(long profileId){
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT COUNT(*)" +
                " FROM " + TABLE_NAME + " INNER JOIN services" +
                " ON " + TABLE_NAME + "." + COLUMN_SERVICE_ID + " = services._id" +
                " WHERE services.profileId = ?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(profileId)});
        if(cursor != null && cursor.moveToNext()){
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Inserts one row without checking for an existing row with the same start, end and service,
     * so duplicates can arise, and the later deletes by those fields remove all of them.
     */
    protected void addTask(long start, long end, String title, String description, String failedReason,int task, long serviceId, long locationId, int afterevent){
        SQLiteDatabase db = getWriteableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TASK, task);
        cv.put(COLUMN_END_TIME, end);
        cv.put(COLUMN_START_TIME, start);
        cv.put(COLUMN_SERVICE_ID, serviceId);
        cv.put(COLUMN_TIMER_DESCRIPTION, description);
        cv.put(COLUMN_TIMER_TITLE, title);
        cv.put(COLUMN_FAILED_REASON, failedReason);
        cv.put(COLUMN_AFTER_EVENT, afterevent);
        // Only a positive locationId is turned into a location string through the running
        // PluginService. For -1, as passed by addTaskToDelete, or when ServiceDeadException is
        // caught, the location column stays null.
        if(locationId > 0){
            try {
                String location = PluginService.getInstance().getProfileManager().getLocationById(locationId);
                cv.put(COLUMN_LOCATION, location);
            } catch (ServiceDeadException e) {
                e.printStackTrace();
            }
        }
        db.insert(TABLE_NAME, null, cv);
        // Refreshes the stored next start time after every insert so that it takes the new row
        // into account.
        saveNextTaskBegin();
    }

    /**
     * Finds the smallest start time strictly after now, across tasks of every profile and both
     * codes, and stores it in milliseconds under nextFailedTimer; with no future task the key is
     * removed from the prefs file instead. Example: now 4000 s and starts 3500, 5000 and 7000 give
     * 5000, stored as 5000000 ms.
     */
    public void saveNextTaskBegin(){
        SQLiteDatabase db = getReadableDatabase();
        // Converts milliseconds to seconds to match the stored start times; a task starting
        // exactly now is not picked because the comparison is strict.
        long now = System.currentTimeMillis() / 1000; //seconds
        String where = COLUMN_START_TIME + " > ?";
        String[] args = {String.valueOf(now)};
        String groupBy = null;
        String having = null;
        String orderBy = COLUMN_START_TIME + " ASC";
        String limit = "1";

        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_START_TIME}, where, args, groupBy, having, orderBy, limit);
        if(cursor != null && cursor.moveToNext()){
            long time = cursor.getLong(0);
            // Multiplied back by 1000 because the preference time is kept in milliseconds.
            PluginService.setPreferenceTime(context, "nextFailedTimer", time * 1000, -1);
        }else{
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove("nextFailedTimer");
            // commit writes the removal synchronously before returning.
            edit.commit();
        }
        if(cursor != null){
            cursor.close();
        }
    }

    public void addTaskToRecord(long start, long end, String title, String description, String failedReason, long serviceId, long locationId, int afterEvent){
        addTask(start, end, title, description, failedReason, TASK_RECORD, serviceId, locationId, afterEvent);
    }
    /**
     * Delete tasks carry no location and an afterEvent of 0.
     */
    public void addTaskToDelete(long start, long end, String title, String description, String failedReason, long serviceId){
        addTask(start, end, title, description, failedReason, TASK_DELETE, serviceId, -1, 0);
    }
    public void deleteTaskToRecord(long start, long end, long serviceId){
        deleteTask(start, end, TASK_RECORD, serviceId);
    }
    public void deleteTaskToDelete(long start, long end, long serviceId){
        deleteTask(start, end, TASK_DELETE, serviceId);
    }

    /**
     * Removes every row that matches task code, service, start and end exactly; nothing happens if
     * none match.
     */
    private void deleteTask(long start, long end, int task, long serviceId){
        SQLiteDatabase db = getWriteableDatabase();

        String selection = COLUMN_TASK + "=" + task + " AND " + COLUMN_SERVICE_ID + "=\"" + serviceId + "\" AND " + COLUMN_START_TIME + "=" + start + " AND " + COLUMN_END_TIME + "=" + end;
        db.delete(TABLE_NAME, selection, null);
    }

    /**
     * Returns the first row whose start, end and service match exactly, whatever its task code, or
     * null if none does; isSetToRecord tells which kind of task it was.
     */
    public Enigma2Timer getTimerTask(long serviceId, long start, long end){
        SQLiteDatabase db = getReadableDatabase();

        String[] columns = {
                COLUMN_TIMER_TITLE,
                COLUMN_START_TIME,
                COLUMN_END_TIME,
                COLUMN_TIMER_DESCRIPTION,
                COLUMN_FAILED_REASON,
                COLUMN_TASK
        };
        String selection = COLUMN_START_TIME + " = ? AND " + COLUMN_END_TIME + " = ? AND " +COLUMN_SERVICE_ID + " = ?";
        String[] selectionArgs = {
                String.valueOf(start),
                String.valueOf(end),
                String.valueOf(serviceId)
        };

        Log.d("TaskTable", "START " + start + " END " + end + " serviceId " + serviceId);

        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
        Enigma2Timer timer = null;
        if(cursor.moveToNext()){ //Should never have more than one result
            String title = cursor.getString(0);
            long time_start = cursor.getLong(1);
            long time_end = cursor.getLong(2);
            String description = cursor.getString(3);
            String failedReason = cursor.getString(4);
            boolean isSetToRecord = cursor.getInt(5) == TASK_RECORD;

            // Only title, times, description, failed reason and task code are read, so the row's
            // afterEvent and location are not carried into the returned timer; the remaining
            // constructor arguments are constants.
            timer = new Enigma2Timer(time_start, time_end, title, description, false, false, 0, 0, 0, null, failedReason, isSetToRecord, serviceId);
        }
        cursor.close();
        return timer;
    }

    /**
     * Returns the tasks of the given service that start at or before start and end at or after end
     */
    public List<Enigma2Timer> getTimerTaskInRange(long serviceId, long start, long end){
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {
                COLUMN_TIMER_TITLE,
                COLUMN_START_TIME,
                COLUMN_END_TIME,
                COLUMN_TIMER_DESCRIPTION,
                COLUMN_FAILED_REASON,
                COLUMN_TASK
        };
        // Example: a stored task from 100 to 200 matches a query for 120 to 180, but not one for
        // 90 to 180, because 100 is greater than 90.
        String selection = COLUMN_START_TIME + " <= ? AND " + COLUMN_END_TIME + " >= ? AND " + COLUMN_SERVICE_ID + " = ?";
        String[] selectionArgs = {
                String.valueOf(start),
                String.valueOf(end),
                String.valueOf(serviceId)
        };

        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
        List<Enigma2Timer> timers = new ArrayList<Enigma2Timer>();
        while(cursor.moveToNext()){
            String title = cursor.getString(0);
            long time_start = cursor.getLong(1);
            long time_end = cursor.getLong(2);
            String description = cursor.getString(3);
            String failedReason = cursor.getString(4);
            boolean isSetToRecord = cursor.getInt(5) == TASK_RECORD;

            Enigma2Timer timer = new Enigma2Timer(time_start, time_end, title, description, false, false, 0, 0, 0, null, failedReason, isSetToRecord, serviceId);
            timers.add(timer);
        }
        cursor.close();
        return timers;
    }

    /**
     * Sets the failed reason on every row with this start, end and service, record and delete
     * tasks alike; no row is inserted if none matches.
     */
    public void setReasonForTask(long serviceId, long start, long end, String reason){
        SQLiteDatabase db = getWriteableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_FAILED_REASON, reason);

        String where = COLUMN_START_TIME + " = " + start + " AND " + COLUMN_END_TIME + " = " + end + " AND " + COLUMN_SERVICE_ID + " = " + serviceId;
        db.update(TABLE_NAME, cv, where, null);
    }

    @Override
    protected String getCreateTableString() {
        return SQL_CREATE_ENTRIES;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Removes tasks of both codes whose service belongs to the profile. The subquery reads
     * services, so this must run before that profile's service rows are deleted, or its tasks will
     * no longer match.
     */
    public void deleteAllTasksFromProfile(long id) {
        SQLiteDatabase db = getWriteableDatabase();

        String query = "DELETE FROM " + TABLE_NAME +
                " WHERE " + COLUMN_SERVICE_ID + " IN (" +
                "SELECT _id FROM services WHERE profileId = " + id + " )";

        db.execSQL(query);
    }
}
