/*
 * Stores the tuners of each profile as name and type pairs in tunerTable, keyed by the profile id
 * held in the deviceId column, and returns them as Tuner objects.
 */
package com.cyrovik.enigma2recordplugin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrovik.enigma2recordplugin.profile.Tuner;

import java.util.ArrayList;
import java.util.List;

public class TunerTable extends BasicTable{
    public static final String TABLE_NAME = "tunerTable";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DEVICE = "deviceId";
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY ," +
                    COLUMN_NAME + " TEXT," +
                    COLUMN_TYPE + " TEXT," +
                    COLUMN_DEVICE + " INTEGER )";

    public TunerTable(Context context) {
        super(context);
    }

    /**
     * Stores profileId in the deviceId column and returns the new row id from insert, which is -1
     * if the insert fails; duplicate tuners are not checked.
     */
    public long addTuner(String name, String type, long profileId){
        SQLiteDatabase db = getWriteableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME, name);
        cv.put(COLUMN_TYPE, type);
        cv.put(COLUMN_DEVICE, profileId);
        return db.insert(TABLE_NAME, null, cv);
    }

    /**
     * The id is a profile id matched against deviceId; every tuner of that profile is removed.
     */
    public void removeAllTunersFromDevice(long id){
        SQLiteDatabase db = getWriteableDatabase();
        String where = COLUMN_DEVICE + " = " + id;
        db.delete(TABLE_NAME, where, null);
    }

    /**
     * Returns the profile's tuners in no defined order, and an empty list when it has none.
     */
    public List<Tuner> getTunerToProfile(long id) {
        SQLiteDatabase db = getReadableDatabase();
        List<Tuner> tuners = new ArrayList<>();
        String[] columns = {
                COLUMN_NAME,
                COLUMN_TYPE };
        String where = COLUMN_DEVICE + " = ?";

        Cursor cursor = db.query(TABLE_NAME, columns, where, new String[]{String.valueOf(id)}, null, null, null);
        if(cursor != null){
            while(cursor.moveToNext()){
                String name = cursor.getString(0);
                String type = cursor.getString(1);
                Tuner tuner = new Tuner(name, type);
                tuners.add(tuner);
            }
            cursor.close();
        }
        return tuners;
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
     * Has no migration steps, so the table is left as it is on any version change.
     */
    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
