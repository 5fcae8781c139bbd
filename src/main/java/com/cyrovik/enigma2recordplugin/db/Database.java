/*
 * Keeps a single shared SQLite helper for the plugin's tables and builds or migrates every table
 * through per-table helper classes. getInstance creates the helper once; its constructor opens the
 * one cached writable connection and runs onCreate, so each table's createTable runs on every
 * fresh instance. Reads and writes share that connection, because getReadableDatabase hands back
 * the writable one. onUpgrade (also used for downgrades) creates newer tables, drops an obsolete
 * one, lets each table migrate itself and unmarks previously marked programs; close tears down the
 * connection and the singleton together.
 */
package com.cyrovik.enigma2recordplugin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.PluginService;

import java.util.HashSet;
import java.util.Set;

public class Database extends SQLiteOpenHelper implements BaseColumns {
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "MyDb.db";
    /**
     * Prefix only; callers append the table name, e.g. SQL_DELETE_ENTRIES + "movies" gives "DROP
     * TABLE IF EXISTS movies".
     */
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS ";
    private static final String SQL_DELETE_CONTENT_ENTRIES =
            "DELETE FROM ";
    private static final String TAG = "Database";
    /**
     * Process-wide singleton, cleared again by close().
     */
    private static Database instance;
    private SQLiteDatabase writeDatabase;
    @SuppressWarnings("unused")
    private SQLiteDatabase readDatabase;
    /**
     * Re-entry guard for onUpgrade; nothing here resets it, so the migration runs at most once per
     * Database instance.
     */
    private boolean upgrading = false;
    private Context context;

    private Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        //creating tables in case of DB recreation
        onCreate(this.getWritableDatabase());

    }

    /**
     * Not synchronized; the first caller's context is kept, and later contexts are ignored until
     * close() clears the instance.
     */
    public static Database getInstance(Context context) {
        if (instance == null) {
            instance = new Database(context);
        }
        return instance;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Caches the first connection so every later caller, including getReadableDatabase, gets
        // the same SQLiteDatabase object.
        if (writeDatabase == null) {
            writeDatabase = super.getWritableDatabase();
        }
        return writeDatabase;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void close() {
        super.close();
        if(writeDatabase != null){
            writeDatabase.close();
        }
        // Forgetting the singleton makes the next getInstance build a new helper and reopen the
        // file.
        instance = null;

    }

    public void onCreate(SQLiteDatabase db) {
        // Each table object issues its own create statement; running this again on an existing
        // database relies on those statements tolerating existing tables, as LocationTable's "IF
        // NOT EXISTS" does.
        new BouquetTable(context).createTable(db);
        new ChannelAssignmentTable(context).createTable(db);
        new RepetitiveProgramsTable(context).createTable(db);
        new ServiceTable(context).createTable(db);
        new TaskTable(context).createTable(db);
        new TimerTable(context).createTable(db);
        new ProfileTable(context).createTable(db);
        new TunerTable(context).createTable(db);
        new LocationTable(context).createTable(db);
        new BouquetServiceTable(context).createTable(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (upgrading){
            return;
        }
        upgrading = true;
        Log_.data(TAG, "onUpgrade from " + oldVersion + " to " + newVersion,context);
        // Only the new version decides this: an upgrade from 2 to 6 runs the block, and so does a
        // downgrade to 5 routed here by onDowngrade.
        if(newVersion >= 3){

            // Creates tables that older schemas may lack before the per-table migrations run, so
            // those migrations can assume they exist.
            new ProfileTable(context).createTable(db);
            new TunerTable(context).createTable(db);
            new BouquetServiceTable(context).createTable(db);
            new LocationTable(context).createTable(db);

            // the movies table is no longer used
            db.execSQL(SQL_DELETE_ENTRIES + "movies");

            new ProfileTable(context).onUpgrade(db, oldVersion, newVersion);
            new ChannelAssignmentTable(context).onUpgrade(db, oldVersion, newVersion);
            new ServiceTable(context).onUpgrade(db, oldVersion, newVersion);
            new TaskTable(context).onUpgrade(db, oldVersion, newVersion);
            new BouquetTable(context).onUpgrade(db, oldVersion, newVersion);
            new RepetitiveProgramsTable(context).onUpgrade(db, oldVersion, newVersion);
            new TimerTable(context).onUpgrade(db, oldVersion, newVersion);
            new BouquetServiceTable(context).onUpgrade(db, oldVersion, newVersion);

            // Program ids are stored as strings in the "prefs" preferences; an absent set yields
            // an empty set and the loop does nothing.
            Set<String> markedPrograms = context.getSharedPreferences("prefs", 0).getStringSet("markedPrograms", new HashSet<String>());
            for(String id : markedPrograms){
                // Each id is handled on its own: a non-numeric id, an unknown program or an
                // unavailable plugin service throws, gets logged, and the loop moves on to the
                // next id.
                try {
                    PluginService.getInstance().getPluginManager().unmarkProgramWithIcon(PluginService.getInstance().getPluginManager().getProgramWithId(Long.valueOf(id)), PluginService.class.getCanonicalName());

                } catch(Throwable e) {
                    e.printStackTrace();
                    Log_.dataThrowable(e,context);
                }
            }
        }

    }

    /**
     * Builds new table helper objects on every call, in alphabetical order; holding on to them
     * keeps nothing in sync with later calls.
     */
    public BasicTable[] getAllTables(){
        BasicTable bouquetServiceTable = new BouquetServiceTable(context);
        BasicTable bouquetTable = new BouquetTable(context);
        BasicTable channelAssignmentTable = new ChannelAssignmentTable(context);
        BasicTable locationTable = new LocationTable(context);
        BasicTable profileTable = new ProfileTable(context);
        BasicTable repetitiveProgramTable = new RepetitiveProgramsTable(context);
        BasicTable serviceTable = new ServiceTable(context);
        BasicTable taskTable = new TaskTable(context);
        BasicTable timerTable = new TimerTable(context);
        BasicTable tunerTable = new TunerTable(context);

        return new BasicTable[]{
                bouquetServiceTable,
                bouquetTable,
                channelAssignmentTable,
                locationTable,
                profileTable,
                repetitiveProgramTable,
                serviceTable,
                taskTable,
                timerTable,
                tunerTable
        };
    }

    public void printContentFromAllTables() {
        // Clears the previous log file first so the dump holds only this run's table contents.
        Log_.deleteDbLogFile(context);
        BasicTable[] tables = getAllTables();

        for(BasicTable table : tables){
            table.printContent();
        }
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Treats a version drop like an upgrade, so the same create, drop and migrate steps run
        // whenever newVersion is 3 or more.
        onUpgrade(db, oldVersion, newVersion);
    }


}
