/*
 * Stores recurring recording filters in one SQLite table, one row per filter with a channel id,
 * title, repeat value, start and end hour and minute, weekday and profile id. The parent class
 * creates the table through getTableName and getCreateTableString, and onUpgrade adds the profile
 * column to older schemas. Reads turn each row into a ProgramFilter by column position, so the
 * projection order and the constructor argument order must stay in step. Writes go through
 * addProgramFilter and the two delete methods.
 */
package com.cyrovik.enigma2recordplugin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrovik.enigma2recordplugin.ProgramFilter;

import java.util.ArrayList;
import java.util.List;

public class RepetitiveProgramsTable extends BasicTable {
	@SuppressWarnings("unused")
	private static final String TAG = "RepetitiveProgramsTable";

	
	protected static final String TABLE_NAME = "repetitivePrograms";

	/**
	 * This statement writes "_id" as a literal instead of using _ID. Because of IF NOT EXISTS,
	 * running it against an existing table does nothing, even when that table's columns differ.
	 */
	protected static final String SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (_id INTEGER PRIMARY KEY ,channelId INTEGER,programTitle TEXT,repeat INTEGER,startHour INTEGER,startMinute INTEGER,endHour INTEGER,endMinute INTEGER,weekday INTEGER,profileId INTEGER )";
	

	protected static final String COLUMN_CHANNEL_ID = "channelId";
	protected static final String COLUMN_PROGRAM_TITLE = "programTitle";
	protected static final String COLUMN_REPEAT = "repeat";
	protected static final String COLUMN_START_HOUR = "startHour";
	protected static final String COLUMN_START_MINUTE = "startMinute";
	protected static final String COLUMN_END_HOUR = "endHour";
	protected static final String COLUMN_END_MINUTE = "endMinute";
	protected static final String COLUMN_WEEKDAY = "weekday";
	protected static final String COLUMN_PROFILE_ID = "profileId";

	public RepetitiveProgramsTable(Context context) {
		super(context);
	}

	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//vorher kein profileId
		if(oldVersion <3 && newVersion>=3){
			db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_PROFILE_ID+" INTEGER");
			ContentValues values = new ContentValues();
			values.put(COLUMN_PROFILE_ID, 0);
			db.update(TABLE_NAME, values, null, null);

			// The table is rebuilt through the temporary table b2: create it, copy the rows, drop
			// the original, then rename b2. COLUMNS leaves out _ID, so the copy does not carry the
			// old ids. SQLite gives each copied row a fresh rowid because _ID is INTEGER PRIMARY
			// KEY.
			String table2 = "b2";
			
			String COLUMNS = COLUMN_CHANNEL_ID+","+COLUMN_PROGRAM_TITLE +","
					+COLUMN_REPEAT +","
					+COLUMN_START_HOUR +","
					+COLUMN_START_MINUTE +","
					+COLUMN_END_HOUR +","
					+COLUMN_END_MINUTE +","
					+COLUMN_WEEKDAY+","
					+COLUMN_PROFILE_ID;
			
			db.execSQL("CREATE TABLE " + table2  + " (" + _ID + " INTEGER PRIMARY KEY ,"
					+ COLUMN_CHANNEL_ID + " INTEGER,"
					+ COLUMN_PROGRAM_TITLE + " TEXT,"
					+ COLUMN_REPEAT + " INTEGER,"
					+ COLUMN_START_HOUR + " INTEGER,"
					+ COLUMN_START_MINUTE + " INTEGER,"
					+ COLUMN_END_HOUR + " INTEGER,"
					+ COLUMN_END_MINUTE + " INTEGER,"
					+ COLUMN_WEEKDAY + " INTEGER,"
					+ COLUMN_PROFILE_ID + " INTEGER)" );
			
