/*
 * Keeps one row per receiver profile in the SQLite table "profiles": host, ports, timeouts,
 * credentials, recording margins, wake-on-LAN settings, defaults for new timers and a snapshot of
 * the receiver's own device data. The base class is given the table name and create statement.
 * onUpgrade migrates older databases: it first turns the old single-device shared preferences into
 * profile row 0, then adds and fills later columns. Readers turn rows into Profile or
 * Enigma2Device objects by column position, and writers fill ContentValues and update by id.
 * Tuners live in a separate TunerTable keyed by profile id, which this class clears and refills
 * with the device data and clears again on delete.
 */
package com.cyrovik.enigma2recordplugin.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.profile.DefaultProfile;
import com.cyrovik.enigma2recordplugin.profile.Enigma2Device;
import com.cyrovik.enigma2recordplugin.profile.Profile;
import com.cyrovik.enigma2recordplugin.profile.Tuner;

import java.util.ArrayList;
import java.util.List;

public class ProfileTable extends BasicTable {

	/**
	 * Every query, the create statement and each upgrade step use this name.
	 */
	public static final String TABLE_NAME = "profiles";
    private static final String TAG = "ProfileTable";
	
	/**
	 * These strings are the column names stored in existing databases, so a changed string no
	 * longer matches older tables. COLUMN_DESCRIPTION, for example, is stored as
	 * "descriptionType".
	 */
	public static final String COLUMN_PROFILE_NAME = "profileName";
	public static final String COLUMN_HOST = "host";
	public static final String COLUMN_READ_TIMEOUT = "readTimeout";
	public static final String COLUMN_CONNECT_TIMEOUT = "connectTimeout";
	public static final String COLUMN_REQUEST_PORT = "requestPort";
	public static final String COLUMN_STREAM_PORT = "streamPort";
	public static final String COLUMN_PRE_PROGRAM_TIME = "preProgramTime";
	public static final String COLUMN_POST_PROGRAM_TIME = "postProgramTime";
	public static final String COLUMN_USE_HTTPS = "useHttps";
	public static final String COLUMN_USER_NAME = "userName";
	public static final String COLUMN_PASSWORD = "password";
	public static final String COLUMN_USE_AUTH = "useAuth";
	public static final String COLUMN_ONLY_WIFI = "onlyWifi";
	public static final String COLUMN_USER_AGENT = "userAgent";
	public static final String COLUMN_ENIGMA_VERSION = "enigmaVersion";
	public static final String COLUMN_IMAGE_VERSION = "imageVersion";
	public static final String COLUMN_WEBIF_VERSION = "webIfVersion";
	public static final String COLUMN_FP_VERSION = "fpVersion";
	public static final String COLUMN_E2_MODEL = "e2Model";
	public static final String COLUMN_LAN_MAC = "lanMac";
	public static final String COLUMN_LAN_DHCP = "landhcp";
	public static final String COLUMN_LAN_IP = "lanIP";
	public static final String COLUMN_LAN_MASK = "lanMask";
	public static final String COLUMN_LAN_GW = "lanGw";
	public static final String COLUMN_HDD_CAPACITY = "hddCapacity";
	public static final String COLUMN_HDD_MODEL = "hddModel";
	public static final String COLUMN_HDD_FREE = "hddFree";
	public static final String COLUMN_DEFAULT_LOCATION = "defaultLocation";
	public static final String COLUMN_DEFAULT_AFTER_EVENT = "defaultAfterEvent";
	public static final String COLUMN_BROADCAST_IP = "broadcastIp";
	public static final String COLUMN_BROADCAST_PORT = "broadcastPort";
	public static final String COLUMN_WOL_TIME = "wakeOnLanTime";
	public static final String COLUMN_BOOT_TIME = "bootTime";
	public static final String COLUMN_DESCRIPTION = "descriptionType";


