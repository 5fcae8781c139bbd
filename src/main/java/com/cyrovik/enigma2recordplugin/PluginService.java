/*
 * Runs as the bound Android service that a program-guide host app talks to through the plugin
 * binder: the host activates it with a plugin manager, asks for context-menu entries and marked
 * program ids, and reports menu choices back. Activation builds the profile, mark, timer and
 * service managers, schedules a daily alarm and a one-shot refresh, then either reapplies
 * repetitive recording filters or runs pending timer tasks. Menu choices open profile-selection
 * dialogs whose callbacks add or delete timers, switch channels or start streams. The class also
 * listens to timer and service-list changes and keeps program marks in line with the timers of
 * every profile, and other code reaches it through the static instance.
 */
package com.cyrovik.enigma2recordplugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.cyrovik.enigma2recordplugin.connect.Client;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponse;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponseListener;
import com.cyrovik.enigma2recordplugin.db.Database;
import com.cyrovik.enigma2recordplugin.enigma2.task.SwitchTask;
import com.cyrovik.enigma2recordplugin.manager.OnServiceChangedListener;
import com.cyrovik.enigma2recordplugin.manager.OnTimerChangedListener;
import com.cyrovik.enigma2recordplugin.manager.ServiceManager;
import com.cyrovik.enigma2recordplugin.manager.TimerManager;
import com.cyrovik.enigma2recordplugin.profile.Profile;
import com.cyrovik.enigma2recordplugin.profile.ProfileManager;
import com.cyrovik.enigma2recordplugin.ui.PreferencesActivity;
import com.cyrovik.enigma2recordplugin.ui.ProfileSelectedListener;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.priviren.devplugin.Channel;
import org.priviren.devplugin.Plugin;
import org.priviren.devplugin.PluginManager;
import org.priviren.devplugin.PluginMenu;
import org.priviren.devplugin.Program;
import org.priviren.devplugin.ReceiveTarget;

public class PluginService extends Service implements OnTimerChangedListener, OnServiceChangedListener {
	private static final String TAG = "PLuginService";

	/**
	 * Host version code below which activation stops early and the context menu offers only the
	 * update entry.
	 */
	private static int MIN_TV_BROWSER_VERSION_CODE = 347;
	/**
	 * Set in onCreate, onBind and onActivation, cleared in onDeactivation and onDestroy;
	 * getInstance and isDead read it, and startRefreshTimer only schedules while it is set.
	 */
	private static PluginService instance;

	/**
	 * Notification id shared by the show and cancel paths of showSyncNotification, so cancelling
	 * removes exactly the notification that was posted.
	 */
	private final static  int notiCode = 924580;
	/**
	 * Delay before the single refresh that startRefreshTimer schedules, two minutes in
	 * milliseconds.
	 */
	private static final long REFRESH_TIME = DateUtils.MINUTE_IN_MILLIS*2;

	/**
	 * Null until the host calls onActivation, and set back to null by onUnbind and onDestroy, so
	 * every user must expect null.
	 */
	private PluginManager mPluginManager;
	private ServiceManager serviceManager;
	private TimerManager timerManager;
	private ProfileManager profileManager;
	private MarkManager markManager;
	/**
	 * Guard flag for refreshAllTables: set when a refresh starts and cleared only in the
	 * completion callback, so a second call while one runs returns at once.
	 */
	private boolean isSyncing = false;
	private Database database;
	private Handler handler;
	private Timer refreshTimer;
	/**
	 * Profile ids with a complete refresh in progress; created in onActivation, so
	 * doCompleteRefresh and makesCompleteRefresh need activation first.
	 */
	private Set<Long> completeRefreshList;
	/**
	 * Guard flag for programRepetitivePrograms, set before its worker thread starts and cleared at
	 * the end of that thread.
	 */
	private boolean isRepNow = false;

	/**
	 * Throws ServiceDeadException instead of returning null, so callers must handle the case where
	 * the service was never bound or is already destroyed.
	 */
	public static PluginService getInstance() throws ServiceDeadException {
		if(instance == null){
			throw new ServiceDeadException();
		}
		return instance;
	}

	public static boolean isDead(){
		return instance == null;
	}

	public PluginManager getPluginManager() {
		return mPluginManager;
	}

	public TimerManager getTimerManager() {
		return timerManager;
	}

