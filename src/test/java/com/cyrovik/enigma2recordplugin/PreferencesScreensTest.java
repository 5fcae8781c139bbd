/*
 * Drives the PreferencesActivity screens against the box and the PluginService bound in
 * PluginTestBase, checking that the settings UI reads and writes the same data the service and
 * ProfileTable hold. Most tests activate the service, open the activity and then navigate by
 * clicks: the first row of the profile list opens ProfileOverviewFragment, whose section list
 * opens one of seven fragments in the mainFrame container. The helpers look up views inside
 * whichever fragment fills that container at the moment, so a test calls them afresh after every
 * navigation instead of keeping a fragment. Background work is awaited with the base class's
 * waitFor and idle.
 */
package com.cyrovik.enigma2recordplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrovik.enigma2recordplugin.db.ProfileTable;
import com.cyrovik.enigma2recordplugin.db.TimerTable;
import com.cyrovik.enigma2recordplugin.profile.Profile;
import com.cyrovik.enigma2recordplugin.ui.BoxInfoFragment;
import com.cyrovik.enigma2recordplugin.ui.ChannelAssignmentFragment;
import com.cyrovik.enigma2recordplugin.ui.ConnectionFragment;
import com.cyrovik.enigma2recordplugin.ui.PluginInfoFragment;
import com.cyrovik.enigma2recordplugin.ui.PreferencesActivity;
import com.cyrovik.enigma2recordplugin.ui.ProfileOverviewFragment;
import com.cyrovik.enigma2recordplugin.ui.ProfilePluginInfoFragment;
import com.cyrovik.enigma2recordplugin.ui.RepAdapter;
import com.cyrovik.enigma2recordplugin.ui.RepetitiveProgramsFragment;
import com.cyrovik.enigma2recordplugin.ui.TasksFragment;
import com.cyrovik.enigma2recordplugin.ui.TimerFragment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.priviren.devplugin.Channel;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PriviRen;

/**
 * The settings screens PriviRen opens through openPreferences, with the plugin bound and active.
 */
public class PreferencesScreensTest extends PluginTestBase {

    /**
     * Set by open(), and rebuilt with extras in the plugin-info test.
     */
    private PreferencesActivity activity;

    /**
     * Builds, creates, starts and resumes the activity, then idles the main looper so posted
     * fragment transactions have run before the first view lookup.
     */
    private void open() {
        activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
    }

