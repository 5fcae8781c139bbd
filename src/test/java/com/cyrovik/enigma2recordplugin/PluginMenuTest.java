/*
 * Tests the jobs PriviRen triggers through the plugin binder against an Enigma2Box and a PriviRen
 * host object: activation, the entries offered per program, and what each entry does. Effects are
 * checked on the box, in the local tasks and timers, and in PriviRen's program marks. Most tests
 * call activate first, pick an entry by passing menu(id) to onProgramContextMenuSelected, then
 * wait for the box timers, the tasks or a toast to reach the expected state, because box requests
 * run in the background. Screens the plugin opens are taken from the started activities and driven
 * through their dialogs or views.
 */
package com.cyrovik.enigma2recordplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import com.cyrovik.enigma2recordplugin.profile.ProfileManager;
import com.cyrovik.enigma2recordplugin.ui.PreferencesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.priviren.devplugin.Channel;
import org.priviren.devplugin.PluginMenu;
import org.priviren.devplugin.Program;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import standin.Enigma2Box;
import standin.PriviRen;

/**
 * PriviRen's jobs through the plugin binder: activation, the context menu and what each entry
 * does on the box.
 */
public class PluginMenuTest extends PluginTestBase {

    /**
     * Menu ids as the plugin numbers its context entries; ids 2 and 5 have no constant because no
     * test here uses them.
     */
    private static final int RECORD = 0, CANCEL = 1, STREAM = 3, SWITCH = 4, UPDATE = 6, LOCKED = 7, REPEAT = 8,
            ADVANCED = 9, DELETE_FILTER = 10, PREFERENCES = 11;