	/**
	 * Creates the full current schema, including the columns that the upgrade steps add with ALTER
	 * TABLE, so a fresh table needs no migration. IF NOT EXISTS means a repeated run leaves an
	 * existing table and its rows untouched. _ID and the type and key fragments come from the base
	 * class.
	 */
	private static final String SQL_CREATE_ENTRIES =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
					_ID + INT_TYPE + PRIMARY_KEY + " " + COMMA_SEP +
					COLUMN_PROFILE_NAME + TEXT_TYPE + COMMA_SEP +
					COLUMN_HOST + TEXT_TYPE + COMMA_SEP +
					COLUMN_READ_TIMEOUT + INT_TYPE + COMMA_SEP +
					COLUMN_CONNECT_TIMEOUT + INT_TYPE + COMMA_SEP +
					COLUMN_REQUEST_PORT + TEXT_TYPE + COMMA_SEP +
					COLUMN_STREAM_PORT + TEXT_TYPE + COMMA_SEP +
					COLUMN_PRE_PROGRAM_TIME + LONG_TYPE + COMMA_SEP +
					COLUMN_POST_PROGRAM_TIME + LONG_TYPE + COMMA_SEP +
					COLUMN_USE_HTTPS + INT_TYPE + COMMA_SEP +
					COLUMN_USER_NAME + TEXT_TYPE + COMMA_SEP +
					COLUMN_PASSWORD + TEXT_TYPE + COMMA_SEP +
					COLUMN_USE_AUTH + INT_TYPE + COMMA_SEP +
					COLUMN_ONLY_WIFI + INT_TYPE + COMMA_SEP +
					COLUMN_USER_AGENT + TEXT_TYPE + COMMA_SEP +
					COLUMN_ENIGMA_VERSION + TEXT_TYPE + COMMA_SEP +
					COLUMN_IMAGE_VERSION + TEXT_TYPE + COMMA_SEP +
					COLUMN_WEBIF_VERSION + TEXT_TYPE + COMMA_SEP +
					COLUMN_FP_VERSION + TEXT_TYPE + COMMA_SEP +
					COLUMN_E2_MODEL + TEXT_TYPE + COMMA_SEP +
					COLUMN_LAN_MAC + TEXT_TYPE + COMMA_SEP +
					COLUMN_LAN_DHCP + TEXT_TYPE + COMMA_SEP +
					COLUMN_LAN_IP + TEXT_TYPE + COMMA_SEP +
					COLUMN_LAN_MASK + TEXT_TYPE + COMMA_SEP +
					COLUMN_LAN_GW + TEXT_TYPE + COMMA_SEP +
					COLUMN_HDD_CAPACITY + TEXT_TYPE + COMMA_SEP +
					COLUMN_HDD_MODEL + TEXT_TYPE + COMMA_SEP +
					COLUMN_HDD_FREE + TEXT_TYPE + COMMA_SEP +
					COLUMN_DEFAULT_LOCATION + INT_TYPE + COMMA_SEP +
					COLUMN_DEFAULT_AFTER_EVENT + INT_TYPE + COMMA_SEP +
					COLUMN_BROADCAST_IP + TEXT_TYPE + COMMA_SEP +
					COLUMN_BROADCAST_PORT + TEXT_TYPE + COMMA_SEP +
					COLUMN_WOL_TIME + INT_TYPE + COMMA_SEP +
					COLUMN_BOOT_TIME + INT_TYPE + COMMA_SEP +
					COLUMN_DESCRIPTION + INT_TYPE +
					" )";

	/**
	 * Holds the tuner rows for each profile, keyed by profile id. It is built once per instance
	 * from the same context.
	 */
	private TunerTable tunerTable;

	public ProfileTable(Context context) {
		super(context);

		this.tunerTable = new TunerTable(context);
	}

	/**
	 * The base class calls these two hooks for this table's name and create statement.
	 */
	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String getCreateTableString() {
		return SQL_CREATE_ENTRIES;
	}