    /**
     * Idling first applies any transaction a click committed, so the result is the fragment now on
     * screen, not the one before the click.
     */
    private Fragment shown() {
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.mainFrame);
    }

    /**
     * Throws a NullPointerException when the shown fragment has no view, returns null when the id
     * is absent from that layout, and fails with a ClassCastException at the assignment when the
     * caller's type doesn't match.
     */
    private <T extends View> T view(int id) {
        return shown().getView().findViewById(id);
    }

    /** Opens the profile's overview from the list and then its section. */
    private Fragment section(int index) {
        ((RecyclerView) view(R.id.profilesView)).getChildAt(0).performClick();
        // The section list only exists inside the overview, so the row click must have replaced
        // the profile list before the item click below.
        assertTrue(shown() instanceof ProfileOverviewFragment);
        ListView sections = view(R.id.listView2);
        // Goes through the list's item-click listener as a tap would; positions 0 to 6 open the
        // seven sections in the order checked by the overview test.
        shadowOf(sections).performItemClick(index);
        return shown();
    }

    /**
     * Only for TextView and its subclasses; any other view throws a ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void profileListWakesDeletesAndAddsWithinTheUnpaidLimit() throws Exception {
        // A second profile puts the table at the count where adding is refused.
        addProfile("Bedroom", box);
        activate();
        // Waiting until the device holds a LAN MAC puts the box info in place before the wake item
        // is used.
        service.getProfileManager().refreshBoxInfo(profileId);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getProfileManager().getDeviceToProfile(profileId).getLanmac() != null;
            }
        });
        open();
        RecyclerView list = view(R.id.profilesView);
        assertEquals("Living room", text(list.getChildAt(0)));

        view(R.id.newProfileBtn).performClick();
        // With two profiles stored the add button only shows the unlock message, so the table
        // still holds two ids.
        assertEquals(app.getString(R.string.unlockMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, new ProfileTable(app).getAllProfileIds().size());

        list.getChildAt(0).performLongClick();
        // Item 1 of the long-click menu wakes the box, which the box sees as one packet on its
        // wake-on-LAN port.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box.getWakeUpPackets() == 1;
            }
        });

        list.getChildAt(0).performLongClick();
        // Item 0 deletes: after Living room goes, Bedroom moves to the first row, and deleting it
        // too empties both the table and the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("Bedroom", text(list.getChildAt(0)));
        list.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(new ProfileTable(app).getAllProfileIds().isEmpty());
        assertEquals(0, list.getChildCount());

        // With no profile left, adding succeeds at once, a row appears and the screen moves
        // straight to the new profile's overview.
        view(R.id.newProfileBtn).performClick();
        assertEquals(1, new ProfileTable(app).getAllProfileIds().size());
        idle();
        assertEquals(1, list.getChildCount());
        assertTrue(shown() instanceof ProfileOverviewFragment);
    }

    @Test
    public void overviewOpensItsSevenSectionsAndBackReturnsToIt() throws Exception {
        activate();
        open();
        Class<?>[] sections = {ConnectionFragment.class, ChannelAssignmentFragment.class, BoxInfoFragment.class,
                ProfilePluginInfoFragment.class, RepetitiveProgramsFragment.class, TasksFragment.class, TimerFragment.class};
        for (int i = 0; i < sections.length; i++) {
            assertEquals(sections[i], section(i).getClass());
            // The first back returns to the overview and the second to the profile list, so the
            // next section() call can click the first row again.
            activity.onBackPressed();
            assertTrue(shown() instanceof ProfileOverviewFragment);
            activity.onBackPressed();
        }
    }

    @Test
    public void connectionSettingsOfANewProfileAreSavedAndItsBoxIsReadCompletely() throws Exception {
        // Removing the fixture profile makes room for the new one and leaves it as the only id,
        // which is why get(0) below is its id.
        new ProfileTable(app).deleteProfile(profileId);
        activate();
        open();
        view(R.id.newProfileBtn).performClick();
        ListView sections = view(R.id.listView2);
        shadowOf(sections).performItemClick(0);
        final long newId = new ProfileTable(app).getAllProfileIds().get(0);
        assertTrue(shown() instanceof ConnectionFragment);
        ((EditText) view(R.id.editName)).setText("Kitchen");
        ((EditText) view(R.id.editHost)).setText("127.0.0.1");
        ((EditText) view(R.id.editRequestPort)).setText(String.valueOf(box.getPort()));
        ((EditText) view(R.id.editPreTime)).setText("5");
        ((EditText) view(R.id.editBroadcastIp)).setText("127.0.0.1");
        ((Spinner) view(R.id.spinnerWol)).setSelection(Profile.WOL_TIME_ACTION);
        view(R.id.saveBtn).performClick();
        // Saving starts a complete read of the box: both locations, the model, a service reference
        // for ZDF's channel id 2, and the complete-refresh flag cleared again.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getProfileManager().getLocations(newId).size() == 2
                        && "Stand-in box".equals(service.getProfileManager().getDeviceToProfile(newId).getE2model())
                        && service.getServiceManager().getServiceReferenceFromChannelId(2, newId) != null
                        && !service.makesCompleteRefresh(newId);
            }
        });
        Profile saved = service.getProfileManager().getProfile(newId);
        assertEquals("Kitchen", saved.getProfileName());
        // The pre time entered as 5 is stored as 300, 5 times 60.
        assertEquals(300, saved.getPreProgramTime());
        assertEquals(Profile.WOL_TIME_ACTION, saved.getWolTime());
        assertFalse(saved.isOnlyWifi());

        // After saving, the screen is back on the overview, so item 0 reopens the connection
        // settings of the same profile.
        assertTrue(shown() instanceof ProfileOverviewFragment);
        shadowOf((ListView) view(R.id.listView2)).performItemClick(0);
        ((Spinner) view(R.id.spinnerLocation)).setSelection(1);
        ((Spinner) view(R.id.spinnerAfterEvent)).setSelection(1);
        ((Spinner) view(R.id.spinnerDescription)).setSelection(Profile.DESCRIPTION_SHORT);
        ((CheckBox) view(R.id.checkOnlyWifi)).setChecked(true);
        view(R.id.saveBtn).performClick();
        saved = service.getProfileManager().getProfile(newId);
        // Spinner position 1 is the second location read from the box, and its id becomes the
        // profile's default location.
        assertEquals(service.getProfileManager().getLocations(newId).get(1).getId(), saved.getDefaultLoationId());
        assertEquals(1, saved.getDefaultAfterEvent());
        assertEquals(Profile.DESCRIPTION_SHORT, saved.getDescription());
        assertTrue(saved.isOnlyWifi());
    }

    @Test
    public void channelAssignmentShowsTheServicesAssignsByHandAndLocksBeyondThree() throws Exception {
        // Two more services and channels give four rows, one more than the three that can be
        // assigned.
        box.addService("Favourites", "1:0:1:6DCA:44D:1:C00000:0:0:0:", "arte");
        box.addService("Favourites", "1:0:1:6D66:437:1:C00000:0:0:0:", "3sat");
        host.addChannel(new Channel(3, "arte"));
        host.addChannel(new Channel(4, "3sat"));
        activate();
        open();
        section(1);
        RecyclerView rows = view(R.id.recyclerview);
        assertEquals(4, rows.getChildCount());
        assertEquals("ZDF", text(rows.getChildAt(1).findViewById(R.id.textView2)));
        // The fourth row is drawn in gray, and clicking it only shows the unlock message.
        assertEquals(Color.GRAY, ((TextView) rows.getChildAt(3).findViewById(R.id.textView)).getCurrentTextColor());
        rows.getChildAt(3).performClick();
        assertEquals(app.getString(R.string.unlockMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // ZDF's row opens a bouquet dialog; with group 0 expanded, flat position 0 is the
        // Favourites header and 1 its first child, Das Erste.
        rows.getChildAt(1).performClick();
        ExpandableListView bouquets = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView);
        bouquets.expandGroup(0);
        bouquets.performItemClick(new View(activity), 1, 0);
        idle();
        // Channel id 2 now maps to Das Erste's reference, and the row shows that name.
        assertEquals(REF_ERSTE, service.getServiceManager().getServiceReferenceFromChannelId(2, profileId));
        assertEquals("Das Erste", text(rows.getChildAt(1).findViewById(R.id.textView2)));

        shadowOf(activity).clickMenuItem(R.id.action_refresh_services);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !service.getServiceManager().isSyncing(profileId);
            }
        });
        // A refresh of the services from the menu keeps all four rows once syncing has ended.
        assertEquals(4, rows.getChildCount());
    }

    @Test
    public void channelAssignmentWithoutChannelsShowsTheRefreshOfTheServices() throws Exception {
        // A new host without channels replaces the fixture host before activation, so the
        // assignment list starts empty and stays empty after a refresh.
        host = new PriviRen(400, false, Var.DEFAULT_LONG);
        activate();
        open();
        section(1);
        RecyclerView rows = view(R.id.recyclerview);
        assertEquals(0, rows.getChildCount());
        shadowOf(activity).clickMenuItem(R.id.action_refresh_services);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !service.getServiceManager().isSyncing(profileId);
            }
        });
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void boxInfoIsRefreshedFromTheMenu() throws Exception {
        activate();
        open();
        section(2);
        shadowOf(activity).clickMenuItem(R.id.action_refresh_box_info);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Model, MAC, free space and the tuner type in the root layout's last child all
                // come from what the box reports.
                return text(view(R.id.e2model)).equals("Model: Stand-in box");
            }
        });
        assertEquals("MAC: " + standin.Enigma2Box.MAC, text(view(R.id.lanMac)));
        assertEquals("Free space: 800 GB", text(view(R.id.hddFree)));
        android.widget.LinearLayout root = (android.widget.LinearLayout) shown().getView();
        assertEquals("Type: DVB-C", text(root.getChildAt(root.getChildCount() - 1)));
    }

    @Test
    public void boxInfoOpensWhileThePluginServiceIsDead() throws Exception {
        // No activate() here, so no PluginService is bound; the section still opens, the refresh
        // item can be clicked, and back returns to the overview.
        open();
        section(2);
        assertTrue(shown() instanceof BoxInfoFragment);
        shadowOf(activity).clickMenuItem(R.id.action_refresh_box_info);
        activity.onBackPressed();
        assertTrue(shown() instanceof ProfileOverviewFragment);
    }

    @Test
    public void tasksAreCountedListedAndRemoved() throws Exception {
        // The box is stopped inside queueRecordTask, so recording Tatort leaves one waiting task.
        queueRecordTask();
        open();
        section(3);
        assertEquals("Waiting tasks: 1", text(view(R.id.tasksCount)));
        activity.onBackPressed();
        // Position 5 of the section list opens the task list.
        shadowOf((ListView) view(R.id.listView2)).performItemClick(5);
        ListView tasks = view(R.id.listView);
        assertTrue(tasks.getAdapter().getItem(0).toString().startsWith("Record: Tatort - Case"));
        shadowOf(tasks).performItemClick(0);
        // Confirming the removal empties the task store and the list, shows the empty text and
        // clears the program's mark in the host.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, service.getTimerManager().getTasksCount());
        assertEquals(0, tasks.getAdapter().getCount());
        assertEquals(app.getString(R.string.noTasks), text(view(R.id.empty)));
        assertTrue(host.getMarkedProgramIds().isEmpty());
    }

    @Test
    public void timersAreListedAndRefreshedFromTheBox() throws Exception {
        activate();
        open();
        section(6);
        final ListView timers = view(R.id.listView);
        assertEquals(0, timers.getAdapter().getCount());
        // The box takes begin and end in seconds, so the program's millisecond times are divided
        // by 1000; the repeat mask 31 must reach TimerTable unchanged.
        addBoxTimer(REF_ERSTE, tatort.getStartTimeInUTC() / 1000, tatort.getEndTimeInUTC() / 1000, "Tatort", 31);
        // The list only shows the box timer after this refresh; the wait polls the adapter count.
        shadowOf(activity).clickMenuItem(R.id.action_refresh_timers);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return timers.getAdapter().getCount() == 1;
            }
        });
        assertTrue(timers.getAdapter().getItem(0).toString().startsWith("Tatort\n"));
        assertEquals(31, new TimerTable(app).getAllTimers(profileId).get(0).getRepeated());
    }

    @Test
    public void repeatFiltersAreListedAndDeletedByAClick() throws Exception {
        activate();
        // The filter is added through the TimerManager before the screen opens, and its row shows
        // title, start, weekday and channel.
        long filterId = service.getTimerManager().addProgramFilter(new ProgramFilter(-1, 1, "Tatort", 20, 15, 21, 45, 1, java.util.Calendar.MONDAY, profileId));
        open();
        section(4);
        RecyclerView rows = view(R.id.recyclerview);
        assertEquals("Title: Tatort", text(rows.getChildAt(0).findViewById(R.id.title)));
        assertEquals("Start: 20:15", text(rows.getChildAt(0).findViewById(R.id.starttime)));
        assertEquals("Weekday: Monday", text(rows.getChildAt(0).findViewById(R.id.weekday)));
        assertEquals("Channel: Das Erste", text(rows.getChildAt(0).findViewById(R.id.channel)));
        rows.getChildAt(0).performClick();
        // Confirming deletes the filter, and the first row then holds the no-programs text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(service.getTimerManager().getProgramFilter(filterId));
        assertEquals(app.getString(R.string.noPrograms), text(rows.getChildAt(0)));

        service.getTimerManager().addProgramFilter(new ProgramFilter(-1, 1, "Tatort", 20, 15, 21, 45, 0, 0, profileId));
        ((RepAdapter) rows.getAdapter()).refreshTypes();
        idle();
        assertEquals("Title: Tatort", text(rows.getChildAt(0).findViewById(R.id.title)));
    }

    @Test
    public void pluginInfoShowsTheDemoAndTheStoreKeepsItUnpaid() throws Exception {
        activate();
        open();
        view(R.id.infoBtn).performClick();
        assertTrue(shown() instanceof PluginInfoFragment);
        idle();
        // The info screen shows this version and the demo description.
        assertEquals("3.4.4", text(view(R.id.version)));
        assertEquals(app.getString(R.string.pluginBeschreibungDemo), text(view(R.id.description)));
        view(R.id.buyBtn).performClick();
        idle();
        assertFalse(MyApplication.apfelsalt);
        // getBoolean with default true returning false shows the key is stored as false, and the
        // static flag stays false too.
        assertFalse(prefs().getBoolean("apfelsalat", true));

        // The showInfo and showDlg extras open the info fragment directly, and the flag stays
        // false.
        activity = Robolectric.buildActivity(PreferencesActivity.class,
                new android.content.Intent(app, PreferencesActivity.class).putExtra("showInfo", true).putExtra("showDlg", true)).setup().get();
        assertTrue(shown() instanceof PluginInfoFragment);
        assertFalse(MyApplication.apfelsalt);
    }
}
