package com.cyrovik.enigma2recordplugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyrovik.enigma2recordplugin.db.Database;
import com.cyrovik.enigma2recordplugin.db.ProfileTable;
import com.cyrovik.enigma2recordplugin.db.TaskTable;

import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.priviren.devplugin.Channel;
import org.priviren.devplugin.Plugin;
import org.priviren.devplugin.PluginMenu;
import org.priviren.devplugin.Program;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Enigma2Box;
import standin.PriviRen;

/**
 * A box stand-in with two channels' services, one profile pointing at it, and the PriviRen
 * stand-in that binds and activates PluginService as PriviRen does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {

    /**
     * Service references the box lists under "Favourites"; tests compare mappings against these
     * exact strings.
     */
    protected static final String REF_ERSTE = "1:0:19:283D:3FB:1:C00000:0:0:0:";
    protected static final String REF_ZDF = "1:0:19:2B66:3F3:1:C00000:0:0:0:";
    protected static final String LOCATION = "/media/hdd/movie/";

    protected Application app;
    protected Enigma2Box box;
    protected PriviRen host;
    protected Plugin plugin;
    protected PluginService service;
    protected long profileId;
    protected Channel erste = new Channel(1, "Das Erste");
    protected Channel zdf = new Channel(2, "ZDF");
    /** tomorrow 20:15 to 21:45 on Das Erste */
    protected Program tatort;
    /** The DialogActivity showDialog started last. */
    protected DialogActivity dialogActivity;
    private ServiceController<PluginService> controller;

    /**
     * Runs before each test. The box and the host's channels and program exist before any test
     * calls activate, so the plugin finds them on its first refresh.
     */
    @Before
    public void setUpBoxAndHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        box = new Enigma2Box();
        box.addService("Favourites", REF_ERSTE, "Das Erste");
        box.addService("Favourites", REF_ZDF, "ZDF");
        box.addLocation(LOCATION);
        box.addLocation("/media/usb/");
        // addProfile reads the box's ports, so the box is started first.
        box.start();
        profileId = addProfile("Living room", box);
        host = new PriviRen(400, false, Var.DEFAULT_LONG);
        host.addChannel(erste);
        host.addChannel(zdf);
        // Tomorrow 20:15 to 21:45, a 90-minute program, so it always lies in the future whenever
        // the test runs.
        tatort = new Program(100, at(1, 20, 15), at(1, 21, 45), "Tatort", "Case", "short", "long", erste);
        host.addProgram(tatort);
    }

    /**
     * controller is still null when a test never called activate; then nothing was bound and there
     * is nothing to destroy.
     */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        Database.getInstance(app).close();
        box.stop();
    }

    /** A profile whose host and wake-on-LAN address are the box stand-in on 127.0.0.1. */
    protected long addProfile(String name, Enigma2Box box) {
        ProfileTable table = new ProfileTable(app);
        long id = table.addProfile();
        table.updateProfile(name, "127.0.0.1", 5000, 5000, String.valueOf(box.getPort()), "8001", 300, 600,
                false, false, "root", "", false, id, "127.0.0.1", String.valueOf(box.getWakeOnLanPort()), 0, 0, "test");
        return id;
    }

    /** Local time, days from today. */
    protected static long at(int days, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Binds PluginService the way PriviRen does and waits until the first refresh is done. */
    protected void activate() {
        // The binder is registered for the plugin intent before host.bind. That way Robolectric
        // hands this service's onBind result to the host.
        controller = Robolectric.buildService(PluginService.class).create();
        service = controller.get();
        Intent intent = new Intent(PriviRen.PLUGIN_ACTION).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, PluginService.class), service.onBind(intent));
        assertTrue(host.bind(app, app.getPackageName()));
        // Delivers the connection callback posted to the main looper, so getPlugin has a value
        // afterwards.
        idle();
        plugin = host.getPlugin();
        // Done when the first refresh has asked the box for its timer list. It is also done at
        // once when there is no timer manager or no profile, because then no such request comes.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getTimerManager() == null || service.getProfileManager().getProfilesCount() == 0
                        || box.getRequests().contains("/web/timerlist");
            }
        });
        settle();
    }

    protected android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                idle();
                Thread.sleep(10);
            }
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // One last run handles callbacks posted between the final check and now.
        idle();
    }

    /** Lets pending background work and its callbacks finish. */
    protected static void settle() {
        // 20 rounds of idle plus 10 ms give background threads at least about 200 ms to post their
        // results.
        for (int i = 0; i < 20; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The activity PluginService or a screen started last, or null. */
    protected Intent nextActivity() {
        // Each call removes the intent it returns from Robolectric's queue of started activities.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts DialogActivity with the intent and returns the dialog it shows. */
    protected AlertDialog showDialog(Intent intent) {
        // setup() runs create, start and resume, so the dialog is already showing when it is
        // fetched.
        dialogActivity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** A timer the box holds before the plugin asks for it, as another client would add it. */
    protected void addBoxTimer(String serviceReference, long begin, long end, String name) throws Exception {
        addBoxTimer(serviceReference, begin, end, name, 0);
    }

    /** As above, repeated on the weekdays of the box's bit mask, or once for 0. */
    protected void addBoxTimer(String serviceReference, long begin, long end, String name, int repeated) throws Exception {
        // begin and end go to the box as given, so callers pass seconds. The box answers over
        // HTTP; the stream is opened only to send the request.
        new URL("http://127.0.0.1:" + box.getPort() + "/web/timeradd?sRef=" + serviceReference + "&begin=" + begin
                + "&end=" + end + "&name=" + name + "&description=&afterevent=3&eit=0&justplay=0&repeated=" + repeated).openStream().close();
    }

    protected PluginMenu menu(int id) {
        return new PluginMenu(id, "");
    }

    /** Activates, switches the box off and records Tatort, which queues a record task. */
    protected void queueRecordTask() throws Exception {
        activate();
        // With the box off, the record request cannot reach it, so the plugin keeps it as a task.
        box.stop();
        plugin.onProgramContextMenuSelected(tatort, menu(0));
        waitForTasks(1);
    }

    protected void waitForTasks(final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count is read again on each check; the wait ends only on an exact match.
                return new TaskTable(app).getTasksCount() == count;
            }
        });
        settle();
    }

    /** Waits until the box holds the given number of timers. */
    protected void waitForBoxTimers(final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box.getTimers().size() == count;
            }
        });
        settle();
    }
}