	/**
	 * The steps run in version order, and each has its own range guard. An upgrade from 2 to 6
	 * runs all four in turn, and one from 4 to 6 runs only the version 5 and version 6 steps, each
	 * adding its column and then filling every row.
	 */
	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This step runs for every upgrade from below 3, also one that jumps past 3 in one go. It
		// carries the old single-device settings from the shared preferences into a first profile
		// row.
		if(newVersion >= 3 && oldVersion < 3) {
			// Passing false keeps the name at "#0", so getDefaultName does not query the table
			// here.
			Profile defaultProfile = getDefaultProfile(false);
            ContentValues values = new ContentValues();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // The migrated profile is named "#0", which matches the explicit _ID of 0 set below.
            values.put(COLUMN_PROFILE_NAME, context.getString(R.string.profile) + " #" + 0);
            String ip = preferences.getString("prefIp", "");
            values.put(COLUMN_HOST, ip);
            int connectTimeout;
            // The old timeout was stored as text, and a missing key gives "20". Text that is not a
            // whole number, such as "" or "20s", falls back to the default profile's connect
            // timeout.
            try {
                connectTimeout = Integer.valueOf(preferences.getString("prefConnectionTimeout", "20"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log_.dataThrowable(e, context);
                connectTimeout = defaultProfile.getConnectTimeout();
            }
            values.put(COLUMN_CONNECT_TIMEOUT, connectTimeout);
            // The old preferences held no read timeout, so the default is used.
            values.put(COLUMN_READ_TIMEOUT, defaultProfile.getReadTimeout());
            String requestPort = preferences.getString("prefPort", DefaultProfile.REQUEST_PORT);

            boolean https = preferences.getBoolean("useHttps", false);

            // With HTTPS on, the stored HTTPS port replaces the plain port as the request port,
            // and the plain port is not carried over.
            if (https){
                requestPort = preferences.getString("httpsPort", DefaultProfile.HTTPS_PORT);
            }
            values.put(COLUMN_REQUEST_PORT, requestPort);
            values.put(COLUMN_STREAM_PORT, preferences.getString("prefPortStream", DefaultProfile.STREAM_PORT));

            // The old margins were stored as text, and an empty string is treated as "0" because
            // Long.valueOf("") would throw.
            String vor = preferences.getString("vor", "0");
            if(vor.isEmpty()){
                vor = "0";
            }
            String nach = preferences.getString("nach", "0");
            if(nach.isEmpty()){
                nach = "0";
            }
            long preProgTime;
            long postProgTime;
            try {
                // The stored value is the old number times 60, so "5" becomes 300. Text that still
                // fails to parse takes the default profile's margin instead.
                preProgTime = Long.valueOf(vor) * 60;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log_.dataThrowable(e, context);
                preProgTime = defaultProfile.getPreProgramTime();
            }
            try {
                postProgTime = Long.valueOf(nach) * 60;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log_.dataThrowable(e, context);
                postProgTime = defaultProfile.getPostProgramTime();
            }

            values.put(COLUMN_PRE_PROGRAM_TIME, preProgTime);
            values.put(COLUMN_POST_PROGRAM_TIME, postProgTime);

            values.put(COLUMN_USE_HTTPS, https);
            values.put(COLUMN_USE_AUTH, preferences.getBoolean("useAuth", false));
            values.put(COLUMN_USER_NAME, preferences.getString("username", ""));
            values.put(COLUMN_PASSWORD, preferences.getString("password", ""));
            // Default location and after-event come from the default profile, because the old
            // preferences held neither.
            values.put(COLUMN_DEFAULT_AFTER_EVENT, defaultProfile.getDefaultAfterEvent());
            values.put(COLUMN_DEFAULT_LOCATION, defaultProfile.getDefaultLoationId());

            // A host starting with "192." marks the profile wifi-only. Any other host, including
            // the empty default, leaves the flag false.
            boolean onlyWlanOrLan = ip.startsWith("192.");

            values.put(COLUMN_ONLY_WIFI, onlyWlanOrLan);
            // The explicit id 0 makes this the first profile, and later ids from getFreeId and
            // getDefaultName count on from it.
            values.put(_ID, 0);

			db.insert(TABLE_NAME, null, values);
		}
		// The new columns must exist before the update below. The update has no where clause, so
		// every existing row gets the defaults, including a row inserted by the version 3 step.
		// Below version 3 the table did not exist, and the upgrade has just created it with every
		// column, so the columns of this and the later steps are only added to an older table.
		if(newVersion >= 4 && oldVersion < 4) {
			if(oldVersion >= 3) {
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_BROADCAST_IP + " TEXT");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_BROADCAST_PORT + " TEXT");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_WOL_TIME + " INTEGER");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_BOOT_TIME + " INTEGER");
			}

			// The capacity of 4 is only a size hint. The update writes the broadcast address,
			// broadcast port, wake time and boot time defaults.
			ContentValues values = new ContentValues(4);
			values.put(COLUMN_BROADCAST_IP, DefaultProfile.BROADCAST_IP);
			values.put(COLUMN_BROADCAST_PORT, DefaultProfile.BROADCAST_PORT);
			values.put(COLUMN_WOL_TIME, DefaultProfile.WOL_TIME);
			values.put(COLUMN_BOOT_TIME, DefaultProfile.BOOT_TIME);

			db.update(TABLE_NAME, values, null, null);
		}
		// This step follows the same pattern for the user agent column. The column is added only
		// to a table older than this step, and then every row gets the default profile's agent.
		if(newVersion >= 5 && oldVersion < 5) {
			Profile defaultProfile = getDefaultProfile(false);
			if(oldVersion >= 3)
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USER_AGENT + " TEXT");
			ContentValues values = new ContentValues(4);
			values.put(COLUMN_USER_AGENT, defaultProfile.getUserAgent());
			db.update(TABLE_NAME, values, null, null);

		}
		// This step follows the same pattern for the description type, and every row gets the
		// default profile's description value.
		if(newVersion >= 6 && oldVersion < 6){
			Profile defaultProfile = getDefaultProfile(false);
			if(oldVersion >= 3)
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_DESCRIPTION + " INTEGER");
			ContentValues values = new ContentValues(1);
			values.put(COLUMN_DESCRIPTION, defaultProfile.getDescription());
			db.update(TABLE_NAME, values, null, null);

		}
	}

	/**
	 * Reads every row with no order clause, so the list order is whatever the query returns. Each
	 * value is taken by its position in columns, so the array and the getX indices must change
	 * together. Returns an empty list when there are no rows or the cursor is null.
	 */
	public List<Profile> getAllProfiles(){

		SQLiteDatabase db = this.getReadableDatabase();

		String[] columns = {
				_ID,
				COLUMN_PROFILE_NAME,
				COLUMN_HOST,
				COLUMN_READ_TIMEOUT,
				COLUMN_CONNECT_TIMEOUT,
				COLUMN_REQUEST_PORT,
				COLUMN_STREAM_PORT,
				COLUMN_PRE_PROGRAM_TIME,
				COLUMN_POST_PROGRAM_TIME,
				COLUMN_USE_HTTPS,
				COLUMN_USER_NAME,
				COLUMN_PASSWORD,
				COLUMN_USE_AUTH,
				COLUMN_DEFAULT_LOCATION,
				COLUMN_DEFAULT_AFTER_EVENT,
				COLUMN_ONLY_WIFI,
				COLUMN_BROADCAST_IP,
				COLUMN_BROADCAST_PORT,
				COLUMN_WOL_TIME,
				COLUMN_BOOT_TIME,
				COLUMN_USER_AGENT,
				COLUMN_DESCRIPTION
		};

		Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, null);

		List<Profile> profiles = new ArrayList<>();

		if(cursor != null) {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String name = cursor.getString(1);
				String host = cursor.getString(2);
				int readTimeout = cursor.getInt(3);
				int connectTimeout = cursor.getInt(4);
				String requestPort = cursor.getString(5);
				String streamPort = cursor.getString(6);
				long preProgTime = cursor.getLong(7);
				long postProgTime = cursor.getLong(8);
				// The flag columns are read as text and handed to getBoolean from the base class.
				boolean useHttps = getBoolean(cursor.getString(9));
				String userName = cursor.getString(10);
				String password = cursor.getString(11);
				boolean useAuth = getBoolean(cursor.getString(12));
				long defaultLocation = cursor.getLong(13);
				int defaultAfterEvent = cursor.getInt(14);
				boolean onlyWifi = getBoolean(cursor.getString(15));
				String broadcastIp = cursor.getString(16);
				String broadcastPort = cursor.getString(17);
				int wolTime = cursor.getInt(18);
				int bootTime= cursor.getInt(19);
				String userAgent = cursor.getString(20);
				int description = cursor.getInt(21);
				// The constructor takes readTimeout before connectTimeout and the id right after
				// onlyWifi. The arguments follow that order, not the column order.
				Profile profile = new Profile(name, host,  readTimeout, connectTimeout,
						requestPort, streamPort, preProgTime, postProgTime, useHttps, useAuth, userName, password,
						defaultLocation, defaultAfterEvent, onlyWifi, id, broadcastIp, broadcastPort, wolTime, bootTime, userAgent, description );
				profiles.add(profile);
			}
			cursor.close();
		}

		return profiles;
	}
	
	/**
	 * Returns the ids in no stated order, and an empty list when the table is empty or the cursor
	 * is null.
	 */
	public List<Long> getAllProfileIds(){
		SQLiteDatabase db = this.getReadableDatabase();

			String[] columns = {
				_ID
		};
		Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, null);

		List<Long> ids = new ArrayList<>();

		if(cursor != null) {
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
			}
			cursor.close();
		}

		return ids;
	}
	
	/**
	 * Overwrites the editable settings of the row with this id. Default location, after-event,
	 * description type and the device data are not put into values, so they keep their stored
	 * values. An id with no row changes nothing. Unlike the Profile constructor, this method takes
	 * connectTimeout before readTimeout.
	 */
	public void updateProfile(String name, String host, int connectTimeout, int readTimeout,
			String requestPort, String streamPort, long preProgTime, long postProgTime, boolean useHttps, boolean useAuth,
			String userName, String password, boolean onlyWifi , long id, String bIP, String bPort, int wolTime, int bootTime, String userAgent){
		
		SQLiteDatabase db = this.getWriteableDatabase();
		
		ContentValues values = new ContentValues();

		values.put(COLUMN_PROFILE_NAME, name);
		values.put(COLUMN_HOST, host);
		values.put(COLUMN_CONNECT_TIMEOUT, connectTimeout);
		values.put(COLUMN_READ_TIMEOUT, readTimeout);
		values.put(COLUMN_REQUEST_PORT, requestPort);
		values.put(COLUMN_STREAM_PORT, streamPort);
		values.put(COLUMN_PRE_PROGRAM_TIME, preProgTime);
		values.put(COLUMN_POST_PROGRAM_TIME, postProgTime);
		values.put(COLUMN_USE_HTTPS, useHttps);
		values.put(COLUMN_USE_AUTH, useAuth);
		values.put(COLUMN_USER_NAME, userName);

        values.put(COLUMN_ONLY_WIFI, onlyWifi);

		values.put(COLUMN_PASSWORD, password);
		values.put(COLUMN_BROADCAST_IP, bIP);
		values.put(COLUMN_BROADCAST_PORT, bPort);
		values.put(COLUMN_WOL_TIME, wolTime);
		values.put(COLUMN_BOOT_TIME, bootTime);
		values.put(COLUMN_USER_AGENT, userAgent);

		// updating row
		db.update(TABLE_NAME, values, _ID + " = " + id, null);

	}
	
	/**
	 * Inserts a new row built from getDefaultProfile(true), so its name is numbered one past the
	 * highest stored id. _ID is not put, so the database picks the id. The method returns what
	 * insert returns: the new row id, or -1 on failure.
	 */
	public long addProfile(){

		SQLiteDatabase db = this.getWriteableDatabase();
		
		Profile profile = getDefaultProfile(true);
		
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_PROFILE_NAME, profile.getProfileName());
		values.put(COLUMN_HOST, profile.getHost());
		values.put(COLUMN_CONNECT_TIMEOUT, profile.getConnectTimeout());
		values.put(COLUMN_READ_TIMEOUT, profile.getReadTimeout());
		values.put(COLUMN_REQUEST_PORT, profile.getRequestPort());
		values.put(COLUMN_STREAM_PORT, profile.getStreamPort());
		values.put(COLUMN_PRE_PROGRAM_TIME, profile.getPreProgramTime());
		values.put(COLUMN_POST_PROGRAM_TIME, profile.getPostProgramTime());
		values.put(COLUMN_USE_HTTPS, profile.isUseHttps());
		values.put(COLUMN_USE_AUTH, profile.isUseAuth());
		values.put(COLUMN_USER_NAME, profile.getUserName());
		values.put(COLUMN_PASSWORD, profile.getPassword());
		values.put(COLUMN_DEFAULT_AFTER_EVENT, profile.getDefaultAfterEvent());
		values.put(COLUMN_DEFAULT_LOCATION, profile.getDefaultLoationId());
		values.put(COLUMN_ONLY_WIFI, profile.isOnlyWifi());
		values.put(COLUMN_BROADCAST_IP, profile.getBroadcastIp());
		values.put(COLUMN_BROADCAST_PORT, profile.getBroadcastPort());
		values.put(COLUMN_WOL_TIME, profile.getWolTime());
		values.put(COLUMN_BOOT_TIME, profile.getBootTime());
		values.put(COLUMN_USER_AGENT, profile.getUserAgent());
		values.put(COLUMN_DESCRIPTION, profile.getDescription());
		
		return db.insert(TABLE_NAME, null, values);               
	}
	
		
	/**
	 * Returns the row with this id as a Profile, or null when no row matches or the cursor is
	 * null. The id is bound as a query argument and reused for the Profile rather than read back.
	 * Every index here is one lower than in getAllProfiles because _ID is not selected.
	 */
	public Profile getProfile(long profileId){

		SQLiteDatabase db = this.getReadableDatabase();

		String[] columns = {
				COLUMN_PROFILE_NAME,
				COLUMN_HOST,
				COLUMN_READ_TIMEOUT,
				COLUMN_CONNECT_TIMEOUT,
				COLUMN_REQUEST_PORT,
				COLUMN_STREAM_PORT,
				COLUMN_PRE_PROGRAM_TIME,
				COLUMN_POST_PROGRAM_TIME,
				COLUMN_USE_HTTPS,
				COLUMN_USER_NAME,
				COLUMN_PASSWORD,
				COLUMN_USE_AUTH,
				COLUMN_DEFAULT_LOCATION,
				COLUMN_DEFAULT_AFTER_EVENT,
				COLUMN_ONLY_WIFI,
				COLUMN_BROADCAST_IP,
				COLUMN_BROADCAST_PORT,
				COLUMN_WOL_TIME,
				COLUMN_BOOT_TIME,
				COLUMN_USER_AGENT,
				COLUMN_DESCRIPTION
		};
		String selection = _ID +" = ?";
		String[] selectionArgs = { String.valueOf(profileId) };

		Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs,
				null, null, null);

		Profile profile = null;

		if(cursor != null) {

			if (cursor.moveToNext()) {
				String name = cursor.getString(0);
				String host = cursor.getString(1);
				int readTimeout = cursor.getInt(2);
				int connectTimeout = cursor.getInt(3);
				String requestPort = cursor.getString(4);
				String streamPort = cursor.getString(5);
				long preProgTime = cursor.getLong(6);
				long postProgTime = cursor.getLong(7);
				boolean useHttps = getBoolean(cursor.getString(8));
				String userName = cursor.getString(9);
				String password = cursor.getString(10);
				boolean useAuth = getBoolean(cursor.getString(11));
				long defaultLocation = cursor.getLong(12);
				int defaultAfterEvent = cursor.getInt(13);
				boolean onlyWifi = getBoolean(cursor.getString(14));
				String broadcastIp = cursor.getString(15);
				String broadcastPort = cursor.getString(16);
				int wolTime = cursor.getInt(17);
				int bootTime = cursor.getInt(18);
				String userAgent = cursor.getString(19);
				int description = cursor.getInt(20);

				profile = new Profile(name, host,  readTimeout, connectTimeout,
						requestPort, streamPort, preProgTime, postProgTime, useHttps, useAuth, userName, password,
						defaultLocation, defaultAfterEvent, onlyWifi, profileId, broadcastIp, broadcastPort, wolTime, bootTime, userAgent, description );
			}
			cursor.close();
		}
				
		return profile;
	}
	
	/**
	 * With firstInsert true, the name number comes from the highest stored id plus one. Otherwise
	 * it is fixed at "#0".
	 */
	public Profile getDefaultProfile(boolean firstInsert){

		// The agent comes from the http.agent system property and is null when that property is
		// unset.
		String userAgent = System.getProperty("http.agent");
		String name = getDefaultName(firstInsert ? -1 : 0);
		// Host and password are null, default location and id are -1, and onlyWifi is false. The
		// remaining values come from DefaultProfile.
		return new Profile(name, null, DefaultProfile.CONNECT_TIMEOUT, DefaultProfile.READ_TIMEOUT,
				DefaultProfile.REQUEST_PORT, DefaultProfile.STREAM_PORT, DefaultProfile.PRE_PROGRAM_TIME, DefaultProfile.POST_PROGRAM_TIME,
				DefaultProfile.HTTPS, DefaultProfile.LOGIN, DefaultProfile.USER_NAME, null,
				-1, DefaultProfile.AFTER_EVENT, false, -1, DefaultProfile.BROADCAST_IP, DefaultProfile.BROADCAST_PORT,
				DefaultProfile.WOL_TIME, DefaultProfile.BOOT_TIME, userAgent, DefaultProfile.DESCRIPTION);
	}
	
	/**
	 * Removes the row first, then the tuners stored under that id. The tuners are removed even
	 * when no profile row matched.
	 */
	public void deleteProfile(long profileId){
		
		SQLiteDatabase db = this.getWriteableDatabase();

		db.delete(TABLE_NAME, _ID + " = " + profileId, null);
		
		this.tunerTable.removeAllTunersFromDevice(profileId);
		
	}

	/**
	 * A non-negative index is used directly as the number. A negative index asks for the highest
	 * _id plus one, so ids 0, 1 and 4 give "#5". On an empty table the count stays at the negative
	 * index and is clamped to 0, which gives "#0".
	 */
	public String getDefaultName(long index){

		long count = index;
		if(index < 0){
			SQLiteDatabase db = this.getReadableDatabase();

			// Orders by _id descending with a limit of 1, so only the highest id is read.
			Cursor cursor = db.query(TABLE_NAME, new String[]{"_id"}, null, null, null, null, "_id DESC", "1");

			if(cursor != null) {
				if (cursor.moveToNext())
					count = cursor.getLong(0)+1;
				cursor.close();
			}
		}
		if(count < 0)
			count = 0;
		return context.getString(R.string.profile) + " #"+count;
	}
	
	/**
	 * Walks the ids in ascending order and compares each with the count expected so far. The first
	 * mismatch returns the id just below it. For example, ids 0, 1, 3 return 2, ids 1, 2 return 0,
	 * and ids 0, 1, 2 with no gap return 3.
	 */
	public long getFreeId(){
		String[] projection = {
				_ID
		};
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, projection, null, null, null, null, "_id ASC", null);

		if(cursor != null) {
			long i = -1;
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				// ++i moves the expected id forward before the comparison, so the first row is
				// checked against 0.
				if(id != ++i){
					cursor.close();
					// For ids 0 and 5, the second row expects 1, reads 5 and returns 4.
					return id-1;
				}
			}
			cursor.close();
			return i+1;	//no gap found: the id after the last
		}


		return 0;	//no ids read
	}
	
	/**
	 * Stores fetched device data on the row with this id and replaces its tuners. The old tuners
	 * are removed first, so a null tuner list leaves the profile with none. That removal also
	 * happens when no row matches. Only the device columns are written, so the connection settings
	 * keep their values.
	 */
	public void setDeviceInformationsForProfile(Enigma2Device device, long profileId){
		this.tunerTable.removeAllTunersFromDevice(profileId);
		SQLiteDatabase db = this.getWriteableDatabase();
		String where = _ID + " = " + profileId;

		ContentValues values = new ContentValues();

		values.put(COLUMN_ENIGMA_VERSION, device.getEnigmaVersion());
		values.put(COLUMN_IMAGE_VERSION, device.getImageVersion());
		values.put(COLUMN_WEBIF_VERSION, device.getWebifversion());
		values.put(COLUMN_FP_VERSION, device.getFpversion());
		values.put(COLUMN_E2_MODEL, device.getE2model());
		values.put(COLUMN_LAN_MAC, device.getLanmac());
		values.put(COLUMN_LAN_DHCP, device.getLandhcp());
		values.put(COLUMN_LAN_IP, device.getLanip());
		values.put(COLUMN_LAN_MASK, device.getLanmask());
		values.put(COLUMN_LAN_GW, device.getLangw());
		values.put(COLUMN_HDD_CAPACITY, device.getHddCapacity());
		values.put(COLUMN_HDD_MODEL, device.getHddModel());
		values.put(COLUMN_HDD_FREE, device.getHddFree());

		db.update(TABLE_NAME, values, where, null);

		List<Tuner> tuners = device.getTuners();
		if(tuners != null) {
			for (Tuner tuner : tuners) {
				this.tunerTable.addTuner(tuner.getName(), tuner.getType(), profileId);
			}
		}
	}

	/**
	 * Returns the stored device data with its tuners, or null when the cursor is null or no row
	 * has this id. In columns, DHCP comes before MAC, so index 5 is DHCP and index 6 is MAC. The
	 * constructor takes lanMac before lanDhcp, so reordering either side swaps the two values.
	 */
	public Enigma2Device getDeviceToProfile(long profileId){

		String[] columns = {
				COLUMN_ENIGMA_VERSION,
				COLUMN_IMAGE_VERSION,
				COLUMN_WEBIF_VERSION,
				COLUMN_FP_VERSION,
				COLUMN_E2_MODEL,
				COLUMN_LAN_DHCP,
				COLUMN_LAN_MAC,
				COLUMN_LAN_IP,
				COLUMN_LAN_MASK,
				COLUMN_LAN_GW,
				COLUMN_HDD_CAPACITY,
				COLUMN_HDD_MODEL,
				COLUMN_HDD_FREE
		};

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, columns, _ID + " = ?", new String[]{String.valueOf(profileId)}, null,
				null, null);

		if(cursor == null)
			return null;

		Enigma2Device result = null;
		if(cursor.moveToNext()) {
			String enigmaVersion = cursor.getString(0);
			String imageVersion = cursor.getString(1);
			String webIfVersion = cursor.getString(2);
			String fpVersion = cursor.getString(3);
			String e2Model = cursor.getString(4);
			String lanDhcp = cursor.getString(5);
			String lanMac = cursor.getString(6);
			String lanIP = cursor.getString(7);
			String lanMask = cursor.getString(8);
			String lanGw = cursor.getString(9);
			String hddCapacity = cursor.getString(10);
			String hddModel = cursor.getString(11);
			String hddFree = cursor.getString(12);

			// The cursor is closed before the tuner query, and the else branch closes it as well.
			cursor.close();

			List<Tuner> tuners = this.tunerTable.getTunerToProfile(profileId);

			// Fields that this table does not store are passed as null, and the tuners come from
			// TunerTable.
			result = new Enigma2Device(enigmaVersion, imageVersion, webIfVersion, fpVersion,
					e2Model, lanMac, lanDhcp, lanIP, lanMask, lanGw,
					null, null, null, null, null, null, null, null, null,
					null, null, null, null, hddModel, hddFree,
					hddCapacity, tuners );
		} else {
			cursor.close();
		}

		return result;
	}
	

	/**
	 * Each of the three setters below writes one column on the row with this id and leaves the
	 * others untouched. An unknown id changes nothing.
	 */
	public void setDefaultLocation(long location, long profileId) {

		SQLiteDatabase db = this.getWriteableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_DEFAULT_LOCATION, location);
		
		db.update(TABLE_NAME, values, _ID + " = " + profileId, null);
		
	}
	
	public void setDefaultAfterEvent(int afterEvent, long profileId) {
		
		SQLiteDatabase db = this.getWriteableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_DEFAULT_AFTER_EVENT, afterEvent);
		
		db.update(TABLE_NAME, values, _ID + " = " + profileId, null);
		
	}

	public void setDescriptionType(int description, long profileId) {

		SQLiteDatabase db = this.getWriteableDatabase();

		ContentValues values = new ContentValues();

		values.put(COLUMN_DESCRIPTION, description);

		db.update(TABLE_NAME, values, _ID + " = " + profileId, null);

	}
	
	/**
	 * Passes a fixed column list to the base class printContent. User name, password, broadcast
	 * settings, wake and boot times, user agent and description type are not in the list.
	 */
	@Override
	public void printContent() {
		String[] columns = {
				_ID,
				COLUMN_PROFILE_NAME,
				COLUMN_HOST,
				COLUMN_READ_TIMEOUT,
				COLUMN_CONNECT_TIMEOUT,
				COLUMN_REQUEST_PORT,
				COLUMN_STREAM_PORT,
				COLUMN_PRE_PROGRAM_TIME,
				COLUMN_POST_PROGRAM_TIME,
				COLUMN_USE_HTTPS,
				COLUMN_USE_AUTH,
				COLUMN_ONLY_WIFI,
				COLUMN_ENIGMA_VERSION,
				COLUMN_IMAGE_VERSION,
				COLUMN_WEBIF_VERSION,
				COLUMN_FP_VERSION,
				COLUMN_E2_MODEL,
				COLUMN_LAN_MAC,
				COLUMN_LAN_DHCP,
				COLUMN_LAN_IP,
				COLUMN_LAN_MASK,
				COLUMN_LAN_GW,
				COLUMN_HDD_CAPACITY,
				COLUMN_HDD_MODEL,
				COLUMN_HDD_FREE,
				COLUMN_DEFAULT_LOCATION,
				COLUMN_DEFAULT_AFTER_EVENT
		};
		printContent(columns);
	}

}
