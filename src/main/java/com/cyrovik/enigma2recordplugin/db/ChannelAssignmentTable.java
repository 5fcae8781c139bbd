/*
 * Stores assignments of numeric channel ids to rows of the services table and answers lookups in
 * either direction, scoped to a profile by joining on services.profileId. Rows carry only the two
 * integer columns and no key, so lookups return the first matching row. Inserts and deletes go
 * through the writable database from BasicTable. Adding a channel also records up to three channel
 * ids in shared preferences. The version-3 upgrade rebuilds the table from an older layout.
 */
package com.cyrovik.enigma2recordplugin.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

public class ChannelAssignmentTable extends BasicTable {

	protected static final String TABLE_NAME = "channels";
	protected static final String COLUMN_CHANNEL_ID = "channelId";
	protected static final String COLUMN_SERVICE_ID = "serviceId";

	private static final String TAG = "ChannelAssignmentTable";

	/**
	 * Neither column is a key or unique, so the same channel or service id may appear on several
	 * rows; the readers below take whichever row the cursor returns first.
	 */
	protected static final String COLUMNS = COLUMN_CHANNEL_ID + INT_TYPE + COMMA_SEP + COLUMN_SERVICE_ID + INT_TYPE;

	protected static final String SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMNS
			+ " )";

	public ChannelAssignmentTable(Context context) {
		super(context);
	}

	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilds the table rather than altering it. The old layout kept the service id in a
		// column named service, so its values are copied into serviceId of a fresh table; then the
		// old table is dropped and the new one takes its name. An upgrade from 1 to 4 enters this
		// branch, but one from 3 to 4 does not.
		if ((oldVersion < 3) && (newVersion >= 3)) {
			db.execSQL("CREATE TABLE channels2 (" + COLUMN_CHANNEL_ID + INT_TYPE + COMMA_SEP + COLUMN_SERVICE_ID
					+ INT_TYPE + ")");
			db.execSQL("INSERT INTO channels2 (" + COLUMN_SERVICE_ID + COMMA_SEP + COLUMN_CHANNEL_ID + ") SELECT "
					+ "service" + COMMA_SEP + COLUMN_CHANNEL_ID + " FROM " + TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			// The rename must come after the drop, because the name channels is taken until then.
			db.execSQL("ALTER TABLE channels2 RENAME TO " + TABLE_NAME);
		}
	}

	/**
	 * Gets a service reference for channel id and profilindex.
	 * 
	 * @param channelId
	 *            The channel for that, you want a service reference.
	 * @param profileIndex
	 *            The profile for that, you want a service reference.
	 * @return null or the service reference as String
	 */
	public String getServiceReferenceFromChannelId(int channelId, long profileIndex) {
		SQLiteDatabase db = getReadableDatabase();

		// The join limits matches to services of the given profile, so a channel id used in
		// several profiles yields the reference for this profile only. With no match, the cursor
		// is closed below and null is returned.
		String query = "SELECT services.serviceReference FROM " + ChannelAssignmentTable.TABLE_NAME
				+ " INNER JOIN services ON " + ChannelAssignmentTable.TABLE_NAME + "." + COLUMN_SERVICE_ID
				+ " = services._id WHERE " + ChannelAssignmentTable.TABLE_NAME + "." + COLUMN_CHANNEL_ID
				+ " = ? AND services.profileId = ?";
		String[] selectionArgs = { String.valueOf(channelId), String.valueOf(profileIndex) };

		Cursor cursor = db.rawQuery(query, selectionArgs);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				String serviceReference = cursor.getString(0);
				cursor.close();
				return serviceReference;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return null;
	}

	/**
	 * Gets a service id for channel id and profilindex.
	 * 
	 * @param channelId
	 *            The channel for that, you want a service id.
	 * @param profileIndex
	 *            The profile for that, you want a service id.
	 * @return -1 or the service id
	 */
	public long getServiceIdFromChannelId(int channelId, long profileIndex) {
		SQLiteDatabase db = getReadableDatabase();

		String query = "SELECT services._id FROM " + ChannelAssignmentTable.TABLE_NAME + " INNER JOIN services ON "
				+ ChannelAssignmentTable.TABLE_NAME + "." + COLUMN_SERVICE_ID + " = services._id WHERE "
				+ ChannelAssignmentTable.TABLE_NAME + "." + COLUMN_CHANNEL_ID + " = ? AND services.profileId = ?";
		String[] selectionArgs = { String.valueOf(channelId), String.valueOf(profileIndex) };

		Cursor cursor = db.rawQuery(query, selectionArgs);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				long serviceId = cursor.getLong(0);
				cursor.close();
				return serviceId;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return -1;
	}

