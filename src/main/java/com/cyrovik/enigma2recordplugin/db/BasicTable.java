package com.cyrovik.enigma2recordplugin.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.cyrovik.enigma2recordplugin.Log_;

/**
 * A basic class for creating tables.
 */
public abstract class BasicTable implements BaseColumns {

	/*
	 * The following constants are given for creation of SQL-Tables.
	 */

	private static final String TRUNCATE_TABLE = "TRUNCATE TABLE ";

	/**
	 * These fragments are joined without extra spaces, so each one carries its own leading or
	 * trailing blanks.
	 */
	protected static final String ALTER_TABLE = "ALTER TABLE ";
	protected static final String ADD = " ADD COLUMN ";

	protected static final String DROP_TABLE = "DROP TABLE IF EXISTS ";

	protected static final String TEXT_TYPE = " TEXT";
	protected static final String INT_TYPE = " INTEGER";
	protected static final String LONG_TYPE = " LONG";

	protected static final String PRIMARY_KEY = " PRIMARY KEY ";

	protected static final String COMMA_SEP = ",";

	private static final String TAG = "BasicTable";

	protected Context context;

	/**
	 * Stores the context used to access the database.
	 * 
	 * @param context
	 */
	public BasicTable(Context context) {
		this.context = context;
	}

	/**
	 * Creates the table if not exists.
	 */
	public void createTable() {
		createTable(null);
	}

	/**
	 * Creates the table using the given database. If database is null the writeable database is used.
	 * 
	 * @param database
	 */
	public void createTable(SQLiteDatabase database) {
		// Every overload that takes a database follows the same rule: null means the shared
		// writable database from Database.getInstance.
		SQLiteDatabase db;
		if (database == null) {
			db = getWriteableDatabase();
		} else {
			db = database;
		}
		db.execSQL(getCreateTableString());
	}

	/**
	 * Deletes all the data from table
	 */
	public void deleteContent() {
		deleteContent(null);
	}

	/**
	 * Deletes all the data from table using the given db.
	 * 
	 * @param database
	 */
	public void deleteContent(SQLiteDatabase database) {
		SQLiteDatabase db;
		if (database == null) {
			db = getWriteableDatabase();
		} else {
			db = database;
		}
		// Passing a null where clause deletes every row but keeps the table and its schema.
		db.delete(getTableName(), null, null);
	}

	/**
	 * Deletes the table if exists.
	 */
	public void deleteTable() {
		deleteTable(null);
	}

	/**
	 * Deletes the table if exists using the given database.
	 * 
	 * @param database
	 */
	public void deleteTable(SQLiteDatabase database) {
		SQLiteDatabase db;
		if (database == null) {
			db = getWriteableDatabase();
		} else {
			db = database;
		}
		db.execSQL(DROP_TABLE + getTableName());
	}

	/**
	 * @return the table name
	 */
	protected abstract String getTableName();

	/**
	 * @return the create table string, which is given to execSQL to create table.
	 */
	protected abstract String getCreateTableString();

	/**
	 * Each table applies its own schema change for a version step; implementations must only act
	 * on the step they know.
	 */
	protected abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * @return writeable database
	 */
	protected SQLiteDatabase getWriteableDatabase() {
		return Database.getInstance(context).getWritableDatabase();
	}

	/**
	 * @return readable database
	 */
	protected SQLiteDatabase getReadableDatabase() {
		return Database.getInstance(context).getReadableDatabase();
	}

	/**
	 * Print all data from all columns of a table. This includes <b>table name</b>, <b>column names</b> and all <b>rows
	 * of the table</b>.
	 */
	public void printContent() {
		printContent(null);
	}

	/**
	 * A null projection selects all columns. Every value is read as a string, so this is only
	 * meant for logging.
	 */
	protected void printContent(String[] projection) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(getTableName(), projection, null, null, null, null, null);

		String out = "Content table " + getTableName() + "\n";
		if (cursor != null) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				out += cursor.getColumnName(i) + " || ";
			}
			out += "\n";
			while (cursor.moveToNext()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					out += cursor.getString(i) + " || ";
				}
				out += "\n";
			}
			cursor.close();
		}
		Log_.dataDb(out + " --------------END TABLE--------------", context);
	}

	/**
	 * @return true if table exists and data is inserted in table.
	 */
	public boolean existsTableAndIsNotEmpty() {
		// Any error, including a missing table, is logged and reported as false instead of being
		// thrown.
		try {
			SQLiteDatabase db = getReadableDatabase();
			int count;
			Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + getTableName(), null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					count = cursor.getInt(0);

					cursor.close();
					cursor = null;

					if (count > 0) {
						return true;
					}
				}
			}
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			Log_.dataThrowable(e, context);
			return false;
		}
	}

	/**
	 * Must not be given null, because equalsIgnoreCase is called on it. Only "true" or "1", in any
	 * case, give true; everything else gives false.
	 */
	protected boolean getBoolean(String bool) {
		if (bool.equalsIgnoreCase("false")) {
			return false;
		} else if (bool.equalsIgnoreCase("true")) {
			return true;
		} else if (bool.equalsIgnoreCase("0")) {
			return false;
		} else if (bool.equalsIgnoreCase("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns 0 when the query yields no row.
	 */
	public int getRowCount() {
		SQLiteDatabase db = getReadableDatabase();
		int count = 0;
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + getTableName(), null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
				cursor.close();
				cursor = null;
			}
		}
		return count;
	}

}
