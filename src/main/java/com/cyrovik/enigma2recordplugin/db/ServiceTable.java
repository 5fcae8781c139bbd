/*
 * Stores channel services, each a name and a service reference, per profile, and links them to
 * bouquets through a BouquetServiceTable made in the constructor. addServices reuses a row that
 * already has the same reference in the same profile, inserts a row otherwise, and then records
 * the bouquet link. Lookups return -1 or null when nothing matches. The version 3 upgrade adds the
 * profile column, folds duplicate references into one kept row, points channels rows and bouquet
 * links at it, and rebuilds the table with four columns. deleteAllServicesFromProfile clears the
 * profile's timers, tasks, bouquet links and bouquets before its services.
 */
package com.cyrovik.enigma2recordplugin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrovik.enigma2recordplugin.Enigma2Service;
import com.cyrovik.enigma2recordplugin.Log_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceTable extends BasicTable {
	private static final String TAG = "ServiceTable";
	
	protected static final String TABLE_NAME = "services";

	protected static final String SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (_id INTEGER PRIMARY KEY ,name TEXT,serviceReference TEXT,profileId INTEGER )";

	protected static final String COLUMN_NAME = "name";
	protected static final String COLUMN_SERVICE_REFERENCE = "serviceReference";
	protected static final String COLUMN_PROFILE_ID = "profileId";

	/**
	 * These are the column definitions for the table rebuilt in onUpgrade. They have the same
	 * shape as SQL_CREATE_ENTRIES, and the rebuild keeps only these four columns.
	 */
	private static final String COLUMNS = _ID + " INTEGER PRIMARY KEY ," 
			+ COLUMN_NAME + " TEXT,"
			+ COLUMN_SERVICE_REFERENCE + " TEXT,"
			+ COLUMN_PROFILE_ID + " INTEGER";

	private BouquetServiceTable bouquetServiceTable;
	public ServiceTable(Context context) {
		super(context);
		bouquetServiceTable = new BouquetServiceTable(context);
	}

	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This runs only when an upgrade crosses version 3. Every existing row gets profile id 0
		// before duplicates are merged.
		if( newVersion>=3 && oldVersion < 3){
			db.execSQL("ALTER TABLE "+ TABLE_NAME +" ADD " + COLUMN_PROFILE_ID + " INTEGER");
			ContentValues values = new ContentValues();
			values.put(COLUMN_PROFILE_ID, 0);
			db.update(TABLE_NAME, values, null, null);
		
			// Grouping by reference with HAVING COUNT > 1 returns each reference that more than
			// one row holds, once per reference.
			Cursor c = db.query(TABLE_NAME,
					new String[] { COLUMN_SERVICE_REFERENCE }, 								// The columns to return
					null, 
					null, 
					COLUMN_SERVICE_REFERENCE, 
					"COUNT ("+COLUMN_SERVICE_REFERENCE+")>1", 
					null);
			if (c != null) {

				List<String> serviceRef = new ArrayList<String>();
				while (c.moveToNext()) {
					serviceRef.add(c.getString(0));
					Log_.data(TAG, "Duplicate sRef "+c.getString(0), context);
				}
				c.close();
				List<Integer> idToDelete = new ArrayList<Integer>();
				for (String sRef : serviceRef) { // für einen sRef
					// For one duplicated reference, this reads every row's id and the value of
					// that row's bouquet column in the table as it stood before the rebuild.
					c = db.query(TABLE_NAME, new String[] { _ID, "bouquet" }, COLUMN_SERVICE_REFERENCE+"=?",  new String[] { sRef }, null, null, null);
					if (c != null) {
						List<Integer> bouquetIds = new ArrayList<Integer>();
						List<Integer> serviceIds = new ArrayList<Integer>();
						int i=0;
						int keepId =-1;
						// The first row returned becomes keepId, and the ids of later rows are
						// collected for removal. The bouquet of every row is collected, so the
						// kept service ends up in all of them. For example, rows 4 (bouquet 1) and
						// 9 (bouquet 2) keep 4, remove 9, and link 4 to bouquets 1 and 2.
						while (c.moveToNext()) { //alle servicIds
							if(i>0){
								
								serviceIds.add(c.getInt(0));
							}else{
								keepId = c.getInt(0);
							}
							bouquetIds.add(c.getInt(1));
							i++;
						}
						c.close();
						// Builds a list such as "serviceId IN (9,12)". The ids are integers, so
						// they need no quoting.
						String whereClause = "serviceId IN (";
						for (int k=0; k <serviceIds.size();k++){
							if(k>0)whereClause+=",";
							whereClause+=serviceIds.get(k);
						}
						whereClause+=")";

						// Every channels row that points at a removed duplicate is changed to
						// point at keepId, so no channel refers to a deleted service.
						c = db.query("channels", new String[] { "channelId" },
								whereClause,
								null, null, null, null);
						if (c != null) {
							while (c.moveToNext()) {
								int channelId = c.getInt(0);
								Log_.data(TAG, "channelId "+channelId+" serviceId "+keepId + " SREF "+sRef, context);
								ContentValues values2 = new ContentValues();
								values2.put("serviceId", keepId);
								db.update("channels", values2, "channelId="+channelId, null);
							}
							c.close();
						}
						idToDelete.addAll(serviceIds);
						// Passes the upgrade's db to addService so the links are written through
						// the database being upgraded.
						for (Integer bouquetId : bouquetIds) {
							bouquetServiceTable.addService(keepId, bouquetId, db);
						}
						
					}

				}
				
				
				// Removes the duplicate rows of all references in a single delete after the loop.
				String whereClause = _ID+ " IN (";
				for(int i=0; i<idToDelete.size();i++){
					if(i>0)whereClause+=",";
					whereClause+=idToDelete.get(i);
				}
				whereClause+=")";
				db.delete(TABLE_NAME, whereClause, null);

				// The rebuild copies _id explicitly, so surviving ids keep their values and the
				// updated channels rows still match them. The old bouquet column is not copied.
				// This block runs only when the duplicate query returned a cursor.
				db.execSQL("CREATE TABLE serv2 ("+ COLUMNS +")"); 
				db.execSQL("INSERT INTO serv2 (_id,"+COLUMN_NAME+","+COLUMN_SERVICE_REFERENCE+","+COLUMN_PROFILE_ID+") SELECT _id,"+COLUMN_NAME+","+COLUMN_SERVICE_REFERENCE+","+COLUMN_PROFILE_ID+" FROM services");
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
				db.execSQL("ALTER TABLE serv2 RENAME TO " + TABLE_NAME);
				
			}
		}
	}


	/**
	 * Matches the name exactly within one profile. The result can hold several ids, or none.
	 */
	public List<Long> getServiceIdsForServiceName(String serviceName, long profileId){
		SQLiteDatabase db = getReadableDatabase();
		Cursor c;
		
		String selection = COLUMN_NAME + " = ?" +" AND "+ COLUMN_PROFILE_ID+ " = ?";
		String[] selectionArgs = new String[] {serviceName, String.valueOf(profileId)};
		c = db.query(
				TABLE_NAME, new String[] { _ID }, selection,
				selectionArgs, null, null, null);
		List<Long> serviceIds = new ArrayList<Long>();
		if (c != null) {
			while (c.moveToNext()) {
				serviceIds.add(c.getLong(0));
			}
			c.close();
		}
		return serviceIds;

	}
	public void addServices(long bouquetId, List<Enigma2Service> services, long profileId) {


		SQLiteDatabase db = getWriteableDatabase();

		// Looks up the reference within this profile, and -1 means absent, so a row is inserted.
		// The same reference under another profile gets a separate row.
		for (Enigma2Service service : services) {
			long serviceId = getServiceIdFromServiceReference(service.getServiceReference(), profileId);
			if (serviceId < 0) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_NAME, service.getName());
				values.put(COLUMN_SERVICE_REFERENCE,
						service.getServiceReference());
				values.put(COLUMN_PROFILE_ID,
						profileId);

				serviceId = db.insert(TABLE_NAME, null, values);

			}
			// The bouquet link is added for existing and new services alike. Both ids are narrowed
			// to int.
			bouquetServiceTable.addService((int)serviceId, (int) bouquetId);

		}

	}

	/**
	 * Returns -1 when no service has the id.
	 */
	public long getProfileIdFromServiceId(long serviceId) {
		String[] projection = { COLUMN_PROFILE_ID };
		String selection = _ID + " = ?";
		String[] selectionArgs = new String[] {String.valueOf(serviceId)};

		Cursor c = getReadableDatabase().query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);

		if (c!=null){
			if(c.moveToNext()){
				long profileId = c.getLong(0);
				c.close();
				return profileId;
			}
			c.close();
		}
		return -1;
	}

	public long getServiceIdFromServiceReference(String serviceReference, long profileId){
		return getServiceIdFromServiceReference(serviceReference,profileId, getReadableDatabase());
	}
	/**
	 * This overload lets callers that already hold a database, such as an upgrade, look up without
	 * opening another.
	 */
	public long getServiceIdFromServiceReference(String serviceReference, long profileId, SQLiteDatabase db) {


		String[] projection = { _ID };
		String selection = COLUMN_SERVICE_REFERENCE + " = ?"
				+" AND "+ COLUMN_PROFILE_ID+ " = ?";
		String[] selectionArgs = new String[] {serviceReference, String.valueOf(profileId)};

		Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);

		if (c!=null){
			if(c.moveToNext()){
				long serviceId = c.getLong(0);
				c.close();
				return serviceId;
			}
			c.close();
		}
		return -1;
	}
	/**
	 * Returns 0 when the query yields no row.
	 */
	public long getServicesCount(long profileId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM "+TABLE_NAME +" WHERE "+COLUMN_PROFILE_ID+" = ?", new String[] {String.valueOf(profileId)});
		long count =0;
		if(c!=null && c.moveToNext()){
			count = c.getLong(0);
			c.close();
		}else{
			return 0;
		}
		return count;
	}
	public long findBestServiceForName(String serviceName, long profileId) {
		SQLiteDatabase db = getReadableDatabase();

		// the last REPLACE is closed only after the LIKE comparison
		String sql_select = "REPLACE(REPLACE(LOWER("+COLUMN_NAME+"),' ','')";
		sql_select = "REPLACE("+sql_select+",'.','')";
		sql_select = "REPLACE("+sql_select+",'_','')";
		sql_select = "REPLACE("+sql_select+",\"'\",\"\")";
		String where = sql_select + " LIKE " + "REPLACE(REPLACE(LOWER('%"+serviceName.replace("'", "")+"%'),' ',''),'.','')";
		where += ",'_','')";


		Cursor c = db.query(true, TABLE_NAME, new String[] {COLUMN_NAME, _ID},
				COLUMN_PROFILE_ID+" = ? AND " + where, new String[] {String.valueOf(profileId)}, null, null, null, null);
		if (c != null) {
			Map<Long, String> servicesFound = new HashMap<Long, String>();
			while (c.moveToNext()) {
				String sName = c.getString(0);
				servicesFound.put(c.getLong(1), sName);
			}
			c.close();
			// Among all matches, the shortest stored name wins. "Das Erste" (9 characters) beats
			// "Das Erste HD" (12). On equal lengths, the one the HashMap yields first is kept. The
			// 1111111 start value still standing means nothing matched, and -1 is returned.
			int min=1000;
			long bestMatch=1111111;
			for	(Long sId :servicesFound.keySet()){
				String sName = servicesFound.get(sId);
				if(min>sName.length()){
					min = sName.length();
					bestMatch=sId;
				}
			}
			if(bestMatch==1111111){
				return -1;
			}else{
				return  bestMatch;
			}

		}
		return -1;
	}


	/**
	 * Returns null when no row has the id. Otherwise the bouquet ids are read from the link table
	 * and added to the service.
	 */
	public Enigma2Service getServiceFromServiceId(long serviceId) {
		String[] projection = { COLUMN_NAME, COLUMN_SERVICE_REFERENCE, COLUMN_PROFILE_ID };
		String selection = _ID + " = ?";
		String[] selectionArgs = new String[] {String.valueOf(serviceId)};

		Cursor c = getReadableDatabase().query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
		Enigma2Service service = null;
		if (c!=null){
			if(c.moveToNext()){
				String serviceName = c.getString(0);
				String serviceRef = c.getString(1);
				long profileId = c.getLong(2);
				long[] bouquetIds = bouquetServiceTable.getBouquetIdsForService((int) serviceId);
				service = new Enigma2Service(serviceRef, serviceName, bouquetIds, serviceId, profileId);
			}
			c.close();
		}
		return service;

	}

	/**
	 * Dependent rows are removed first, in this order: timers, tasks, bouquet links, bouquets. The
	 * profile's services are deleted last.
	 */
	public void deleteAllServicesFromProfile(long profileId) {
		TimerTable timerTable = new TimerTable(context);
		TaskTable taskTable = new TaskTable(context);
		BouquetTable bouquetTable = new BouquetTable(context);
		timerTable.deleteAllTimerFromProfile(profileId);
		taskTable.deleteAllTasksFromProfile(profileId);
		bouquetServiceTable.deleteAllFromProfile(profileId);
		bouquetTable.deleteAllBouquetsFromProfile(profileId);
		getWriteableDatabase().delete(TABLE_NAME, COLUMN_PROFILE_ID+" = "+profileId, null);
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