	public int getChannelIdFromServiceReference(String serviceReference, long profileIndex) {
		SQLiteDatabase db = getReadableDatabase();

		// Reverse lookup that finds the channel assigned to the service with this reference in
		// this profile, or returns -1 when the service is missing or has no channel.
		String query = "SELECT " + ChannelAssignmentTable.TABLE_NAME + "." + COLUMN_CHANNEL_ID + " FROM "
				+ ChannelAssignmentTable.TABLE_NAME + " INNER JOIN services ON "
				+ ChannelAssignmentTable.TABLE_NAME + "." + COLUMN_SERVICE_ID
				+ " = services._id WHERE services.serviceReference = ? AND services.profileId = ?";
		String[] selectionArgs = { serviceReference, String.valueOf(profileIndex) };

		Cursor c = db.rawQuery(query, selectionArgs);
		if (c != null) {
			if (c.moveToNext()) {
				int channelId = c.getInt(0);
				c.close();
				return channelId;
			}
		}
		if (c != null) {
			c.close();
		}
		return -1;
	}

	/**
	 * get ChannelId for the service ID
	 * 
	 * @param serviceId
	 * @return channel id or -1 if no channel id exists
	 */
	public int getChannelIdFromServiceId(int serviceId) {
		SQLiteDatabase db = getReadableDatabase();

		String selection = COLUMN_SERVICE_ID + " = ?";

		String[] selectionArgs = { String.valueOf(serviceId) };

		// Unlike the lookups above, this one does not join services, so it matches the service id
		// regardless of profile.
		Cursor c = db.query(TABLE_NAME, new String[] { COLUMN_CHANNEL_ID }, selection, selectionArgs, null, null, null);
		if (c != null) {
			if (c.moveToNext()) {
				int channelId = c.getInt(0);
				c.close();
				return channelId;
			}
		}
		if (c != null) {
			c.close();
		}
		return -1;
	}

	public void addChannel(int channelId, long serviceId) {

		SQLiteDatabase db = getWriteableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_CHANNEL_ID, channelId);
		values.put(COLUMN_SERVICE_ID, serviceId);

		db.insert(TABLE_NAME, null, values);

		// remembers the ids of the first 3 assigned channels
		Set<String> defaultSet = new HashSet<String>();
		SharedPreferences sharedPref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// The set from getStringSet is copied into a new HashSet so that the stored instance is
		// not modified in place, which SharedPreferences forbids.
		Set<String> favchannels = new HashSet<String>(sharedPref.getStringSet("ac", defaultSet));
		// Only the first three distinct ids are kept. With {4, 7} stored, adding 9 gives {4, 7,
		// 9}, and every later call skips the update. Adding 4 again to {4, 7} leaves the set
		// unchanged but still commits it.
		if (favchannels.size() < 3) {
			favchannels.add(String.valueOf(channelId));

			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putStringSet("ac", favchannels);
			editor.commit();
		}
	}

	public void removeService(long serviceId) {
		SQLiteDatabase db = getWriteableDatabase();

		// Removes every assignment row for this service id, without a profile filter.
		String whereClause = COLUMN_SERVICE_ID + " = " + serviceId;

		db.delete(TABLE_NAME, whereClause, null);
	}

	public void removeChannel(long channelId, long profileIndex) {
		SQLiteDatabase db = getWriteableDatabase();

		// Deletes the channel only for services of this profile, so the same channel id assigned
		// in another profile is kept.
		String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_CHANNEL_ID + " = ?" + " AND " + COLUMN_SERVICE_ID
				+ " IN (SELECT _id FROM services WHERE profileId = ? )";
		db.execSQL(sql, new String[] { String.valueOf(channelId), String.valueOf(profileIndex) });
	}

	public void deleteAllServicesFromProfile(long profileIndex) {
		SQLiteDatabase db = getWriteableDatabase();

		// Clears every assignment whose service belongs to the profile. This depends on the
		// services rows still existing, so it has to run before those services are deleted.
		String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_SERVICE_ID
				+ " IN (SELECT _id FROM services WHERE profileId = " + profileIndex + " )";

		db.execSQL(sql);
	}

	public String getServiceReferenceFromServiceId(long serviceId) {
		SQLiteDatabase db = getReadableDatabase();

		// Because of the inner join, a reference is returned only for a service that has at least
		// one channel assignment; otherwise the method returns null.
		String sql = "SELECT services.serviceReference FROM services INNER JOIN " + ChannelAssignmentTable.TABLE_NAME
				+ " ON services._id = " + ChannelAssignmentTable.TABLE_NAME + "."
				+ ChannelAssignmentTable.COLUMN_SERVICE_ID + " WHERE services._id = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(serviceId) });

		if (cursor != null) {
			if (cursor.moveToNext()) {
				String serviceReference = cursor.getString(0);
				cursor.close();
				return serviceReference;
			}
			cursor.close();
		}
		return null;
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