	public ProfileManager getProfileManager(){
		return profileManager;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	/**
	 * Maps the receiver service id to the host's channel id, then asks the host for programs in
	 * the range; returns null on a remote failure or when the plugin manager is gone, because the
	 * NullPointerException from the null manager is caught here.
	 */
	public Program[] getProgramsForTime(long start, long end, long serviceRef){
		int channelId = serviceManager.getChannelIdFromServiceId(serviceRef);
		try {
			return getPluginManager().getProgramsForChannelInRange(channelId, start, end);
		} catch (RemoteException|NullPointerException e) {
			e.printStackTrace();
			Log_.dataThrowable(e,this);
		}
		return null;
	}

	private void showToast(int res){
		showToast(getString(res));
	}

	/**
	 * Calls Toast directly, so it must run on a thread with a looper; binder callbacks use the
	 * inner showToast that posts to the handler instead.
	 */
	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

    /**
     * Binder handed to the host in onBind; every call on it arrives from the host process, which
     * is why most methods catch Throwable and return null or false instead of letting an exception
     * cross the binder.
     */
    Plugin.Stub myBinder = new Plugin.Stub() {
        /** Constant for recording programs */
        private static final int MENU_RECORD = 0;
        /** Constant for cancel programs */
        private static final int MENU_CANCEL = 1;
        /** Constant for showing programs */
        private static final int MENU_SHOW = 2;
		/** Constant for showing current stream */
		private static final int MENU_SHOW_CURRENT_STREAM = 3;
		/** Constant for switching the channel on your device. */
		private static final int MENU_SWITCH_ON_DREAMBOX = 4;
		/** Constant for updating TV-Browser. */
		private static final int MENU_UPDATE = 6;
		/** Constant for no permission. */
		private static final int MENU_LOCKED = 7;
		/** Constant for adding a repetive record. */
		private static final int MENU_RECORD_REPEAT = 8;
		/** Constant for record with advanced settings. */
		private static final int MENU_RECORD_ADVANCED = 9;
		/** Constant to delete a repetive record for a program. */
		private static final int MENU_DELETE_PROGRAM_FILTER = 10;
		/** Constant to open the preferences. */
		private static final int MENU_OPEN_PREFERENCES = 11;
        // Cached PNG bytes of the mark icon, built on the first getMarkIcon call and returned as
        // the same array afterwards.
        private byte[] bitmapdata = null;

        @Override
		public String getName() throws RemoteException {
			return PluginService.this.getResources().getString(R.string.app_name);
		}

		@Override
		public String getDescription() throws RemoteException {
			// MyApplication.apfelsalt picks between the two description strings.
			return getString(MyApplication.apfelsalt ? R.string.pluginBeschreibungFull : R.string.pluginBeschreibungDemo);
		}

		@Override
		public String getLicense() throws RemoteException {
			return getString(R.string.license);
		}

		@Override
		public String getAuthor() throws RemoteException {
			return "Max Muster (mmuster)";
		}

		@Override
		public String getVersion() throws RemoteException {
			return "3.4.4";
		}

		@Override
		public byte[] getMarkIcon() throws RemoteException {
            // The drawable is compressed only once; PNG is lossless, so the quality argument of
            // 100 has no effect on the bytes.
            if(bitmapdata == null) {
				Bitmap bitmap = ((BitmapDrawable) PluginService.this.getResources().getDrawable(R.drawable.ic_tv_white_48dp)).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                bitmapdata = stream.toByteArray();
            }
            return bitmapdata;
		}

		@Override
		public boolean hasPreferences() throws RemoteException {
			return true;
		}

		@Override
		public void onActivation(PluginManager pm) throws RemoteException {
			try {
				Log_.data(TAG, "onActivation ", PluginService.this);
				// The manager is stored before the version check, so even a host that is too old
				// leaves it set while the managers below stay unbuilt.
				PluginService.this.mPluginManager = pm;
				completeRefreshList = new HashSet<Long>();
				int tvbVerCode = pm.getPriviRenSettings().getTvbVersionCode();
				Log_.data(TAG, "TV-Browser VersionCode:" + tvbVerCode, PluginService.this);
				// On a host that is too old the method returns after the toast, so profileManager,
				// timerManager and the other managers stay null and the refresh timer is not
				// started.
				if (tvbVerCode < MIN_TV_BROWSER_VERSION_CODE) {
					showToast(R.string.updatePriviRen);
					return;
				}

				NotificationService.cancelAllNotifications(PluginService.this);

				// The host's theme choice is copied into the private "prefs" file so that
				// activities of this app can read it without a host call; commit writes it
				// synchronously.
				SharedPreferences.Editor editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
				editor.putBoolean("useDarkTheme", pm.getPriviRenSettings().isUsingDarkTheme());
				editor.commit();

				profileManager = new ProfileManager(PluginService.this);
				markManager = new MarkManager(PluginService.this);

				AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// Next noon for the daily alarm: at 14:30 today's 12:00 has passed, so one day is
				// added and the first alarm fires tomorrow at 12:00; seconds and milliseconds keep
				// their current values because only hour and minute are set.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 12);
				cal.set(Calendar.MINUTE, 0);
				if (cal.getTimeInMillis() < System.currentTimeMillis()) {
					cal.add(Calendar.DAY_OF_YEAR, 1);
				}
				Intent intent = new Intent(PluginService.this, NotificationService.class);
				// FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same service and
				// request code, so repeated activations keep a single repeating alarm rather than
				// stacking them.
				PendingIntent alarmIntent = PendingIntent.getService(PluginService.this, 72497, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

				database = Database.getInstance(PluginService.this);
				// The instance is published before the managers that receive this service as
				// listener and before startRefreshTimer, which schedules nothing while instance is
				// null.
				instance = PluginService.this;
				timerManager = new TimerManager(PluginService.this, PluginService.this);
				serviceManager = new ServiceManager(PluginService.this, PluginService.this);
				// A profile id of -1 makes getPreferenceTimeKey use the plain key, so this start
				// time is global rather than per profile.
				setPreferenceNow(PluginService.this, "pluginLastStarted", -1);
				startRefreshTimer();
				wakeUp();
				// The stored data date is compared with the host's current one: when the host has
				// new program data, the filters are reapplied, which ends with doTasks and stores
				// the new date; otherwise only the pending timer tasks run.
				long oldDataTime = getSharedPreferences(
						"prefs", MODE_PRIVATE).getLong("oldDataUpdateTime",
						0);
				long daten = PluginService.this.mPluginManager
						.getPriviRenSettings().getLastKnownDataDate();
				if (oldDataTime != daten) {
					programRepetitivePrograms();
				} else {
					timerManager.doTasks();
				}
				// Starts the per-profile refresh at once; the timer scheduled above runs one more
				// refresh two minutes later.
				refreshAllTables();
			} catch (Throwable e){
				e.printStackTrace();
				Log_.dataThrowable(e, PluginService.this);
			}
		}

		@Override
		public void onDeactivation() throws RemoteException {
			Log_.data(TAG, "onDeactivation" , PluginService.this);
			// Only the static reference is cleared here; the managers and the plugin manager stay
			// as they are until onUnbind or onDestroy.
			instance = null;
		}
		
		@Override
		public ReceiveTarget[] getAvailableProgramReceiveTargets()
				throws RemoteException {
			return null;
		}

		@Override
		public void receivePrograms(Program[] prog, ReceiveTarget targetId)
				throws RemoteException  {
			// not used

		}

		@Override
		public PluginMenu[] getContextMenuActionsForProgram(Program program)
				throws RemoteException {
			Log_.data(TAG, "ContextMenuAction: " + program.getTitle() + " (" + program.getId() + ") on " + program.getChannel().getChannelName() + " (" + program.getChannel().getChannelId() + ") " + program.getStartTimeInUTC() + " - " + program.getEndTimeInUTC(), PluginService.this);
			// Null means no entries: before activation there is no manager to query, and a program
			// whose start is not before its end is ignored.
			if (getPluginManager() == null) {
				return null;
			}

			if (!(program.getStartTimeInUTC() < program.getEndTimeInUTC())) {
				return null;
			}

			try {

				// A locked channel yields a single entry, MENU_LOCKED, which leads to the unlock
				// dialog when chosen.
				if (!MyApplication.isAllowedToUse(PluginService.this, program.getChannel())) {
					Log.w(TAG, "This channel is not allowed to use.");
					PluginMenu[] menueList = new PluginMenu[1];
					menueList[0] = new PluginMenu(MENU_LOCKED,
							getString(R.string.channelLocked));
					return menueList;
				}

				if (getPluginManager().getPriviRenSettings().getTvbVersionCode() < MIN_TV_BROWSER_VERSION_CODE) {
					PluginMenu[] menueList = new PluginMenu[1];
					menueList[0] = new PluginMenu(MENU_UPDATE,
							getString(R.string.updatePriviRen));
					return menueList;
				} else {
					List<PluginMenu> menueList = new ArrayList<PluginMenu>();
					PluginMenu recordProgramMenuItem = new PluginMenu(
							MENU_RECORD,
							getString(R.string.contextMenuTitleRecord));
					PluginMenu recordRepeatMenuItem = new PluginMenu(
							MENU_RECORD_REPEAT,
							getString(R.string.recordRepeat));
					PluginMenu cancelProgramMenuItem = new PluginMenu(
							MENU_CANCEL,
							getString(R.string.contextMenuTitleCancel));
					PluginMenu showCurrentStreamItem = new PluginMenu(
							MENU_SHOW_CURRENT_STREAM,
							getString(R.string.contextMenuTitleShowCurrentStream));
					PluginMenu switchDreamboxItem = new PluginMenu(
							MENU_SWITCH_ON_DREAMBOX,
							getString(R.string.contextMenuTitleSwitch));
					PluginMenu advancedRecordMenuItem = new PluginMenu(
							MENU_RECORD_ADVANCED, getString(R.string.recordAdvanced));
					PluginMenu deleteFilterMenuItem = new PluginMenu(
							MENU_DELETE_PROGRAM_FILTER, getString(R.string.deleteProgramFilter));

					// Because start is already known to be before end, this holds exactly when the
					// program has not yet ended, so running programs can still be recorded or
					// cancelled.
					if (program.getStartTimeInUTC() > System.currentTimeMillis() || program.getEndTimeInUTC() > System.currentTimeMillis()) {
						List<Profile> profiles = profileManager
								.getAllProfiles();

						// Cancel is offered when any profile has a timer and record when any
						// profile lacks one; with two profiles where only one has a timer, both
						// entries appear and each dialog later lists only the fitting profiles.
						for (Profile profil : profiles) {
							if (timerManager.hasProgramTimer(program, profil.getProfileId())) {
								menueList.add(cancelProgramMenuItem);
								break;
							}
						}

						for (Profile profil : profiles) {
							if (!timerManager.hasProgramTimer(program,profil.getProfileId())) {
								menueList.add(recordProgramMenuItem);
								menueList.add(advancedRecordMenuItem);
								break;
							}
						}
					}

					// Streaming, switching and repeat recording all need a profile to pick, so
					// they are hidden when none exists.
					if (profileManager.getProfilesCount() > 0) {
						menueList.add(showCurrentStreamItem);
						menueList.add(switchDreamboxItem);
						menueList.add(recordRepeatMenuItem);
					}

					List<ProgramFilter> filter = timerManager.getProgramFilters();
					if(filter != null) {
						for (ProgramFilter programFilter : filter) {
							if (isProgramInFilter(programFilter, program)) {
								menueList.add(deleteFilterMenuItem);
								break;
							}
						}
					}

					// On API 26 and above, a host whose version code is below 423 gets an extra
					// entry that opens the preferences from the menu.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPluginManager().getPriviRenSettings().getTvbVersionCode() < 423) {
						menueList.add(new PluginMenu(MENU_OPEN_PREFERENCES, getString(R.string.openPreferences)));
					}

					Log_.data(TAG, "MenuList " + menueList, PluginService.this);
					PluginMenu[] menues = menueList
							.toArray(new PluginMenu[menueList.size()]);
					return menues;
				}
			} catch (Throwable e){
				e.printStackTrace();
				Log_.dataThrowable(e, PluginService.this);
			}
			return null;
		}

		// Resolves through the outer service's resources, which the anonymous stub has no direct
		// access to.
		private String getString(int res){
            return PluginService.this.getResources().getString(res);
        }

		@Override
		public boolean onProgramContextMenuSelected(final Program program,
				PluginMenu menu) throws RemoteException {
			Log_.data(TAG, "ContextMenuSelected: " + menu.getTitle() + " (" + menu.getId() + ") " + program.getTitle() + " (" + program.getId() + ") on " + program.getChannel().getChannelName() + " (" + program.getChannel().getChannelId() + ") " + program.getStartTimeInUTC() + " - " + program.getEndTimeInUTC(), PluginService.this);
			// Captured as final so the dialog callbacks below, which run after this method has
			// returned, can use it.
			final int channelId = program.getChannel().getChannelId();
			try {

				final int id = menu.getId();

				// Each branch opens a profile-selection dialog; the actual work happens later in
				// profileSelected, and a missing or empty service reference for the channel on
				// that profile gives the noServicRef toast instead.
				if (menu.getId() == MENU_SWITCH_ON_DREAMBOX) {
					Intent intent = DialogBuilder.buildIntentForSelectProfileDialog(
							PluginService.this, new ProfileSelectedListener() {
						@Override
						public void profileSelected(final long profileId) {
							String serviceReference = serviceManager
									.getServiceReferenceFromChannelId(program.getChannel().getChannelId(), profileId);
							if (serviceReference != null
									&& !serviceReference.isEmpty()) {
								// The switch runs asynchronously; its response names the profile
								// when it still exists and falls back to an empty name when
								// getProfile returns null.
								new SwitchTask(PluginService.this,
										new SimpleResponseListener() {
											@Override
											public void response(
													SimpleResponse response) {
												Profile profile = profileManager
														.getProfile(profileId);
												String profileName = "";
												if (profile != null) {
													profileName = profile.getProfileName();
												}
												if (response.wasSuccessful()) {
													PluginService.this.showToast(
															PluginService.this.getString(R.string.switchSuccessful,
																	profileName,
																	program.getChannel().getChannelName()));
												} else {
													showToast(R.string.switchFailed);
												}
											}
										}, serviceReference, profileId).exceute();
							} else {
								showToast(R.string.noServicRef);
							}
						}
					});
					if (intent != null) {
						startActivity(intent);
					}
				} else if (menu.getId() == MENU_SHOW_CURRENT_STREAM) {
					Intent intent = DialogBuilder.buildIntentForSelectProfileDialog(
							PluginService.this, new ProfileSelectedListener() {
						@Override
						public void profileSelected(final long profileId) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							String serviceReference = serviceManager
									.getServiceReferenceFromChannelId(program.getChannel().getChannelId(), profileId);
							if (serviceReference != null
									&& !serviceReference.isEmpty()) {
								URL url = Client.createStreamUrl(
										serviceReference, PluginService.this,
										profileId);
								Log_.data(TAG, "Create STream url " + url, PluginService.this);
								intent.setDataAndType(Uri.parse(url.toString()),
										"video/*");
								// Starting an activity from a service context needs
								// FLAG_ACTIVITY_NEW_TASK; the chooser lets the user pick any
								// player that takes a video URL.
								startActivity(Intent.createChooser(intent, "...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							} else {
								showToast(R.string.noServicRef);
							}
						}
					});
					if (intent != null) {
						startActivity(intent);
					}
				} else if (id == MENU_RECORD || id == MENU_RECORD_ADVANCED) {
					// Only profiles without a timer for this program are offered, matching the
					// record entry shown by getContextMenuActionsForProgram.
					List<Profile> profils = profileManager.getAllProfiles();
					List<Profile> profilesWithoutTimer = new ArrayList<Profile>();
					for (Profile profile : profils) {
						if(!timerManager.hasProgramTimer(program, profile.getProfileId())){
							profilesWithoutTimer.add(profile);
						}
					}
					Intent intent = DialogBuilder.buildIntentForSelectProfileDialog(
							PluginService.this,
							new ProfileSelectedListener() {
								@Override
								public void profileSelected(final long profileId) {
									String serviceReference = serviceManager
											.getServiceReferenceFromChannelId(channelId, profileId);
									if (serviceReference != null
											&& !serviceReference.isEmpty()) {
										// The advanced path opens a second dialog and adds the
										// timer with the chosen location and after-event value
										// only in its callback; the plain path adds the timer
										// right away.
										if(id == MENU_RECORD_ADVANCED) {
											Intent intent = DialogBuilder.buildRecordAdvancedIntent(PluginService.this, profileId, new AdvancedRecordListener() {
												@Override
												public void record(long locationId, int afterEvent) {
													try {
														timerManager.addTimerForProgram(program, profileId, locationId, afterEvent);
													} catch (Throwable t){
														Log_.dataThrowable(t, PluginService.this);
														t.printStackTrace();
													}
												}
											});
											startActivity(intent);
										} else {
											timerManager.addTimerForProgram(program, profileId);
										}
									} else {
										showToast(R.string.noServicRef);
									}
								}
							}, profilesWithoutTimer);
					if (intent != null) {
						startActivity(intent);
					}
				} else if(id == MENU_DELETE_PROGRAM_FILTER){
					// Keyed by profile id, so when two filters of one profile match the program,
					// the one iterated later replaces the earlier.
					Map<Long, ProgramFilter> filterMap = new HashMap<>(10);
					List<ProgramFilter> programFilters = timerManager.getProgramFilters();
					if(programFilters != null){
						for (ProgramFilter programFilter : programFilters) {
							if(isProgramInFilter(programFilter, program)){
								filterMap.put(programFilter.getProfileId(), programFilter);
							}
						}
					}
					Intent intent = DialogBuilder.buildIntentForSelectProfileDialog(
							PluginService.this,
							new ProfileSelectedListener() {
								@Override
								public void profileSelected(final long profileId) {
									String serviceReference = serviceManager
											.getServiceReferenceFromChannelId(channelId, profileId);
									if (serviceReference != null
											&& !serviceReference.isEmpty()) {
										// The dialog offers only the keys of filterMap, so the
										// lookup here finds the filter stored for the chosen
										// profile.
										Intent filterIntent = DialogBuilder.buildIntentForRepetitiveProgramDialog(PluginService.this, filterMap.get(profileId).getId());
										startActivity(filterIntent);
									} else {
										showToast(R.string.noServicRef);
									}
								}
							}, filterMap.keySet(), profileManager);
					if (intent != null) {
						startActivity(intent);
					}
				}else if (id == MENU_CANCEL) {
					// Only the profiles that have a timer for the program can cancel it.
					List<Profile> profiles = profileManager.getAllProfiles();
					List<Profile> profilesWithTimer = new ArrayList<Profile>();
					for (Profile profile : profiles) {
						if(timerManager.hasProgramTimer(program, profile.getProfileId())){
							profilesWithTimer.add(profile);
						}
					}
					Intent intent = DialogBuilder.buildIntentForSelectProfileDialog(
							PluginService.this,
							new ProfileSelectedListener() {
								@Override
								public void profileSelected(long profileId) {
									timerManager.deleteTimerForProgram(program,
											profileId);
								}
							}, profilesWithTimer);
					if (intent != null) {
						startActivity(intent);
					}
				} else if (menu.getId() == MENU_UPDATE) {
					// Opens the host's store page so the user can update it.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.priviren.priviren"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else if (menu.getId() == MENU_LOCKED) {
					startActivity(DialogBuilder.buildIntentForUnlockDialog(PluginService.this));
				} else if (menu.getId() == MENU_RECORD_REPEAT){
                    int startHour;
                    int startMinute;
                    int endHour;
                    int endMinute;
                    int weekday;
					Calendar start = Calendar.getInstance();
					Calendar end = Calendar.getInstance();
					// Hour, minute and weekday come from the device's local time zone, where
					// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the repeat activity
					// receives them as extras to prefill a new filter.
					start.setTimeInMillis(program.getStartTimeInUTC());
					end.setTimeInMillis(program.getEndTimeInUTC());
                    startHour = start.get(Calendar.HOUR_OF_DAY);
                    startMinute = start.get(Calendar.MINUTE);
                    endHour = end.get(Calendar.HOUR_OF_DAY);
                    endMinute = end.get(Calendar.MINUTE);
                    weekday = start.get(Calendar.DAY_OF_WEEK);

                    Intent mIntent = new Intent(PluginService.this, RepetitiveProgramActivity.class);
                    mIntent.putExtra("channelDisplayName", program.getChannel().getChannelName());
                    mIntent.putExtra("channelId", program.getChannel().getChannelId());
                    mIntent.putExtra("programTitle", program.getTitle());
                    mIntent.putExtra("startHour", startHour);
                    mIntent.putExtra("startMinute", startMinute);
                    mIntent.putExtra("endHour", endHour);
                    mIntent.putExtra("endMinute", endMinute);
                    mIntent.putExtra("weekday", weekday);
                    // NO_HISTORY and CLEAR_TASK keep the repeat screen out of the back stack, and
                    // NEW_TASK is needed because the caller is a service.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(mIntent);
                } else if (menu.getId() == MENU_OPEN_PREFERENCES){
					Intent intent = new Intent(PluginService.this, PreferencesActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} catch (Throwable e){
				Log_.dataThrowable(e, PluginService.this);
				e.printStackTrace();
			}

			// The result is false for every menu choice, including those handled above.
			return false;
		}

		// Posts to the handler created on the main thread in onCreate, since binder methods run on
		// binder threads where Toast cannot be shown directly.
		private void showToast(final int resId){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PluginService.this, resId, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void openPreferences(List<Channel> channelList) throws RemoteException {
			// The host's channel list is not used; the preferences activity is opened the same way
			// as from MENU_OPEN_PREFERENCES.
			Intent intent = new Intent(PluginService.this, PreferencesActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		@Override
		public long[] getMarkedPrograms() throws RemoteException {
			try {
				// markManager can throw ServiceDeadException, caught below; any other failure
				// returns null to the host.
				Set<Long> markedIds = markManager.getMarkedPrograms();

				long[] ids = new long[markedIds.size()];
				int count = 0;

				for (Long id : markedIds) {
                    try {
                        // Unboxing a null element throws NullPointerException, which stores -1 in
                        // that slot so the array keeps its size.
                        ids[count] = id;
                    } catch (NumberFormatException|NullPointerException e) {
						e.printStackTrace();
						Log_.dataThrowable(e, PluginService.this);
                        ids[count] = -1;
                    }
					count++;
				}
				Log_.data(TAG, "getMarkedPrograms " + ids, PluginService.this);
				return ids;
			} catch (ServiceDeadException e) {
				e.printStackTrace();
				Log_.dataThrowable(e, PluginService.this);
			} catch (Throwable t){
				return null;
			}
			return null;
		}

		@Override
		public boolean isMarked(long programID) throws RemoteException {
			boolean marked = false;
			try {
				// Any failure leaves marked false, so the host shows the program as unmarked
				// rather than getting an exception.
				marked = markManager.isProgramMarked(programID);
			} catch (ServiceDeadException e) {
				e.printStackTrace();
				Log_.dataThrowable(e, PluginService.this);
			} catch (Throwable t){
				Log_.dataThrowable(t, PluginService.this);
			}
			Log_.data(TAG, "isMarked (" + programID + ") returns " + marked, PluginService.this);
			return marked;
		}

		@Override
		public void handleFirstKnownProgramId(long programId) throws RemoteException {
			try {
				Log_.data(TAG, "New first program id:" + programId, PluginService.this);
				// The host reports its first known program id; markManager receives it as it is.
				markManager.firstProgramId(programId);
			} catch (Throwable t){
				Log_.dataThrowable(t, PluginService.this);
			}
		}

		// Works in two passes because removing from the set while iterating it would throw
		// ConcurrentModificationException; entries that do not parse as a long stay in the set.
		private void removeValuesSmallerThen(Set<String> set, long searchValue){
			Set<String> removeSet = new HashSet<String>();
			for (String string : set) {
				try {
					long value = Long.valueOf(string);
					if (value < searchValue) {
						// The removal key is the parsed value turned back into a string, so an
						// entry is removed only when it is written in that same form.
						removeSet.add(String.valueOf(value));
					}
				} catch (NumberFormatException e) {
					Log_.dataThrowable(e, PluginService.this);
					e.printStackTrace();
				}
			}

			for (String string : removeSet) {
				set.remove(string);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		// Set here as well as in onCreate, so the static instance is available as soon as the host
		// binds, before onActivation.
		instance = this;
		return myBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		instance = this;
		// The no-argument Handler binds to the looper of the creating thread, which for onCreate
		// is the main thread; runOnUiThread depends on that.
		handler = new Handler();
		// A cancelled java.util.Timer cannot schedule again, so a new one is made per service
		// lifetime.
		refreshTimer = new Timer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed while started.
		return START_STICKY;
	}

	public void runOnUiThread(Runnable runnable){
		handler.post(runnable);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called for a later bind; the service stops itself
		// once the host unbinds.
		mPluginManager = null;
		stopSelf();
		return false;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "OnDestroy");
		mPluginManager = null;
		instance = null;
		if(database != null) {
			database.close();
		}

		if(refreshTimer != null){
			refreshTimer.cancel();
			refreshTimer = null;
		}
		// Passing false cancels the sync notification whatever the user's setting.
		showSyncNotification(false);
		Log_.data(TAG, "Wird zerstört!", PluginService.this);
		super.onDestroy();
	}

	/**
	 * Builds a log line listing title, episode title and start and end time of each program, each
	 * entry ending in a comma.
	 */
	private String toString(List<Program> programs) {
		String text = "";
		for (Program program : programs) {
			text += program.getTitle() + " - " + program.getEpisodeTitle()
					+ " - " + program.getStartTimeInUTC() + " - "
					+ program.getEndTimeInUTC() + ", ";
		}
		return text;
	}

	public void programRepetitivePrograms(){
		if(isRepNow){
			Log_.data(TAG, "programRepetitivePrograms is already working!", PluginService.this);
			return;
		}
		// The flag is set on the calling thread before the worker starts, so a second call made
		// meanwhile returns at the guard above.
		isRepNow = true;
		Log_.data(TAG, "programRepetitivePrograms", PluginService.this);
		new Thread() {
			public void run() {
				String programTitle = getString(R.string.repetitivePrograms);
				List<ProgramFilter> filterList = timerManager.getProgramFilters();
				for (ProgramFilter programFilter : filterList) {
					List<Program> programs = findProgramsMatchingFilter(programFilter);
					Log_.data(TAG, "Filter " + programFilter + " found programs " + PluginService.this.toString(programs), PluginService.this);
					long profileId = programFilter.getProfileId();
					// Only programs that have no timer on the filter's profile get a task; each is
					// also marked at once, because addTimerSuccessful with a non-null program just
					// marks it.
					for (Program program : programs) {
						if (!timerManager.hasProgramTimer(program, profileId)) {
							Log.d(TAG, "Timer has no program" + program.getEpisodeTitle());
							timerManager.addTaskToRecord(program, programTitle, profileId);
							addTimerSuccessful(program, null, profileId);
						}
					}
				}
				setPreferenceNow(PluginService.this, "lastRepetitiveRecord", -1);
				try {
					long lastDataTime = PluginService.this.mPluginManager.getPriviRenSettings().getLastKnownDataDate();
					// Storing the host's data date makes the next onActivation skip this pass
					// unless the host has loaded new data since.
					setPreferenceTime(PluginService.this, "oldDataUpdateTime", lastDataTime, -1);
				} catch (RemoteException|NullPointerException e) {
					e.printStackTrace();
					Log_.dataThrowable(e, PluginService.this);
				}
				// Runs the queued tasks, including the record tasks added above.
				timerManager.doTasks();
				isRepNow = false;
			}
		}.start();
	}

	/**
	 * Builds the filter's time window for today, moves it to the first window that has not started
	 * yet, then collects programs on the filter's channel whose title equals the filter title
	 * ignoring case, one window per day or week while the host still has data.
	 */
	public List<Program> findProgramsMatchingFilter(ProgramFilter programFilter) {
		int repeatType = programFilter.getRepeatType();
		int startHourIn = programFilter.getStartHour();
		int startMinuteIn = programFilter.getStartMinute();
		int endHourIn = programFilter.getEndHour();
		int endMinuteIn = programFilter.getEndMinute();
		int channelId = programFilter.getChannelId();
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, startHourIn);
		start.set(Calendar.MINUTE, startMinuteIn);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, endHourIn);
		end.set(Calendar.MINUTE, endMinuteIn);
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		// repeat type 1: weekly
		if (repeatType == 1) {
			int weekday = programFilter.getWeekday();
			// Setting DAY_OF_WEEK can move the date backwards within the current week; the advance
			// loop below then moves it forward again.
			start.set(Calendar.DAY_OF_WEEK, weekday);
			end.set(Calendar.DAY_OF_WEEK, weekday);
		}
		int addField;
		// repeat type 0: daily
		if (repeatType == 0) {
			addField = Calendar.DAY_OF_YEAR;
		} else if (repeatType == 1) {
			addField = Calendar.WEEK_OF_YEAR;
		} else {
			// Only daily (0) and weekly (1) filters are handled; any other repeat type throws.
			throw new IllegalArgumentException("illegal repeat type "
					+ repeatType);
		}
		// Start and end advance together, so the window keeps its length; a program already
		// running at the filter's start time is skipped because its start has passed.
		while (start.getTimeInMillis() < System.currentTimeMillis()) {
			start.add(addField, 1);
			end.add(addField, 1);
		}
		// Daily 23:30-00:15 checked at 20:00: start is today 23:30 and end today 00:15, which is
		// not after start, so end moves to tomorrow 00:15.
		if (end.getTimeInMillis() <= start.getTimeInMillis()) {
			end.add(Calendar.DAY_OF_YEAR, 1);
		}
		List<Program> programs = new ArrayList<Program>();
		try {
			if (mPluginManager == null) {
				return programs;
			}
			// A running program at the window start is taken as a sign that TV-Browser has data
			// for that day; the loop stops at the first window without one. A deactivation during
			// the loop can clear mPluginManager, so it is checked on every pass and before every
			// call.
			while (mPluginManager != null && mPluginManager.getRunningProgramsForChannel(channelId, start.getTimeInMillis()) != null) {
				if (mPluginManager == null) {
					Log_.data(TAG, "ABORT programRepetitivePrograms pluginManager is null", PluginService.this);
					return programs;
				}
				Program[] programsIn = mPluginManager.getProgramsForChannelInRange(channelId,
						start.getTimeInMillis(), end.getTimeInMillis());

				if(programsIn != null) {
					for (Program program : programsIn) {
						// Programs in range whose titles differ from the filter title only in case
						// also match.
						if (program.getTitle().equalsIgnoreCase(programFilter.getTitle())) {
							programs.add(program);
						}
					}
				}

				start.add(addField, 1);
				end.add(addField, 1);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Log_.dataThrowable(e, PluginService.this);
		}

		return programs;
	}

	/**
	 * True when the program lies inside the filter's window: weekday (for weekly filters, from the
	 * program's local start), channel, a start at or after the filter start, and an end at or
	 * before the filter end.
	 */
	public boolean isProgramInFilter(ProgramFilter programFilter, Program program) {
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(program.getStartTimeInUTC());
		int weekday = start.get(Calendar.DAY_OF_WEEK);
		// repeat type 1: weekly
		if(programFilter.getRepeatType() == 1) {
			if(programFilter.getWeekday() != weekday) {
				return false;
			}
		}

		if(programFilter.getChannelId() != program.getChannel().getChannelId()){
			return false;
		}

		int programStartHour = start.get(Calendar.HOUR_OF_DAY);
		int programStartMin = start.get(Calendar.MINUTE);

		Calendar endC = Calendar.getInstance();
		endC.setTimeInMillis(program.getEndTimeInUTC());
		int programEndHour = endC.get(Calendar.HOUR_OF_DAY);
		int programEndMin = endC.get(Calendar.MINUTE);

		// Filter 20:15-21:45: a program starting 20:10 fails here because the hours match and 15
		// is greater than 10; one starting 20:15 passes.
		if(programFilter.getStartHour() == programStartHour){
			if(programFilter.getStartMinute() > programStartMin){
				return false;
			}
		} else if(programFilter.getStartHour() > programStartHour){
			return false;
		}

		// A window that crosses midnight, such as 23:30-00:15, also holds a program that ends
		// before midnight, in or after the start hour.
		boolean endsBeforeMidnight = programFilter.getEndHour() < programFilter.getStartHour() && programEndHour >= programFilter.getStartHour();
		// Same filter: a program ending 21:40 passes since 40 is not above 45, while one ending
		// 22:00 fails because 21 is below 22 and the window does not cross midnight.
		if(programFilter.getEndHour() == programEndHour){
			if(programFilter.getEndMinute() < programEndMin){
				return false;
			}
		} else if(programFilter.getEndHour() < programEndHour && !endsBeforeMidnight){
			return false;
		}
		return true;
	}

	public Database getDatabase() {
		return database;
	}

	@Override
	public void addTimerSuccessful(Program program, Enigma2Timer timer, long profileId) {
		if(program == null){
			// Timer times are in seconds and the host expects milliseconds; the first program
			// found in the timer's range is taken as the one recorded.
			Program[] programs = getProgramsForTime(timer.getStartTime() * 1000L, timer.getEndTime() * 1000L, timer.getServiceId());
			if(programs != null && programs.length > 0){
				program = programs[0];
			}
		}

		if(program != null){
			markManager.markProgram(program, profileId);
		}
	}

	@Override
	public void timerChangedFailed(Program program, Enigma2Timer timer, String error, long profileId) {
		// The receiver's error text is appended to the generic failure message.
		showToast(getString(R.string.actionFailed) + " " + error);
	}

	@Override
	public void deleteTimerSuccessful(Program program, Enigma2Timer timer, long profileId) {
		Log_.data(TAG, "deleteTimerSuccesful " + timer, PluginService.this);
		// Every program overlapping the deleted timer's range is unmarked for that profile, not
		// only the first one.
		Program[] programs = getProgramsForTime(timer.getStartTime() * 1000L, timer.getEndTime() * 1000L, timer.getServiceId());
		if(programs != null) {
			for (Program p : programs) {
				markManager.unmarkProgram(p, profileId);
			}
		}
	}

	/**
	 * True when the program has a timer on any profile.
	 */
	private boolean hasProgramTimer(Program program){
		for (Profile profile : profileManager.getAllProfiles()) {
			if(timerManager.hasProgramTimer(program, profile.getProfileId())){
				return true;
			}
		}
		return false;
	}

	@Override
	public void deleteTimerFailedNoConnection(Program program, Enigma2Timer timer, long profileId) {
		Log_.data(TAG, "deleteTimerFailedNoConnection " + timer, PluginService.this);
		// With no connection the marks are still removed as if the deletion succeeded, and the
		// user is told through the laterRecordDelete message.
		Program[] programs = getProgramsForTime(timer.getStartTime() * 1000L, timer.getEndTime() * 1000L, timer.getServiceId());

		if(programs != null){
			for (Program p : programs) {
				markManager.unmarkProgram(p, profileId);
			}
		}
		showToast(R.string.laterRecordDelete);
	}

	@Override
	public void addTimerFailedNoConnection(Program program, Enigma2Timer timer, long profileId) {
		// Same lookup as addTimerSuccessful; the program is marked at once and the laterRecordAdd
		// message is shown.
		if(program == null){
			Program[] programs = getProgramsForTime(timer.getStartTime() * 1000L, timer.getEndTime() * 1000L, timer.getServiceId());
			if(programs != null && programs.length > 0){
				program = programs[0];
			}
		}

		if(program != null){
			markManager.markProgram(program, profileId);
		}
		showToast(R.string.laterRecordAdd);
	}

	@Override
	public void timerChangedFailedUnknownCause(Program program, Enigma2Timer timer, long profileId) {
		showToast(getString(R.string.actionFailed) + " " + getString(R.string.unknownError));
	}

	@Override
	public void timerListChangeFailedNoConnection(long profileId) {
		showToast(R.string.noConnection);
	}

	@Override
	public void timerListChangeFailedUnknownCause(long profileId) {
		showToast(R.string.unknownError);
	}

	@Override
	public void tasksCompleted() {
		Log_.data(TAG, "tasks completed", PluginService.this);
		// After the queued tasks the marks are brought in line with the current timers, then
		// remaining tasks, if any, are reported.
		markAllTimers();
		showFailedList();
	}

	@Override
	public void timerListChanged(List<Enigma2Timer> timerList, long profileId) {

	}

	@Override
	public void serviceListChangeStarted(long profileId) {

	}

	/**
	 * Re-marks every program covered by a timer on any profile and unmarks the ones marked before
	 * that no timer covers any more; with marked ids 5 and 9 and timers covering 9 and 12, program
	 * 12 gets marked and 5 unmarked.
	 */
	public void markAllTimers(){
		List<Profile> profils = profileManager.getAllProfiles();
		try {
			// Taken before markTimers runs, so programs newly marked in this pass are not in the
			// set that is checked for unmarking.
			Set<Long> markedIds = markManager.getMarkedPrograms();
			Set<String> reload = new HashSet<String>();

			for (Profile profile : profils) {
				markTimers(profile.getProfileId(), reload);
			}
			Log_.data(TAG, "unmark " + markedIds + " new " + reload, PluginService.this);

			for (long id : markedIds) {
				if (!reload.contains(String.valueOf(id))) {
					try {
						Log_.data(TAG, "program not contains " + id, PluginService.this);
						// The host may no longer know an old id; such ids are skipped and stay
						// marked.
						final Program program = mPluginManager.getProgramWithId(id);
						if (program == null) {
							Log_.data(TAG, "Program with id " + id + " is null", PluginService.this);
							continue;
						}
						markManager.unmarkProgramFromAllProfiles(program);
					} catch (Throwable e) {
						e.printStackTrace();
						Log_.dataThrowable(e, PluginService.this);
					}
				}
			}
		} catch (ServiceDeadException e){
			Log_.dataThrowable(e, this);
            e.printStackTrace();
		}
	}

	/**
	 * Adds the string form of each program id it marks to reload, which markAllTimers uses to
	 * decide what to keep.
	 */
	private void markTimers(long profileId, Set<String> reload){
		List<Enigma2Timer> list = timerManager.getTimers(profileId);

		if(list == null){
			return;
		}

		Log_.data(TAG, "markTimers " + profileId + ": " + list.toString(), PluginService.this);

		for (Enigma2Timer timer : list) {
			// Timer times are in seconds; multiplying by 1000L as a long gives the milliseconds
			// the host expects without int overflow.
			long startTimeMs = timer.getStartTime() * 1000L,
					endTimeMs = timer.getEndTime() * 1000L;
			long service = timer.getServiceId();
			Program[] programs = getProgramsForTime(startTimeMs, endTimeMs, service);
			if (programs != null && programs.length >= 1) {
				for (Program program : programs) {
					try {
						// Programs whose start is not before their end are neither marked nor
						// added to reload.
						if(program.getStartTimeInUTC() < program.getEndTimeInUTC()) {
							markManager.markProgram(program, profileId);
							reload.add(String.valueOf(program.getId()));
						}
					} catch (Throwable e) {
						e.printStackTrace();
						Log_.dataThrowable(e, PluginService.this);
					}
				}
			}
		}
	}

	/**
	 * Builds one RefreshTask per profile, hands them to MultipleTaskHelper and starts the first
	 * with doNextTask; when the helper reports completion, failed or not, the guard is cleared and
	 * the marks are rebuilt.
	 */
	public void refreshAllTables(){
		if(isSyncing){
			Log.i(TAG, "refresh is already working. Do not start it again.");
			return;
		}
		isSyncing = true;

		List<Profile> profiles = profileManager.getAllProfiles();
		List<Task> taskList = new ArrayList<Task>();
		for (Profile profile : profiles) {
			taskList.add(new RefreshTask(serviceManager, timerManager, profile.getProfileId()));
		}
		MultipleTaskHelper helper = new MultipleTaskHelper(taskList);
		helper.setTaskCompletedListener(new TaskCompletedListener() {

			@Override
			public void completed(boolean failed) {
				Log_.data(TAG, "refresh completed", PluginService.this);
				isSyncing = false;

				markAllTimers();
			}
		});
		helper.doNextTask();
	}

	public void showFailedList() {
		// Opens the failed-timer dialog only while the timer manager still holds tasks.
		if (timerManager.getTasksCount() > 0) {
			Intent intent = DialogBuilder.buildIntentForTimerFailedDialog(PluginService.this);
			startActivity(intent);
		}
    }

    /**
     * Formats local time as day.month.year hour:minute without zero padding, so minute 5 prints as
     * 5, not 05; the input is in seconds.
     */
    public static String getHumanReadableTimeFromSeconds(long seconds){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(seconds * 1000);
		return cal.get(Calendar.DAY_OF_MONTH) + "." + (cal.get(Calendar.MONTH)+1) + "." + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
    }

    public Channel getChannelForId(int channelId) {
		try {
			// Linear search through the subscribed channels; null when the id is not found, the
			// manager is null, or the remote call fails.
			List<Channel> channelLit = mPluginManager.getSubscribedChannels();
			for (Channel channel : channelLit) {
				if(channel.getChannelId() == channelId){
					return channel;
				}
			}
		} catch (Throwable e) {
			Log_.dataThrowable(e, PluginService.this);
			e.printStackTrace();
		}
		return null;
    }

	private void startRefreshTimer(){
		// Schedules a single run after REFRESH_TIME, not a repeating one; nothing is scheduled
		// while instance is null or after onDestroy has cleared the timer.
		if(refreshTimer != null && instance != null) {
			refreshTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					refreshAllTables();
				}
			}, REFRESH_TIME);
		}
	}

	private void stopRefreshTimer(){
		if(refreshTimer != null){
			// After cancel the Timer rejects further schedule calls, so startRefreshTimer cannot
			// be used again with it.
			refreshTimer.cancel();
		}
	}

	private void showSyncNotification(boolean show) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PluginService.this);
		boolean noti = sharedPref.getBoolean("showSyncNoti", true);
		// With show true but the user's showSyncNoti setting off, nothing happens and an existing
		// notification stays; with show false it is always cancelled.
		if (show && noti) {
			Notification.Builder mBuilder = new Notification.Builder(this)
					.setOngoing(true)
					.setContentTitle(getString(R.string.app_name))
					.setSmallIcon(R.drawable.noti_icon)
					.setContentText(getString(R.string.syncM));
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Zero maximum with indeterminate true shows a running bar instead of a
				// percentage; setProgress exists only from API 14.
				mBuilder.setProgress(0, 0, true);
			}
			// Notification.Builder.build() was added in API 16, so older releases use
			// getNotification().
			Notification notification = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? mBuilder.getNotification() : mBuilder.build();
			mNotificationManager.notify(notiCode, notification);
		} else if(!show){
			mNotificationManager.cancel(notiCode);
		}
	}

	public static void setPreferenceNow(Context context, String constant, long profileId){
		setPreferenceTime(context, constant, System.currentTimeMillis(), profileId);
	}

	/**
	 * Writes to the private "prefs" file under the key from getPreferenceTimeKey; commit writes
	 * synchronously on the calling thread.
	 */
	public static void setPreferenceTime(Context context, String constant, long time, long profileId){
		SharedPreferences sharedPref = context.getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(getPreferenceTimeKey(constant, profileId), time);
		editor.commit();
	}

	public static String getPreferenceTimeKey(String constant, long profileId){
		// A negative profile id gives the plain constant as key; otherwise profile 3 with
		// "lastRefresh" gives "P3-lastRefresh".
		if(profileId < 0){
			return constant;
		}
		return "P" + profileId + "-" + constant;
	}

	@Override
	public void serviceListChanged(long profileId) {
		try {
			List<Channel> channelList = mPluginManager.getSubscribedChannels();
			// The channel list from the host is matched against the profile's new service list.
			serviceManager.autoCollateChannelsToServices(channelList, profileId);
		} catch (Throwable e) {
			e.printStackTrace();
			Log_.dataThrowable(e, PluginService.this);
		}
	}

	@Override
	public void serviceListChangeFailedNoConnection(long profileId) {
		showToast(R.string.noConnection);
	}

	@Override
	public void serviceListChangeFailedUnknownCause(long profileId) {
		showToast(R.string.unknownError);
	}

	/**
	 * Parses an id string: null, empty or "none" in any case gives 0, and anything after the first
	 * dot is dropped, so "123.45" gives 123; other non-numeric text makes Long.valueOf throw
	 * NumberFormatException.
	 */
	protected long getLong(String idStr) {
		if(idStr == null || idStr.isEmpty()){
			return 0;
		}
		if (idStr.contains(".")) {
			idStr = idStr.substring(0, idStr.indexOf("."));
		}
		if (idStr.toLowerCase().equals("none")) {
			return 0;
		}
		return Long.valueOf(idStr);
	}

	protected static String getLogInfo(long seconds){
		return getLogInfoMs(seconds * 1000);
	}

	/**
	 * Like getHumanReadableTimeFromSeconds but adds seconds, milliseconds and the raw millisecond
	 * value in parentheses.
	 */
	protected static String getLogInfoMs(long timeInMilliseconds){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMilliseconds);
		return cal.get(Calendar.DAY_OF_MONTH) + "." + (cal.get(Calendar.MONTH)+1) + "." + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + "." + cal.get(Calendar.MILLISECOND) + " (" + timeInMilliseconds + ")";
	}