			db.execSQL("INSERT INTO "+ table2 +" ("+COLUMNS+") SELECT "+COLUMNS+" FROM "+TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
			
			db.execSQL("ALTER TABLE  "+ table2 +"  RENAME TO "+TABLE_NAME);
			
		}
	}

	/**
	 * The value -1 switches off the profile condition in the overload, so this returns every
	 * filter of every profile.
	 */
	public List<ProgramFilter> getProgramFilters() {
		return getProgramFilters(-1);
	}
	public List<ProgramFilter> getProgramFilters(long profileId) {
		SQLiteDatabase db = getReadableDatabase();
		String[] projection = {
				_ID,
				COLUMN_CHANNEL_ID,
				COLUMN_PROGRAM_TITLE,
				COLUMN_REPEAT,
				COLUMN_START_HOUR,
				COLUMN_START_MINUTE,
				COLUMN_END_HOUR,
				COLUMN_END_MINUTE,
				COLUMN_WEEKDAY,
				COLUMN_PROFILE_ID,
		};
		String selection = null;
		String[] selectionArgs = null;
		// Any negative id leaves the query without a WHERE clause. Profile 0, which migrated rows
		// receive, is a real value and is filtered normally.
		if(profileId>=0){
		    selection = COLUMN_PROFILE_ID+" = ?";
		    selectionArgs = new String[] {String.valueOf(profileId)};
		}

		Cursor c = db.query(TABLE_NAME, // The table to query
				projection, // The columns to return
				selection, // The columns for the WHERE clause
				selectionArgs, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				null // The sort order
				);
		List<ProgramFilter> filters = new ArrayList<ProgramFilter>();
		if (c != null) {
			while (c.moveToNext()) {
				// The indices follow the projection: 0 is _ID and 9 is the profile id. The
				// constructor takes the start and end times before repeat, which is not the column
				// order, so keep the argument order below as it is.
				long filterId =c.getLong(0);
				int channelId =c.getInt(1);
				String programTitle = c.getString(2);
				int repeat = c.getInt(3);
				int startHour = c.getInt(4);
				int startMinute = c.getInt(5);
				int endHour = c.getInt(6);
				int endMinute = c.getInt(7);
				int weekday = c.getInt(8);
				long mProfileId = c.getLong(9);
				filters.add(new ProgramFilter(filterId, channelId, programTitle,
						startHour, startMinute, endHour, endMinute,
						repeat, weekday, mProfileId));
			}

			c.close();
		}

		return filters;

	}

	/**
	 * Returns null when no row has the given id.
	 */
	public ProgramFilter getProgramFilter(long filterId) {
		SQLiteDatabase db = getReadableDatabase();
		String[] projection = {
				_ID, 
				COLUMN_CHANNEL_ID,
				COLUMN_PROGRAM_TITLE,
				COLUMN_REPEAT,
				COLUMN_START_HOUR,
				COLUMN_START_MINUTE,
				COLUMN_END_HOUR,
				COLUMN_END_MINUTE,
				COLUMN_WEEKDAY,
				COLUMN_PROFILE_ID,
		};
		
		String selection = _ID + " = ?";
		String[] selectionArgs = {String.valueOf(filterId)};
				
		Cursor c = db.query(
			TABLE_NAME,  	        // The table to query
			projection,             // The columns to return
			selection,              // The columns for the WHERE clause
			selectionArgs,          // The values for the WHERE clause
			null,                   // don't group the rows
			null,                   // don't filter by row groups
			null    				// The sort order
			);		ProgramFilter filter = null;
			// Only the first row is read. _ID is the primary key, so at most one row can match.
			if (c != null && c.moveToNext()) {
				
				long fId = c.getLong(0);
				int channelId = c.getInt(1);
				String programTitle = c.getString(2);
				int repeat = c.getInt(3);
				int startHour =c.getInt(4);
				int startMinute=c.getInt(5);
				int endHour=c.getInt(6);
				int endMinute=c.getInt(7);
				int weekday=c.getInt(8);
				long mProfileId = c.getLong(9);
				filter = new ProgramFilter(fId, channelId, programTitle,
						startHour, startMinute, endHour, endMinute, repeat, weekday,mProfileId);
			}

			c.close();

		return filter;
	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, or -1 if the insert fails. _ID is not put
	 * into the values, so the database assigns a new id whatever id the filter object holds.
	 */
	public long addProgramFilter(ProgramFilter filter) {
		SQLiteDatabase db = getWriteableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROGRAM_TITLE, filter.getTitle());
		values.put(COLUMN_CHANNEL_ID, filter.getChannelId());
		values.put(COLUMN_REPEAT, filter.getRepeatType());

		values.put(COLUMN_START_HOUR, filter.getStartHour());
		values.put(COLUMN_START_MINUTE, filter.getStartMinute());
		values.put(COLUMN_END_HOUR, filter.getEndHour());
		values.put(COLUMN_END_MINUTE, filter.getEndMinute());
		values.put(COLUMN_WEEKDAY, filter.getWeekday());
		values.put(COLUMN_PROFILE_ID, filter.getProfileId());

		return db.insert(TABLE_NAME, null, values);
	}

	/**
	 * An id that no row has deletes nothing and raises no error.
	 */
	public void deleteFilter(long filterId) {
		SQLiteDatabase db = getWriteableDatabase();
		db.delete(TABLE_NAME, _ID + " = " + filterId, null);

	}
	/**
	 * Removes every filter whose profile column equals profileId. Use this before or along with
	 * deleting a profile so its filters do not stay behind.
	 */
	public void deleteAllFilterFromProfile(long profileId){
		SQLiteDatabase db = getWriteableDatabase();
		db.delete(TABLE_NAME, COLUMN_PROFILE_ID + " = " + profileId, null);
		
	}

	@Override
	protected String getTableName() {
		return  TABLE_NAME;
	}

	@Override
	protected String getCreateTableString() {
		return SQL_CREATE_ENTRIES;
	}

}
