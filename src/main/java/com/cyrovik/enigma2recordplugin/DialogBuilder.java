package com.cyrovik.enigma2recordplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.cyrovik.enigma2recordplugin.db.ServiceTable;
import com.cyrovik.enigma2recordplugin.manager.ServiceManager;
import com.cyrovik.enigma2recordplugin.manager.TimerManager;
import com.cyrovik.enigma2recordplugin.profile.Profile;
import com.cyrovik.enigma2recordplugin.profile.ProfileManager;
import com.cyrovik.enigma2recordplugin.ui.PreferencesActivity;
import com.cyrovik.enigma2recordplugin.ui.ProfileSelectedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.priviren.devplugin.Channel;
import org.priviren.devplugin.Program;

/**
 * Baut die AlertDialoge zusammen, welche für das Programm benötigt werden. Die Dialoge werden gebaut und zurückgegeben,
 * können danach aber noch weiter angepasst werden. Wenn der Dialog auf einer DialogActivity angezeigt wird,
 * wird nach der Auswahl finish() aufgerufen.
 */
public class DialogBuilder {

    private static final String TAG = "DialogBuilder";

    /**
     * Static so that DialogActivity, started by an Intent that cannot carry a listener object, can
     * reach the listener set in buildIntentForSelectProfileDialog; a later call overwrites it.
     */
    public static ProfileSelectedListener profileSelectedListener;
    /**
     * Static for the same reason, set by buildRecordAdvancedIntent; only the most recent listener
     * is kept.
     */
    public static AdvancedRecordListener advancedRecordListener;