    /**
     * Keeps the ids in the order offered, so tests compare both which entries appear and their
     * sequence. A null result from the plugin, as for a program of zero length, would throw here.
     */
    private List<Integer> menuIds(Program program) throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        for (PluginMenu menu : plugin.getContextMenuActionsForProgram(program)) {
            ids.add(menu.getId());
        }
        return ids;
    }

    private void record(Program program) throws Exception {
        plugin.onProgramContextMenuSelected(program, menu(RECORD));
    }

    @Test
    public void activationRefreshesTimersMarksTheirProgramsAndWakesTheBox() throws Exception {
        // Puts a timer on the box one minute wider on each side than Tatort, in seconds, so
        // activation can match it and mark program 100.
        addBoxTimer(REF_ERSTE, tatort.getStartTimeInUTC() / 1000 - 60, tatort.getEndTimeInUTC() / 1000 + 60, "Tatort");
        final ProfileManager profileManager = new ProfileManager(app);
        // Waits until the box info, including its LAN MAC, has been stored for the profile.
        profileManager.refreshBoxInfo(profileId);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return profileManager.getDeviceToProfile(profileId).getLanmac() != null;
            }
        });
        // Rewrites the profile with the box's request port and its wake-on-LAN port, so
        // activation's wake-up reaches the box object.
        new com.cyrovik.enigma2recordplugin.db.ProfileTable(app).updateProfile("Living room", "127.0.0.1", 5000, 5000,
                String.valueOf(box.getPort()), "8001", 300, 600, false, false, "root", "", false, profileId, "127.0.0.1",
                String.valueOf(box.getWakeOnLanPort()), 1, 0, "test");

        activate();
        // Marking and the wake-up happen in the background after activate returns, so both are
        // polled; exactly one wake-up packet is expected.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.getMarkedProgramIds().contains(100L) && box.getWakeUpPackets() == 1;
            }
        });
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only the first scheduled alarm is checked: it repeats daily and starts
        // NotificationService.
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getScheduledAlarms().get(0);
        Intent alarm = shadowOf(daily.operation).getSavedIntent();
        assertEquals(NotificationService.class.getName(), alarm.getComponent().getClassName());
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        // After activation has loaded the channel list, channel 1 maps to the box's service for
        // Das Erste.
        assertEquals(REF_ERSTE, service.getServiceManager().getServiceReferenceFromChannelId(1, profileId));
    }

    @Test
    public void anOldPriviRenOnlyGetsTheUpdateToastAndEntry() throws Exception {
        // Version code 346 makes activation stop before any setup, so no timer manager exists and
        // the box never receives a request.
        host = new PriviRen(346, false, Var.DEFAULT_LONG);
        host.addChannel(erste);
        activate();
        assertEquals(app.getString(R.string.updatePriviRen), ShadowToast.getTextOfLatestToast());
        assertNull(service.getTimerManager());
        assertTrue(box.getRequests().isEmpty());
        assertEquals(Arrays.asList(UPDATE), menuIds(tatort));
    }

    @Test
    public void contextMenuOffersTheActionsAndLocksChannelsBeyondThreeWhileUnpaid() throws Exception {
        // Two more services and channels 3 and 4 bring the count past three, so the fourth
        // channel, 3sat, is locked while the plugin is unpaid.
        box.addService("Favourites", "1:0:1:6DCA:44D:1:C00000:0:0:0:", "arte");
        box.addService("Favourites", "1:0:1:6D66:437:1:C00000:0:0:0:", "3sat");
        Channel sat = new Channel(4, "3sat");
        host.addChannel(new Channel(3, "arte"));
        host.addChannel(sat);
        activate();
        // A future, unrecorded program gets the entries in this order. A program already over
        // loses record and advanced but keeps stream, switch, repeat and preferences.
        assertEquals(Arrays.asList(RECORD, ADVANCED, STREAM, SWITCH, REPEAT, PREFERENCES), menuIds(tatort));
        Program locked = new Program(7, at(1, 20, 0), at(1, 21, 0), "Film", null, null, null, sat);
        assertEquals(Arrays.asList(LOCKED), menuIds(locked));
        Program ended = new Program(8, at(-1, 20, 0), at(-1, 21, 0), "Old", null, null, null, erste);
        assertEquals(Arrays.asList(STREAM, SWITCH, REPEAT, PREFERENCES), menuIds(ended));
    }

    @Test
    public void recordAddsTheWidenedTimerOnTheBoxAndMarksTheProgram() throws Exception {
        activate();
        record(tatort);
        waitForBoxTimers(1);
        Map<String, String> timer = box.getTimers().get(0);
        assertEquals(REF_ERSTE, timer.get("sRef"));
        // The box timer is widened by the profile's lead and follow times in seconds, 300 before
        // and 600 after, e.g. a start of 72000 s becomes 71700 s.
        assertEquals(String.valueOf(tatort.getStartTimeInUTC() / 1000 - 300), timer.get("begin"));
        assertEquals(String.valueOf(tatort.getEndTimeInUTC() / 1000 + 600), timer.get("end"));
        // The timer name joins title and episode title with " - ", and the description is the
        // program's long description.
        assertEquals("Tatort - Case", timer.get("name"));
        assertEquals("long", timer.get("description"));
        assertTrue(service.getTimerManager().hasProgramTimer(tatort, profileId));
        assertTrue(host.getMarkedProgramIds().contains(100L));
        // Once recorded, cancel replaces record and advanced at the head of the menu.
        assertEquals(Arrays.asList(CANCEL, STREAM, SWITCH, REPEAT, PREFERENCES), menuIds(tatort));
    }

    @Test
    public void recordWhileTheBoxIsOffQueuesATaskAndMarks() throws Exception {
        // Recording with the box not started ends in the later-record toast, yet the program is
        // marked and counts as having a timer.
        queueRecordTask();
        assertEquals(app.getString(R.string.laterRecordAdd), ShadowToast.getTextOfLatestToast());
        assertTrue(host.getMarkedProgramIds().contains(100L));
        assertTrue(service.getTimerManager().hasProgramTimer(tatort, profileId));
    }

    @Test
    public void recordWithTwoProfilesAsksForTheProfile() throws Exception {
        Enigma2Box bedroom = new Enigma2Box();
        bedroom.addService("Favourites", REF_ERSTE, "Das Erste");
        bedroom.start();
        try {
            // A second profile with its own box makes recording ask which profile to use.
            long bedroomId = addProfile("Bedroom", bedroom);
            activate();
            // Waits until the second profile's channel list is loaded, so both profiles can record
            // channel 1.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return service.getServiceManager().getServiceReferenceFromChannelId(1, bedroomId) != null;
                }
            });
            record(tatort);
            Intent picker = nextActivity();
            assertEquals(6, picker.getIntExtra("dialog", -1));
            // The picker lists the profiles in the order they were added; choosing item 1 sends
            // the timer only to the second box.
            assertEquals(Arrays.asList("Living room", "Bedroom"), Arrays.asList(picker.getStringArrayExtra(DialogActivity.KEY_PROFILE_NAMES)));
            shadowOf(showDialog(picker)).clickOnItem(1);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return bedroom.getTimers().size() == 1;
                }
            });
            assertTrue(box.getTimers().isEmpty());
        } finally {
            bedroom.stop();
        }
    }

    @Test
    public void recordAdvancedSendsTheChosenLocationAndAfterEvent() throws Exception {
        activate();
        // Loads the box's recording locations; the advanced dialog is only checked once two are
        // known.
        service.getProfileManager().refreshLocations(profileId, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getProfileManager().getLocations(profileId).size() == 2;
            }
        });
        plugin.onProgramContextMenuSelected(tatort, menu(ADVANCED));
        Intent intent = nextActivity();
        assertEquals(7, intent.getIntExtra("dialog", -1));
        AlertDialog dialog = showDialog(intent);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.spinner2)).getSelectedItemPosition());
        ((Spinner) dialog.findViewById(R.id.spinner2)).setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForBoxTimers(1);
        assertEquals("/media/usb/", box.getTimers().get(0).get("dirname"));
        assertEquals("1", box.getTimers().get(0).get("afterevent"));
    }

    @Test
    public void cancelDeletesTheTimerOnTheBoxAndUnmarks() throws Exception {
        activate();
        record(tatort);
        waitForBoxTimers(1);
        // Cancel removes the box timer, the local timer record and the mark together.
        plugin.onProgramContextMenuSelected(tatort, menu(CANCEL));
        waitForBoxTimers(0);
        assertFalse(service.getTimerManager().hasProgramTimer(tatort, profileId));
        assertTrue(host.getMarkedProgramIds().isEmpty());
    }

    @Test
    public void switchZapsTheBoxAndShowStreamOffersTheStreamUrl() throws Exception {
        activate();
        // Switching runs in the background; the toast is read only after the box reports the new
        // service and pending work has settled.
        plugin.onProgramContextMenuSelected(tatort, menu(SWITCH));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return REF_ERSTE.equals(box.getCurrentService());
            }
        });
        settle();
        assertEquals("Living room switched to Das Erste", ShadowToast.getTextOfLatestToast());

        // The stream entry opens a chooser that wraps a view intent for the URL-encoded service
        // reference, so each colon becomes %3A.
        plugin.onProgramContextMenuSelected(tatort, menu(STREAM));
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:8001/1%3A0%3A19%3A283D%3A3FB%3A1%3AC00000%3A0%3A0%3A0%3A", view.getData().toString());
    }

    @Test
    public void recordRepeatSavesTheFilterAndRecordsEveryMatchingProgram() throws Exception {
        // Two later programs on the same channel: a Tatort from 20:15 to 21:45 that matches and a
        // News that does not. The repeat run therefore ends with two box timers.
        Program nextWeek = new Program(101, at(8, 20, 15), at(8, 21, 45), "Tatort", null, null, null, erste);
        host.addProgram(nextWeek);
        host.addProgram(new Program(102, at(8, 22, 0), at(8, 23, 0), "News", null, null, null, erste));
        activate();
        plugin.onProgramContextMenuSelected(tatort, menu(REPEAT));
        Intent intent = nextActivity();
        assertEquals(RepetitiveProgramActivity.class.getName(), intent.getComponent().getClassName());
        RepetitiveProgramActivity activity = Robolectric.buildActivity(RepetitiveProgramActivity.class, intent).setup().get();
        assertEquals("Start: 20:15", ((android.widget.TextView) activity.findViewById(R.id.starttime)).getText().toString());
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        activity.findViewById(R.id.button).performClick();
        waitForBoxTimers(2);

        ProgramFilter filter = service.getTimerManager().getProgramFilters(profileId).get(0);
        assertEquals("Tatort", filter.getTitle());
        assertEquals(1, filter.getRepeatType());
        assertTrue(service.isProgramInFilter(filter, nextWeek));
        assertTrue(host.getMarkedProgramIds().containsAll(Arrays.asList(100L, 101L)));
        assertTrue(menuIds(tatort).contains(DELETE_FILTER));
        // Hours are zero-padded to two digits, so 8 gives 08.
        assertEquals("08", RepetitiveProgramActivity.getHumanRedableHour(8));
        assertEquals("Monday", RepetitiveProgramActivity.getHumanReadableWeekday(java.util.Calendar.MONDAY, app));
    }

    @Test
    public void deletingARepeatFilterWithItsRecordingsClearsTheBox() throws Exception {
        // PriviRen has data for today too, so the search goes on to tomorrow at any time of day.
        host.addProgram(new Program(99, at(0, 20, 0), at(0, 21, 0), "Film", null, null, null, erste));
        activate();
        // The filter is added directly and its program recorded by hand, so deleting the filter
        // with its recordings must remove that timer.
        long filterId = service.getTimerManager().addProgramFilter(new ProgramFilter(-1, 1, "Tatort", 20, 15, 21, 45, 0, 0, profileId));
        record(tatort);
        waitForBoxTimers(1);
        plugin.onProgramContextMenuSelected(tatort, menu(DELETE_FILTER));
        Intent intent = nextActivity();
        assertEquals(8, intent.getIntExtra("dialog", -1));
        assertEquals(filterId, intent.getLongExtra(DialogActivity.KEY_FILTER_ID, -1));
        // The neutral button is the choice that deletes the recordings along with the filter.
        showDialog(intent).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForBoxTimers(0);
        assertNull(service.getTimerManager().getProgramFilter(filterId));
        assertEquals(app.getString(R.string.deleteSuccessful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void marksFollowTheRecordingsAndTheFirstKnownProgramId() throws Exception {
        Program news = new Program(50, at(1, 19, 0), at(1, 19, 30), "heute", null, null, null, zdf);
        host.addProgram(news);
        activate();
        record(tatort);
        waitForBoxTimers(1);
        record(news);
        waitForBoxTimers(2);
        // Sorted so the check does not depend on the order the marks come in.
        long[] marked = plugin.getMarkedPrograms();
        Arrays.sort(marked);
        assertEquals("[50, 100]", Arrays.toString(marked));
        assertTrue(plugin.isMarked(50));
        // Reporting 60 as the first program id PriviRen knows drops the marks below it: 50 goes
        // and 100 stays.
        plugin.handleFirstKnownProgramId(60);
        assertEquals("[100]", Arrays.toString(plugin.getMarkedPrograms()));
        assertFalse(plugin.isMarked(50));
    }

    @Test
    public void failedTasksAreListedAndSentAgainOnceTheBoxIsBack() throws Exception {
        queueRecordTask();
        // Running the tasks while the box is down fails them and opens the failed-tasks dialog;
        // once the box is started, the positive button sends them again.
        service.getTimerManager().doTasks();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !service.getTimerManager().isDoingTasks();
            }
        });
        Intent failed = nextActivity();
        assertEquals(5, failed.getIntExtra("dialog", -1));
        box.start();
        showDialog(failed).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForBoxTimers(1);
        assertEquals(0, service.getTimerManager().getTasksCount());
    }

    @Test
    public void discardingFailedTasksDropsThemAndUnmarks() throws Exception {
        queueRecordTask();
        // The dialog intent is built directly; its negative button discards the queued task and
        // the mark it set.
        AlertDialog dialog = showDialog(DialogBuilder.buildIntentForTimerFailedDialog(app));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(0, service.getTimerManager().getTasksCount());
        assertTrue(host.getMarkedProgramIds().isEmpty());
    }

    @Test
    public void lockedUpdateAndPreferenceEntriesOpenTheirScreens() throws Exception {
        activate();
        // The locked entry's dialog leads to the preferences with showDlg set, and the dialog
        // activity starts that screen.
        plugin.onProgramContextMenuSelected(tatort, menu(LOCKED));
        showDialog(nextActivity()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent unlock = shadowOf(dialogActivity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), unlock.getComponent().getClassName());
        assertTrue(unlock.getBooleanExtra("showDlg", false));

        plugin.onProgramContextMenuSelected(tatort, menu(UPDATE));
        assertEquals("market://details?id=org.priviren.priviren", nextActivity().getData().toString());

        plugin.onProgramContextMenuSelected(tatort, menu(PREFERENCES));
        assertEquals(PreferencesActivity.class.getName(), nextActivity().getComponent().getClassName());
        // openPreferences with a null argument opens the same screen.
        plugin.openPreferences(null);
        assertEquals(PreferencesActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void aTimerTheBoxRefusesIsReportedAndNotMarked() throws Exception {
        // A box timer ending two minutes before Tatort still overlaps the new timer, which begins
        // five minutes early (-300 s against -120 s), so the box refuses it as a conflict.
        addBoxTimer(REF_ERSTE, tatort.getStartTimeInUTC() / 1000 - 600, tatort.getStartTimeInUTC() / 1000 - 120, "Other");
        activate();
        record(tatort);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > 0;
            }
        });
        assertEquals("Action failed: Conflicting Timer(s) detected! Other", ShadowToast.getTextOfLatestToast());
        assertFalse(host.getMarkedProgramIds().contains(100L));
        // Only the existing timer stays on the box.
        assertEquals(1, box.getTimers().size());
    }

    @Test
    public void aChannelWithoutServiceAndAnEmptyProgramGetNoRecording() throws Exception {
        activate();
        // Channel 9 has no service on the box, so recording stops with the no-service toast. A
        // program whose start equals its end gets no menu at all.
        Program unknown = new Program(9, at(1, 20, 0), at(1, 21, 0), "Film", null, null, null, new Channel(9, "Unknown"));
        record(unknown);
        idle();
        assertEquals(app.getString(R.string.noServicRef), ShadowToast.getTextOfLatestToast());
        assertNull(plugin.getContextMenuActionsForProgram(new Program(10, at(1, 20, 0), at(1, 20, 0), "Empty", null, null, null, erste)));
    }

    @Test
    public void cancelWhileTheBoxIsOffQueuesADeleteAndOffersRecordAgain() throws Exception {
        activate();
        record(tatort);
        waitForBoxTimers(1);
        // With the box stopped after recording, cancel queues a delete task, drops the mark and
        // the local timer, and the menu offers record again.
        box.stop();
        plugin.onProgramContextMenuSelected(tatort, menu(CANCEL));
        waitForTasks(1);
        assertEquals(app.getString(R.string.laterRecordDelete), ShadowToast.getTextOfLatestToast());
        assertTrue(host.getMarkedProgramIds().isEmpty());
        assertFalse(service.getTimerManager().hasProgramTimer(tatort, profileId));
        assertTrue(menuIds(tatort).contains(RECORD));
    }

    @Test
    public void anUnreachableBoxDoesNotStopTheRefreshOfTheOthers() throws Exception {
        // A profile whose box is stopped right after it is added. The original profile is then
        // replaced, so activation must get past the unreachable one to mark program 100 from the
        // working box.
        Enigma2Box off = new Enigma2Box();
        off.start();
        addProfile("Cellar", off);
        off.stop();
        addBoxTimer(REF_ERSTE, tatort.getStartTimeInUTC() / 1000, tatort.getEndTimeInUTC() / 1000, "Tatort");
        new com.cyrovik.enigma2recordplugin.db.ProfileTable(app).deleteProfile(profileId);
        profileId = addProfile("Living room", box);
        activate();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.getMarkedProgramIds().contains(100L);
            }
        });
    }

    @Test
    public void aBoxThatStopsAnsweringEndsTheCompleteRefresh() throws Exception {
        activate();
        // Stops the box right after the profile change succeeds, so the rest of the complete
        // refresh loses its connection. The refresh must still end and report no connection.
        service.getProfileManager().addOnProfileChangedListener(new com.cyrovik.enigma2recordplugin.manager.OnProfileChangedListener() {
            public void profileAboutChangedSuccessful(long id) {
                box.stop();
            }

            public void profileAboutChangeFailed(long id) {
            }

            public void profileConnectionChanged(long id) {
            }
        });
        service.doCompleteRefresh(profileId, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !service.makesCompleteRefresh(profileId);
            }
        });
        assertEquals(app.getString(R.string.noConnection), ShadowToast.getTextOfLatestToast());
    }

    /** Asks for a repeat run until one starts, after the one going on has ended, and sets its time. */
    private void runRepeatFilters() {
        // Each poll calls programRepetitivePrograms again; the wait ends only once the stored run
        // time exceeds the value read here.
        final long last = prefs().getLong("lastRepetitiveRecord", 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                service.programRepetitivePrograms();
                return prefs().getLong("lastRepetitiveRecord", 0) > last;
            }
        });
    }

    @Test
    public void anUnbindDuringTheRepeatRunLetsTheNextRunStart() throws Exception {
        // A one-element array, so the anonymous host subclass can read a flag the test sets later.
        final boolean[] unbindOnSearch = {false};
        host = new PriviRen(400, false, Var.DEFAULT_LONG) {
            @Override
            public Program[] getProgramsForChannelInRange(int channelId, long startTimeInUTC, long endTimeInUTC) {
                // PriviRen unbinds while the repeat run searches a window, after its check for a
                // running program.
                if (unbindOnSearch[0] && endTimeInUTC - startTimeInUTC > 1) {
                    service.onUnbind(null);
                }
                return super.getProgramsForChannelInRange(channelId, startTimeInUTC, endTimeInUTC);
            }
        };
        host.addChannel(erste);
        // A News program starting an hour from now on a whole minute and lasting 30 minutes; the
        // filter below is built from its own start and end.
        java.util.Calendar start = java.util.Calendar.getInstance();
        start.add(java.util.Calendar.HOUR_OF_DAY, 1);
        start.set(java.util.Calendar.SECOND, 0);
        start.set(java.util.Calendar.MILLISECOND, 0);
        java.util.Calendar end = (java.util.Calendar) start.clone();
        end.add(java.util.Calendar.MINUTE, 30);
        host.addProgram(new Program(11, start.getTimeInMillis(), end.getTimeInMillis(), "News", null, null, null, erste));
        activate();
        service.getTimerManager().addProgramFilter(new ProgramFilter(-1, 1, "News", start.get(java.util.Calendar.HOUR_OF_DAY),
                start.get(java.util.Calendar.MINUTE), end.get(java.util.Calendar.HOUR_OF_DAY), end.get(java.util.Calendar.MINUTE), 0, 0, profileId));
        unbindOnSearch[0] = true;
        // Two runs in a row: the second only passes if the unbind during the first did not leave a
        // run marked as going on.
        runRepeatFilters();
        runRepeatFilters();
    }

    @Test
    public void filtersMatchByChannelWeekdayAndTimeWindow() throws Exception {
        activate();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTimeInMillis(tatort.getStartTimeInUTC());
        int weekday = day.get(java.util.Calendar.DAY_OF_WEEK);
        // When the value before the weekday is 1, the filter is limited to that weekday.
        ProgramFilter weekly = new ProgramFilter(1, 1, "Tatort", 20, 15, 21, 45, 1, weekday, profileId);
        assertTrue(service.isProgramInFilter(weekly, tatort));
        // weekday % 7 + 1 is the next weekday, wrapping 7 back to 1, e.g. Saturday 7 gives Sunday
        // 1; with 0 before it, the weekday is ignored.
        assertFalse(service.isProgramInFilter(new ProgramFilter(1, 1, "Tatort", 20, 15, 21, 45, 1, weekday % 7 + 1, profileId), tatort));
        assertTrue(service.isProgramInFilter(new ProgramFilter(1, 1, "Tatort", 20, 15, 21, 45, 0, weekday % 7 + 1, profileId), tatort));
        // Changing the value before the title from 1 to 2 fails, as does a start of 20:20 or an
        // end of 21:40. A window of 19:59 to 22:00 around 20:15 to 21:45 still matches.
        assertFalse(service.isProgramInFilter(new ProgramFilter(1, 2, "Tatort", 20, 15, 21, 45, 0, 0, profileId), tatort));
        assertFalse(service.isProgramInFilter(new ProgramFilter(1, 1, "Tatort", 20, 20, 21, 45, 0, 0, profileId), tatort));
        assertFalse(service.isProgramInFilter(new ProgramFilter(1, 1, "Tatort", 20, 15, 21, 40, 0, 0, profileId), tatort));
        assertTrue(service.isProgramInFilter(new ProgramFilter(1, 1, "Tatort", 19, 59, 22, 0, 0, 0, profileId), tatort));
    }
}
