/*
 * Stores bouquet names per profile and rebuilds bouquets with their services by joining this
 * table, the link table of BouquetServiceTable and the services table. Ids come from the INTEGER
 * PRIMARY KEY column, and addBouquet returns that id so callers can then write links to it. The
 * version-3 upgrade adds the profile column.
 */
package com.cyrovik.enigma2recordplugin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrovik.enigma2recordplugin.Enigma2Bouquet;
import com.cyrovik.enigma2recordplugin.Enigma2Service;

import java.util.ArrayList;
import java.util.List;

public class BouquetTable extends BasicTable {

	protected static final String TABLE_NAME = "bouquets";
	protected static final String COLUMN_NAME = "name";
	// identify a bouquet, because every profile has default bouquet "Favorites".
	protected static final String COLUMN_PROFILE_ID = "profileId";

	protected static final String SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + _ID
			+ " INTEGER PRIMARY KEY " + COMMA_SEP + COLUMN_NAME + TEXT_TYPE + COMMA_SEP + COLUMN_PROFILE_ID
			+ INT_TYPE + " )";

	public BouquetTable(Context context) {
		super(context);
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
		// Runs for every upgrade from below 3. Existing bouquets are given profile 0 so that they
		// belong to the first profile.
		if ((oldVersion < 3) && (newVersion >= 3)) {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PROFILE_ID);

			ContentValues values = new ContentValues();
			values.put(COLUMN_PROFILE_ID, 0);
			db.update(TABLE_NAME, values, null, null);
		}
	}

	/**
	 * Returns the new row id from insert, or -1 if the insert fails.
	 */
	public long addBouquet(String name, int profileIndex) {
		SQLiteDatabase db = getWriteableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_PROFILE_ID, profileIndex);
		return db.insert(TABLE_NAME, null, values);
	}

	public String getBouquetNameById(long bouquetId) {
		String[] projection = { COLUMN_NAME };
		String[] selectionArgs = { String.valueOf(bouquetId) };
		SQLiteDatabase db = getReadableDatabase();
		// Returns the name from the first matching row, or null when no bouquet has this id.
		Cursor cursor = db.query(TABLE_NAME, projection, _ID + " = ?", selectionArgs, null, null, null);

		if (cursor != null) {
			if (cursor.moveToNext()) {
				String name = cursor.getString(0);
				cursor.close();
				return name;
			}
			cursor.close();
		}
		return null;
	}

	/**
	 * Gets all bouquets and its services of a specific profile.
	 * 
	 * @param profileIndex
	 * @return List of Enigma2Bouquets
	 */
	public List<Enigma2Bouquet> getAllBouquetsWithServices(long profileIndex) {
		SQLiteDatabase db = getReadableDatabase();

		// The inner joins drop bouquets that have no services. The filter is on the services'
		// profile, and sorting by bouquet id keeps each bouquet's rows together, which the
		// grouping loop below relies on.
		Cursor cursor = db
				.rawQuery(
						"SELECT "
								+ TABLE_NAME
								+ "."
								+ _ID
								+ ","
								+ TABLE_NAME
								+ "."
								+ COLUMN_NAME
								+ ",services._id,services.serviceReference,services.name"
								+ " FROM "
								+ TABLE_NAME
								+ " INNER JOIN "
								+ BouquetServiceTable.TABLE_NAME
								+ " ON "
								+ TABLE_NAME
								+ "."
								+ _ID
								+ " = "
								+ BouquetServiceTable.TABLE_NAME
								+ "."
								+ BouquetServiceTable.COLUMN_BOUQUET_ID
								+ " INNER JOIN services ON services._id = "
								+ BouquetServiceTable.TABLE_NAME
								+ "."
								+ BouquetServiceTable.COLUMN_SERVICE_ID
								+ " WHERE services.profileId = ?"
								+ " ORDER BY " + TABLE_NAME + "." + _ID + " ASC",
						new String[] { String.valueOf(profileIndex) });

		if (cursor != null) {
			List<Enigma2Bouquet> bouquets = new ArrayList<Enigma2Bouquet>();
			List<Enigma2Service> services = null;
			long lastBId = -1;// set to invalid start value.

			while (cursor.moveToNext()) {

				long bId = cursor.getLong(0);
				String bName = cursor.getString(1);

				long sId = cursor.getLong(2);
				String sRef = cursor.getString(3);
				String sName = cursor.getString(4);

				// A new bouquet starts whenever the id changes. For example, rows (1,A,s10),
				// (1,A,s11) and (2,B,s12) give bouquet 1 with two services and bouquet 2 with one.
				// Each row is appended to the list that was handed to the current bouquet's
				// constructor.
				if (lastBId != bId) {
					services = new ArrayList<Enigma2Service>();
					Enigma2Bouquet bouquet = new Enigma2Bouquet(bId, bName, services);
					bouquets.add(bouquet);
					lastBId = bId;
				}
				// The service gets the profile index passed in rather than a value read from the
				// row; the WHERE clause makes the two equal.
				Enigma2Service ser = new Enigma2Service(sRef, sName, null, sId, profileIndex);
				services.add(ser);
			}
			cursor.close();
			return bouquets;
		}
		return null;
	}

	public void deleteAllBouquetsFromProfile(long profileIndex) {
		SQLiteDatabase db = getWriteableDatabase();
		// Removes only bouquet rows. Link rows that point at them should be cleared first through
		// BouquetServiceTable.deleteAllFromProfile, whose subquery needs these rows.
		db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_PROFILE_ID + " = " + profileIndex);
	}
}
