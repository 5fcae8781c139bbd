/*
 * Maintains a link table that pairs service ids with bouquet ids, so one service can sit in
 * several bouquets and one bouquet can hold several services. Rows have no key, so inserting the
 * same pair twice stores it twice. BouquetTable reads this table in its join to rebuild bouquets
 * with their services.
 */
package com.cyrovik.enigma2recordplugin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BouquetServiceTable extends BasicTable {

	private static final String TAG = "BouquetServiceTable";
	public static final String TABLE_NAME = "bouquetServiceTable";
	public static final String COLUMN_SERVICE_ID = "serviceId";
	public static final String COLUMN_BOUQUET_ID = "bouquetId";

	private static final String COLUMNS = COLUMN_SERVICE_ID + INT_TYPE + COMMA_SEP + COLUMN_BOUQUET_ID + INT_TYPE;
	private static final String SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + COLUMNS + ")";

	public BouquetServiceTable(Context context) {
		super(context);

	}

	/**
	 * Takes the database from the caller so that many links can be written through one open
	 * handle; the two-argument form fetches the writable database itself.
	 */
	public void addService(int serviceId, int bouquetId, SQLiteDatabase db) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_SERVICE_ID, serviceId);
		values.put(COLUMN_BOUQUET_ID, bouquetId);
		db.insert(TABLE_NAME, null, values);
	}

	public void addService(int serviceId, int bouquetId) {
		SQLiteDatabase db = getWriteableDatabase();
		addService(serviceId, bouquetId, db);
	}

	public long[] getBouquetIdsForService(int serviceId) {
		SQLiteDatabase db = getReadableDatabase();

		String selection = COLUMN_SERVICE_ID + " = ?";

		String[] selectionArgs = { String.valueOf(serviceId) };

		Cursor c = db.query(TABLE_NAME, new String[] { COLUMN_BOUQUET_ID }, selection, selectionArgs, null, null, null);
		if (c != null) {
			// The array is sized from the row count first and filled in cursor order; with no
			// links it is empty, and null comes back only if the query returns no cursor.
			long[] ids = new long[c.getCount()];
			int counter = 0;
			while (c.moveToNext()) {
				ids[counter] = c.getInt(0);
				counter++;
			}
			c.close();
			return ids;
		}
		return null;
	}

	public void deleteAllFromProfile(long profileIndex) {
		SQLiteDatabase db = getWriteableDatabase();
		// select all bouquet ids of profile
		String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_BOUQUET_ID + " IN (" + "SELECT "
				+ BouquetTable._ID + " FROM " + BouquetTable.TABLE_NAME + " WHERE " + BouquetTable.COLUMN_PROFILE_ID
				+ " = " + profileIndex + ")";
		// The subquery finds the profile's bouquets in BouquetTable, so this must run before those
		// bouquet rows are deleted, or their links are left behind.
		db.execSQL(sql);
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
		// no change here
	}
}