    /**
     * Zeigt einen Dialog an, nachdem es keinen Hostnamen gibt.
     * Der Dialog hat einen Listener, um die Einstellungen anzuzeigen, wenn auf "Ja" geklickt wird.
     */
    public static AlertDialog buildIpDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.ipFehltMsg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent(activity, PreferencesActivity.class);
                        // NEW_TASK is needed because the activity may be a DialogActivity launched
                        // from outside; CLEAR_TASK drops the dialog task so Back does not return
                        // to it.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(i);
                        // Only a DialogActivity exists just to host this dialog, so only it is
                        // closed; any other activity keeps running.
                        if (activity instanceof DialogActivity)
                            activity.finish();
                    }
                })
                .setNegativeButton(R.string.no, getNeinListener(activity)).create();
    }

    /**
     * Fragt, ob die Zuordnung nun vorgenommen werden solle, wenn sich die Liste geändert hat
     */
    public static AlertDialog buildLookZuordnungDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.servicesChanged)
                .setNegativeButton(R.string.no, getNeinListener(activity))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent(activity, PreferencesActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(i);
                        if (activity instanceof DialogActivity) {
                            activity.finish();
                        }
                    }
                })
                .create();
    }

    /**
     * Fragt, ob die Einstellungen aufgerufen werden sollen, um den Enigma-Receiver zu entsperren / einzurichten
     */
    public static AlertDialog buildUnlockDialog(final Context context, final Activity activity) {
        // The builder uses context, so it works without an activity; activity is used only to
        // finish a DialogActivity and may be null.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(R.string.unlockMsg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent(context, PreferencesActivity.class);
                        i.putExtra("showDlg", true);
                        i.putExtra("showInfo", true);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(i);
                        // The instanceof check is already false on null; the explicit null check
                        // leaves the intent unchanged either way.
                        if (activity != null && activity instanceof DialogActivity) {
                            activity.finish();
                        }
                    }
                });
        // With no activity there is nothing to finish, so the No button just closes the dialog.
        if (activity == null) {
            builder.setNegativeButton(R.string.no, null);
        } else {
            builder.setNegativeButton(R.string.no, getNeinListener(activity));
        }
        return builder.create();
    }

    /**
     * Dialog mit den fehlgeschlagenen Timern und der Frage, was als nächstes geschehen soll.
     */
    public static AlertDialog buildRecordFailedDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // doTasks retries every pending task; if the service is gone the error is logged
                // and the activity still finishes.
                try {
                    PluginService.getInstance().getTimerManager().doTasks();
                } catch (ServiceDeadException e) {
                    e.printStackTrace();
                    Log_.dataThrowable(e, activity);
                }
                dialog.dismiss();
                activity.finish();
            }
        });

        builder.setNegativeButton(R.string.verwerfe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Discards the pending tasks, then marks the timers, in this order; a dead
                    // service skips the rest but still closes the dialog.
                    PluginService.getInstance().getTimerManager().cancelAllTasks();
                    PluginService.getInstance().markAllTimers();
                } catch (ServiceDeadException e) {
                    e.printStackTrace();
                    Log_.dataThrowable(e, activity);
                }
                dialog.dismiss();
                activity.finish();
            }
        });

        builder.setNeutralButton(R.string.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        // setOnDismissListener on the builder exists only from API 17, so older devices rely on
        // the cancel listener and the buttons to finish.
        if (Build.VERSION.SDK_INT >= 17)
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                    activity.finish();
                }
            });
        // Back or touching outside cancels the dialog; without this the hosting DialogActivity
        // would stay open and empty.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                activity.finish();
            }
        });
        builder.setTitle(R.string.programFailed);
        // createFailedList returns null on any error, which leaves the dialog without a message.
        builder.setMessage(createFailedList(activity));
        return builder.create();
    }

    /**
     * Generiert einen String, welcher auf mehrere Zeilen geteilt ist, wobei da Art der Aufgabe, Name, Sender, die Zeit,
     * der Fehlergrund und das Profil steht.
     */
    public static String createFailedList(Context context) {
        try {
            TimerManager tm = PluginService.getInstance().getTimerManager();
            ProfileManager pm = PluginService.getInstance().getProfileManager();
            List<Enigma2Timer> list = new ArrayList<Enigma2Timer>();
            // Profiles come from a new ProfileManager, but lookups below use the service's pm;
            // both are used as they stand.
            List<Profile> profiles = new ProfileManager(context).getAllProfiles();
            for (Profile p : profiles) {
                list.addAll(tm.getAllTasks(p.getProfileId()));
            }
            ServiceManager sm = PluginService.getInstance().getServiceManager();
            String ret = "";
            ServiceTable st = new ServiceTable(context);
            for (Enigma2Timer t : list) {
                String type = t.shouldTaskAdd() ? context.getString(R.string.record) : context.getString(R.string.delete);
                String start = PluginService.getHumanReadableTimeFromSeconds(t.getStartTime());
                String end = PluginService.getHumanReadableTimeFromSeconds(t.getEndTime());
                int channelId = sm.getChannelIdFromServiceId(t.getServiceId());
                Channel ch = PluginService.getInstance().getChannelForId(channelId);
                // The profile is looked up through the service id, not taken from the task itself.
                long profileId = st.getProfileIdFromServiceId(t.getServiceId());
                Profile prof = pm.getProfile(profileId);
                String profName = "";
                // A missing profile or channel yields an empty line instead of "null".
                if (prof != null)
                    profName = prof.getProfileName();

                String channelName = "";
                if (ch != null)
                    channelName = ch.getChannelName();
                // Repeated string concatenation copies the whole text each time, so cost grows
                // with the square of the task count.
                ret += (context.getString(R.string.task) + " " + type + "\n"
                        + t.getTitle() + "\n"
                        + channelName + "\n"
                        + start + " - " + end + "\n"
                        + context.getString(R.string.failReason) + " " + t.getFailReason() + " \n"
                        + context.getString(R.string.profile) + ": " + profName + "\n---------------\n");
            }
            return ret;
        } catch (Throwable e) {
            e.printStackTrace();
            Log_.dataThrowable(e, context);
        }
        return null;
    }

    /**
     * Gibt einen AlertDialog zurück welcher die Info enthält, ob das Entsperren des Enigma-Receivers erfolgreich war.
     */
    public static AlertDialog buildUnlockSuccessDialog(Context context) {
        return new AlertDialog.Builder(context).setMessage(R.string.unlockSucess)
                .setPositiveButton(R.string.ok, null).create();
    }

    /**
     * Gibt einen AlertDialog zurück welcher die Info enthält, dass das Entsperren des Enigma-Receivers fehlgeschlagen ist.
     */
    public static AlertDialog buildUnlockFailedDialog(Context context) {
        return new AlertDialog.Builder(context).setMessage(R.string.unlockFailed)
                .setPositiveButton(R.string.ok, null).create();
    }

    /**
     * Dialog, indem eine Liste der übergebenen Profile erscheint. Klickt der Nutzer auf eines der Profile, wird
     * von profileSelectedListener die Methode profileSelected(long profileId) mit dem selektierten Profil aufgerufen.
     */
    public static AlertDialog buildSelectProfileListDialog(
            Context context,
            final ProfileSelectedListener profileSelectedListener,
            String[] profiles,
            final long[] profileIds) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setItems(profiles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row index, so profileIds must be in the same order as
                // profiles.
                if (profileSelectedListener != null)
                    profileSelectedListener.profileSelected(profileIds[which]);
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Shared No handler: closes the dialog and finishes only a hosting DialogActivity.
     */
    private static DialogInterface.OnClickListener getNeinListener(final Activity activity) {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (activity != null && activity instanceof DialogActivity) {
                    activity.finish();
                }
            }
        };
    }


    /**
     * The dialog number selects which dialog DialogActivity builds: 0 IP, 1 service refresh, 2
     * assignment, 4 unlock, 5 failed timers, 6 profile choice, 7 advanced record, 8 search filter.
     */
    private static Intent buildIntentForDialogActivity(int dialog, Context context) {
        Intent i = new Intent(context, DialogActivity.class);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the dialog host out of the back stack and the
        // recent-apps list.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.putExtra("dialog", dialog);
        return i;
    }

    /**
     * Gibt einen Fehler zurück, dass noch kein Host festgelegt wurde
     */
    public static AlertDialog buildNoHostDialog(Context context) {
        return new AlertDialog.Builder(context).setMessage(R.string.noHost).setPositiveButton(R.string.ok, null).create();
    }

    /**
     * Erzeugt einen Intent, welcher einen DialogActivity mit einem Einrichtungsdialog startet
     */
    public static Intent buildIntentForIpDialog(Context context) {
        return buildIntentForDialogActivity(0, context);
    }

    /**
     * Erzeugt einen Intent, welcher einen DialogActivity mit einem Dialog startet, ob die Namen angepasst werden sollen
     */
    public static Intent buildIntentForServiceRefreshDialog(Context context) {
        return buildIntentForDialogActivity(1, context);
    }

    /**
     * Erzeugt einen Intent, welcher einen DialogActivity mit einem Dialog startet, ob die Rezuordnung vorgenommen werden soll
     */
    public static Intent buildIntentForZuordnungDialog(Context context) {
        return buildIntentForDialogActivity(2, context);
    }

    /**
     * Erzeugt einen Intent, welcher einen DialogActivity mit einem Einrichtungsdialog startet
     */
    public static Intent buildIntentForUnlockDialog(Context context) {
        return buildIntentForDialogActivity(4, context);
    }

    /**
     * Erzeugt einen Intent, welcher einen DialogActivity mit einem erklärendem Dialog startet, welche Timer fehlgeschlagen sind
     */
    public static Intent buildIntentForTimerFailedDialog(Context context) {
        return buildIntentForDialogActivity(5, context);
    }

    /**
     * Erzeugt einen Intent, welcher einen DialogActivity mit einem Dialog startet, mit welchen man ein Profil für das aufnehmen auswählen kann.
     * Wenn es insgesamt nur ein Profil gibt, so wird dieses direkt durch den profileSelectedListener mit der ProfileId aufgerufen
     * und null zurückgegeben.
     */
    public static Intent buildIntentForSelectProfileDialog(Context context, final ProfileSelectedListener profileSelectedListener, List<Profile> profiles) {
        // Skips the dialog only when the passed list has one entry and the database also has
        // exactly one profile; otherwise a one-element list still shows the dialog.
        if (profiles.size() == 1 && (new ProfileManager(context)).getAllProfileIds().size() == 1) {
            if (profileSelectedListener != null)
                profileSelectedListener.profileSelected(profiles.get(0).getProfileId());
            // Callers must handle null: the listener has already been called and nothing needs to
            // be started.
            return null;
        } else {
            String[] profileNames = new String[profiles.size()];
            long[] profileIds = new long[profiles.size()];
            Profile p;
            for (int i = 0; i < profiles.size(); i++) {
                p = profiles.get(i);
                profileNames[i] = p.getProfileName();
                profileIds[i] = p.getProfileId();
            }

            Intent i = buildIntentForDialogActivity(6, context);
            i.putExtra("profileNames", profileNames);
            Log.d(TAG, "profile ids: " + Arrays.toString(profileIds));
            i.putExtra("profileIds", profileIds);
            // Stored statically because the Intent cannot carry the listener; DialogActivity must
            // read it later.
            DialogBuilder.profileSelectedListener = profileSelectedListener;
            return i;
        }
    }

    /**
     * Erzeugt einen Intent, welcher einen DialogActivity mit einem Dialog startet, mit welchen man eines der Profile
     * zu den übergebenen Ids für das aufnehmen auswählen kann.
     * Wenn es insgesamt nur ein Profil gibt, so wird dieses direkt durch den profileSelectedListener mit der ProfileId aufgerufen.
     */
    public static Intent buildIntentForSelectProfileDialog(Context context, final ProfileSelectedListener profileSelectedListener, Set<Long> profileIds, ProfileManager pm) {
        List<Profile> profs = new ArrayList<Profile>(profileIds.size());
        Profile p;
        // Ids with no profile add null entries, which throw when their name is read in the list
        // builder.
        for (long id : profileIds) {
            p = pm.getProfile(id);
            profs.add(p);
        }
        return buildIntentForSelectProfileDialog(context, profileSelectedListener, profs);
    }


    /**
     * Baut den AlertDialog zusammen, mit welchem man beim Aufnehmen den Speicherort und die Aktion nach der Aufnahme auswählen kann
     */
    public static AlertDialog buildRecordAdvancedDialog(final Activity activity, long profileId,
                                                        final AdvancedRecordListener listener) {
        // Negative ids are rejected before any database access.
        if (profileId < 0)
            throw new IllegalArgumentException("illegal profile id " + profileId);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.layout_record_advanced, null, false);
        final Spinner locationSpinner = (Spinner) view.findViewById(R.id.spinner),
                afterEventSpinner = (Spinner) view.findViewById(R.id.spinner2);

        ProfileManager pm = new ProfileManager(activity);
        final List<Enigma2Location> locations = pm.getLocations(profileId);
        String[] locationsStrings = new String[locations.size()];

        Profile profile = pm.getProfile(profileId);
        // If no location matches the default id, index stays -1 and the spinner keeps its first
        // entry.
        long defaultLocId = profile.getDefaultLoationId();
        int index = -1;
        Enigma2Location l;
        for (int i = 0; i < locations.size(); i++) {
            l = locations.get(i);
            locationsStrings[i] = l.getLocation();
            if (l.getId() == defaultLocId)
                index = i;
        }
        ArrayAdapter<String> adaptLoc = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, locationsStrings);
        ArrayAdapter<String> adaptEvent = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, activity.getResources().getStringArray(R.array.afterEvent));
        locationSpinner.setAdapter(adaptLoc);
        afterEventSpinner.setAdapter(adaptEvent);
        if (index >= 0)
            locationSpinner.setSelection(index);
        // The stored default after-event is used as a position in R.array.afterEvent, so its
        // values must match that array's order.
        afterEventSpinner.setSelection(profile.getDefaultAfterEvent());

        return new AlertDialog.Builder(activity).setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long locationId;
                        int pos = locationSpinner.getSelectedItemPosition();
                        // An empty location list gives position -1, passed on as location id -1.
                        if (pos >= 0)
                            locationId = locations.get(pos).getId();
                        else
                            locationId = -1;

                        int afterId = afterEventSpinner.getSelectedItemPosition();
                        if (listener != null)
                            listener.record(locationId, afterId);
                        activity.finish();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).create();
    }

    /**
     * Dialog, welcher kommt, wenn ein Suchdienst gelöscht werden soll.
     * Es werden 3 Möglichkeiten angeboten, nämlich nur den Suchfilter zu löschen, den Filter zu löschen
     * und die passenden Timer im Profil des Filters zu löschen, oder keines von beidem zu tun.
     */
    public static AlertDialog buildDeleteRepetitiveProgramDialog(final Context context, final TimerManager tm, final long filterId, final Runnable removeListener) {
        final ProgramFilter filter = tm.getProgramFilter(filterId);
        // Yes deletes only the filter; existing timers stay.
        return new AlertDialog.Builder(context).setMessage(R.string.delete).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tm.deleteFilter(filterId);
                if (removeListener != null)
                    removeListener.run();
            }
        }).setNeutralButton(R.string.yesTimer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener runs on the UI thread before the background deletion starts, so the
                // list updates before the deletion finishes.
                if (removeListener != null)
                    removeListener.run();
                // Finding programs and queueing deletions is off the UI thread; the filter is
                // deleted after the search, so the search still sees it.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            List<Program> progs = PluginService.getInstance().findProgramsMatchingFilter(filter);
                            for (Program p : progs) {
                                // Each matching program gets a delete task in the filter's
                                // profile; doTasks then runs them.
                                tm.addTaskToDelete(p, "delete", filter.getProfileId());
                            }
                        } catch (ServiceDeadException e) {
                            Log_.dataThrowable(e, context);
                            e.printStackTrace();
                        }
                        tm.deleteFilter(filterId);
                        tm.doTasks();
                    }
                }.start();

            }
        }).setNegativeButton(R.string.no, null).create();
    }


    /**
     * Baut einen Intent zusammen welcher einen DialogActivity mit einem Dialog startet, wo man eines aller Profile auswählen kann.
     * Wenn es insgesamt nur ein Profil gibt, so wird dieses direkt durch den profileSelectedListener mit der ProfileId aufgerufen.
     */
    public static Intent buildIntentForSelectProfileDialog(Context context, final ProfileSelectedListener profileSelectedListener) {
        return buildIntentForSelectProfileDialog(context, profileSelectedListener, (new ProfileManager(context)).getAllProfiles());
    }

    /**
     * Baut einen Intent zusammen welcher einen DialogActivity mit einem Dialog zu dem Suchdienst mit der übergebenen Filter-Id startet.
     */
    public static Intent buildIntentForRepetitiveProgramDialog(Context context, long filterId) {
        Intent i = buildIntentForDialogActivity(8, context);
        i.putExtra("filterId", filterId);
        return i;
    }

    /**
     * Baut einen Intent zusammen welcher einen DialogActivity mit einem Dialog startet, welcher sich um das aufnehmen mit zusätzlichen Optionen
     * wie die Auswahl des Speicherorts handelt. Wenn etwas ausgewählt wurde, so wird dies über den advancedRecordListener weitergegeben.
     */
    public static Intent buildRecordAdvancedIntent(Context context, long profileId, final AdvancedRecordListener advancedRecordListener) {
        // Stored statically, like profileSelectedListener, for DialogActivity to pick up.
        DialogBuilder.advancedRecordListener = advancedRecordListener;
        Intent recordIntent = buildIntentForDialogActivity(7, context);
        recordIntent.putExtra("profileId", profileId);
        return recordIntent;
    }
}