	public void doCompleteRefresh(final long profileId, final TaskCompletedListener listener){
		// The profile stays in the set until the helper reports completion, so
		// makesCompleteRefresh reads true for the whole run; the caller's listener is called
		// before the id is removed.
		completeRefreshList.add(profileId);
		List<Task> taskList = new FirstRefreshTaskBuilder(profileManager, timerManager, serviceManager, profileId).getTasks();
		MultipleTaskHelper helper = new MultipleTaskHelper(taskList);
		helper.setTaskCompletedListener(new TaskCompletedListener() {
			@Override
			public void completed(boolean failed) {
				if(listener != null) {
					listener.completed(failed);
				}
				completeRefreshList.remove(profileId);
			}
		});
		helper.doNextTask();

		// The marks are rebuilt right away when no other refresh runs, without waiting for the
		// complete refresh started above.
		if(!isSyncing){
			markAllTimers();
		}
	}

	public boolean makesCompleteRefresh(long profileId){
		return completeRefreshList.contains(profileId);
	}

	/**
	 * Only profiles whose wake-on-LAN setting is WOL_TIME_PRIVIREN_START are woken at activation.
	 */
	private void wakeUp(){
		List<Profile> profileList = profileManager.getAllProfiles();
		for (Profile profile : profileList) {
			if(profile.getWolTime() == Profile.WOL_TIME_PRIVIREN_START){
				// The wake request goes through profileManager with the profile's id.
				profileManager.wakeUpDevice(profile.getProfileId());
			}
		}
	}

}
