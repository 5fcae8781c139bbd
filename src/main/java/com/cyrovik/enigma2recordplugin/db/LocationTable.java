/*
 * Stores the recording locations (folder strings) belonging to each profile, one row per location
 * keyed by profile id. Rows are added as a list per profile, read back as Enigma2Location objects
 * with their generated row id, removed for a whole profile at once, or looked up singly by row id.
 * Database builds the table through createTable with the create statement returned here.
 */
package com.cyrovik.enigma2recordplugin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.cyrovik.enigma2recordplugin.Enigma2Location;

import java.util.ArrayList;
import java.util.List;

public class LocationTable extends BasicTable {

    public static final String TABLE_NAME = "locationTable";
    public static final String COLUMN_PROFILE_ID = "profileId";
    public static final String COLUMN_LOCATION = "location";

    /**
     * "INTEGER PRIMARY KEY" makes _ID the SQLite rowid, so each insert gets a new id
     * automatically; profileId is not unique, allowing many locations per profile.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + LocationTable.TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY ," +
                    LocationTable.COLUMN_PROFILE_ID + " INTEGER," +
                    LocationTable.COLUMN_LOCATION + " TEXT " +
                    ")";

    public LocationTable(Context context) {
        super(context);
    }

    /**
     * Inserts one row per list entry without checking for existing rows, so calling it twice with
     * ["/hdd/movie"] leaves two identical rows; an empty list inserts nothing.
     */
    public void addLocationsForProfile(List<String> locations, long profileId){
        SQLiteDatabase database = this.getWriteableDatabase();
        for(String location : locations){
            ContentValues contentValues = new ContentValues();
            contentValues.put(LocationTable.COLUMN_PROFILE_ID, profileId);
            contentValues.put(LocationTable.COLUMN_LOCATION,location);
            database.insert(LocationTable.TABLE_NAME,null,contentValues);
        }
    }

    /**
     * Returns an empty list when the profile has no rows; column indexes 0 and 1 follow the
     * projection order (_ID, then location).
     */
    public List<Enigma2Location> getLocationsForProfile(long profileId){
        Cursor cursor = this.getReadableDatabase().query(
                LocationTable.TABLE_NAME,
                new String[]{BaseColumns._ID,LocationTable.COLUMN_LOCATION},
                LocationTable.COLUMN_PROFILE_ID + " = ?",
                new String[]{String.valueOf(profileId)},
                null,
                null,
                null
        );

        List<Enigma2Location> locationList = new ArrayList<>();
        if(cursor != null){
            while(cursor.moveToNext()){
                long id = cursor.getLong(0);
                String location = cursor.getString(1);

                Enigma2Location enigma2Location = new Enigma2Location(id,profileId,location);
                locationList.add(enigma2Location);
            }
            cursor.close();
        }
        return locationList;
    }

    public void deleteLocationsForProfile(long profileId){
        SQLiteDatabase database = this.getWriteableDatabase();
        // The profile id is a long, so concatenating it into the WHERE clause yields a plain
        // number such as "profileId = 7"; every location of that profile is removed.
        database.delete(LocationTable.TABLE_NAME,LocationTable.COLUMN_PROFILE_ID + " = " + profileId, null);
    }

    /**
     * Returns null when no row has this id; only the first matching row is read.
     */
    public String getLocationById(long locationId) {
        Cursor cursor = this.getReadableDatabase().query(
                LocationTable.TABLE_NAME,
                new String[]{LocationTable.COLUMN_LOCATION},
                BaseColumns._ID + " = ?",
                new String[]{String.valueOf(locationId)},
                null,
                null,
                null
        );
        String location = null;
        if(cursor != null){
            if(cursor.moveToNext()){
                location = cursor.getString(0);
                cursor.close();
            }else{
                cursor.close();
            }
        }
        return location;
    }

    @Override
    protected String getCreateTableString() {
        return SQL_CREATE_ENTRIES;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
