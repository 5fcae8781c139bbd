/*
 * Tests the facts the plugin reports through the binder PriviRen binds, and the upgrade of an old
 * single-box database into profiles. The second test builds a version 2 database file by hand with
 * bare tables and puts the old box settings in the default shared preferences. It then lets the
 * first ProfileTable read open and migrate that file.
 */
package com.cyrovik.enigma2recordplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.cyrovik.enigma2recordplugin.db.Database;
import com.cyrovik.enigma2recordplugin.db.ProfileTable;
import com.cyrovik.enigma2recordplugin.profile.Profile;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The plugin facts and the activation, through the binder PriviRen binds.
 */
public class PluginBinderTest extends PluginTestBase {

    @Test
    public void pluginFactsComeThroughTheBinder() throws Exception {
        activate();
        assertEquals("Enigma2 Record Plugin", plugin.getName());
        assertEquals(app.getString(R.string.pluginBeschreibungDemo), plugin.getDescription());
        assertEquals("Max Muster (mmuster)", plugin.getAuthor());
        assertEquals(app.getString(R.string.license), plugin.getLicense());
        assertEquals("3.4.4", plugin.getVersion());
        assertTrue(plugin.hasPreferences());
        byte[] icon = plugin.getMarkIcon();
        // Only the first four bytes of the icon are checked, the start of a PNG header, so any
        // icon in that format passes.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
    }

    /** A database of version 2, from before profiles, with the settings of its one box. */
    @Test
    public void anOldSingleBoxDatabaseBecomesTheFirstProfile() throws Exception {
        // Closes the shared database instance first, so its file can be deleted and rebuilt under
        // it.
        Database.getInstance(app).close();
        File file = app.getDatabasePath("MyDb.db");
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE bouquets (_id INTEGER PRIMARY KEY, name TEXT)");
        old.execSQL("INSERT INTO bouquets (name) VALUES ('Favourites')");
        old.execSQL("CREATE TABLE services (_id INTEGER PRIMARY KEY, name TEXT, serviceReference TEXT, bouquet INTEGER)");
        old.execSQL("CREATE TABLE channels (channelId INTEGER, service INTEGER)");
        old.execSQL("CREATE TABLE TaskDb (_id INTEGER PRIMARY KEY, sRef TEXT, timerTitle TEXT, timerDescription TEXT, "
                + "startTime LONG, endTime LONG, failedReason TEXT, task INTEGER)");
        old.execSQL("CREATE TABLE repetitivePrograms (_id INTEGER PRIMARY KEY, channelId INTEGER, programTitle TEXT, "
                + "repeat INTEGER, startHour INTEGER, startMinute INTEGER, endHour INTEGER, endMinute INTEGER, weekday INTEGER)");
        // The stored user version 2 is what the opening code compares with its own version to
        // choose the upgrade steps.
        old.setVersion(2);
        old.close();
        // The old single-box settings live in the default shared preferences; the migrated profile
        // must carry them over.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefIp", "192.168.0.5")
                .putString("prefPort", "8080").putString("vor", "5").commit();

        List<Profile> profiles = new ProfileTable(app).getAllProfiles();
        assertEquals(1, profiles.size());
        Profile profile = profiles.get(0);
        assertEquals(0, profile.getProfileId());
        assertEquals("192.168.0.5", profile.getHost());
        assertEquals("8080", profile.getRequestPort());
        // The old value 5 under vor comes back as 300, so the pre-program time is stored in
        // seconds: 5 times 60.
        assertEquals(300, profile.getPreProgramTime());
        assertTrue(profile.isOnlyWifi());
        assertEquals("255.255.255.255", profile.getBroadcastIp());
        // The old bouquet rows are tied to the new profile id 0.
        assertEquals(0, DatabaseUtils.longForQuery(Database.getInstance(app).getReadableDatabase(), "SELECT profileId FROM bouquets", null));
    }
}
