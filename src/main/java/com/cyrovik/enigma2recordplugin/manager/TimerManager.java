/*
 * Keeps recording timers on a receiver box in step with a local timer table and a queue of pending
 * record and delete tasks, per profile. Add and delete requests are sent through box tasks whose
 * response listeners update TimerTable, queue the change in TaskTable when there is no connection
 * (then call wakeUp), and pass each outcome to every registered OnTimerChangedListener. getTimers
 * and getTimersForProgram merge stored timers with queued tasks, so pending changes already show
 * as applied. doTasks later replays the queue through MultipleTaskHelper, guarded by the
 * doingTasks flag, and methods that remove queued tasks call saveNextTaskBegin afterwards.
 */
package com.cyrovik.enigma2recordplugin.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrovik.enigma2recordplugin.AddTask;
import com.cyrovik.enigma2recordplugin.DeleteTask;
import com.cyrovik.enigma2recordplugin.Enigma2Timer;
import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.MultipleTaskHelper;
import com.cyrovik.enigma2recordplugin.PluginService;
import com.cyrovik.enigma2recordplugin.ProgramFilter;
import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.SyncService;
import com.cyrovik.enigma2recordplugin.Task;
import com.cyrovik.enigma2recordplugin.TaskCompletedListener;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponse;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponseListener;
import com.cyrovik.enigma2recordplugin.connect.response.TimerListResponse;
import com.cyrovik.enigma2recordplugin.connect.response.TimerListResponseListener;
import com.cyrovik.enigma2recordplugin.db.ChannelAssignmentTable;
import com.cyrovik.enigma2recordplugin.db.RepetitiveProgramsTable;
import com.cyrovik.enigma2recordplugin.db.ServiceTable;
import com.cyrovik.enigma2recordplugin.db.TaskTable;
import com.cyrovik.enigma2recordplugin.db.TimerTable;
import com.cyrovik.enigma2recordplugin.enigma2.task.TimerAddTask;
import com.cyrovik.enigma2recordplugin.enigma2.task.TimerDeleteTask;
import com.cyrovik.enigma2recordplugin.enigma2.task.TimerListTask;
import com.cyrovik.enigma2recordplugin.profile.Profile;
import com.cyrovik.enigma2recordplugin.profile.ProfileManager;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.priviren.devplugin.Program;

public class TimerManager {

	private static final String TAG = "TimerManager";
	/**
	 * Tolerance in milliseconds applied to the program times when looking up
	 * the timers of a program.
	 */
	private static final int PUFER_TIMER = 300000;
	/**
	 * Copy-on-write list of observers; every dispatch helper below walks it in registration order
	 * and calls the same-named listener method.
	 */
	private List<OnTimerChangedListener> timerChangedListeners;
	private Context context;

	private TaskTable taskTable;
	private RepetitiveProgramsTable repetitiveProgramsTable;
	private ServiceTable serviceTable;
	private TimerTable timerTable;
	private ChannelAssignmentTable channelAssignmentTable;
	private ProfileManager profileManager;

	/**
	 * Set by doTasks and cleared only in its completion callback; wakeUp reads it so the box is
	 * not woken again while a replay is running.
	 */
	private boolean doingTasks = false;

	/**
	 * The listener is optional: null is skipped, and more can be added later with
	 * addOnTimerChangedListener.
	 */
	public TimerManager(Context context, OnTimerChangedListener listener) {
		this.context = context;
		this.timerChangedListeners = new CopyOnWriteArrayList<OnTimerChangedListener>();
		if (listener != null)
			this.timerChangedListeners.add(listener);

		taskTable = new TaskTable(context);
		repetitiveProgramsTable = new RepetitiveProgramsTable(context);
		serviceTable = new ServiceTable(context);
		timerTable = new TimerTable(context);
		channelAssignmentTable = new ChannelAssignmentTable(context);
		profileManager = new ProfileManager(context);
	}

	/**
	 * Deletes the timer for the program.
	 * 
	 * @param program
	 * @param profileId
	 */
	public void deleteTimerForProgram(Program program, long profileId) {
		// Only the first matching timer is deleted. A null list, returned when a delete for this
		// program is already queued, leaves nothing to do.
		List<Enigma2Timer> timerList = getTimersForProgram(program, profileId);
		if (timerList != null && timerList.size() > 0) {
			Enigma2Timer timer = timerList.get(0);
			deleteTimer(program, timer);
		}
	}

	private void deleteTimer(final Program program, final Enigma2Timer timer) {
		// The profile is resolved from the timer's service id before branching because both the
		// box path and the queued-task path report it to listeners.
		final long profileId = serviceTable
				.getProfileIdFromServiceId(timer.getServiceId());
		// A real box timer needs a delete request to the box; a queued record task can simply be
		// dropped locally in the else branch.
		if (!timer.isTask()) {
			String serviceReference = channelAssignmentTable
					.getServiceReferenceFromServiceId(timer.getServiceId());
			TimerDeleteTask deleteTask = new TimerDeleteTask(context,
					new SimpleResponseListener() {

						@Override
						public void response(SimpleResponse response) {
							if (response.wasSuccessful()) {
								// Timer deleted -> delete timer in timer
								// table, add
								// delete change to callbacks
								timerTable.deleteTimer(timer);
								deleteTimerSuccessful(program, timer, profileId);

							} else if (response.wasFailureNoConnection()) {
								// No connection -> add timer change to
								// taskTable
								deleteTimerFailedNoConnection(program, timer,
										profileId);
								// Listeners are told about the missing connection first, then the
								// delete is queued with its full timer data and the noConnection
								// reason so doTasks can replay it later.
								taskTable.addTaskToDelete(timer.getStartTime(),
										timer.getEndTime(), timer.getTitle(),
										timer.getDescription(),
										context.getString(R.string.noConnection),
										timer.getServiceId());

								// May wake the box and schedule a sync so the queued delete is
								// retried soon.
								wakeUp(profileId);

							} else if (response.wasFailureOnBox()) {
								// Failure on web -> success is false
								timerChangedFailed(program, timer,
										response.getResponse(), profileId);
							} else {
								// Unknown cause
								timerChangedFailedUnknownCause(program, timer,
										profileId);
							}
						}
					}, serviceReference, timer.getStartTime(),
					timer.getEndTime(), profileId);

			// The outcome reaches the response listener above, which picks one of the four
			// branches.
			deleteTask.exceute();
		} else {
			// A record task that never reached the box is cancelled by removing it from the task
			// queue; no box call is needed.
			TaskTable taskTable = new TaskTable(context);
			taskTable.deleteTaskToRecord(timer.getStartTime(),
					timer.getEndTime(), timer.getServiceId());

			// The queue changed, so the stored begin of the next task is recomputed.
			taskTable.saveNextTaskBegin();

			deleteTimerSuccessful(program, timer, profileId);
		}
	}

	/**
	 * Fetches the complete timer list of one profile from the box and replaces the stored timers
	 * of that profile with it.
	 */
	public void refreshTimerTable(final long profileId) {
		TimerListTask timerListTask = new TimerListTask(context,
				new TimerListResponseListener() {

					@Override
					public void response(TimerListResponse response) {
						if (response.wasSuccessful()) {
							List<Enigma2Timer> timers = response.getTimers();

							TimerTable timerTable = new TimerTable(context);
							timerTable.setTimers(timers, profileId);
							// Records the sync time under "lastTimerSync" for this profile, only
							// after the table was replaced successfully.
							PluginService.setPreferenceNow(context,
									"lastTimerSync",
									profileId);

							timerListChanged(timers, profileId);

						} else if (response.wasFailureNoConnection()) {
							// Failures reported by the box and unknown causes both end in the
							// unknown-cause notification below.
							timerListChangeFailedNoConnection(profileId);
						} else {
							timerListChangeFailedUnknownCause(profileId);
						}
					}
				}, profileId);
		timerListTask.exceute();
	}

	/**
	 * False both when no timer matches and when a queued delete makes getTimersForProgram return
	 * null.
	 */
	public boolean hasProgramTimer(Program program, long profileId) {
		List<Enigma2Timer> timers = getTimersForProgram(program, profileId);
		return timers != null && !timers.isEmpty();
	}

	/**
	 * Adding timer with default location and default afterEvent.
	 * 
	 * @param program
	 * @param profileId
	 */
	public void addTimerForProgram(final Program program, long profileId) {
		// Uses the profile's default location and default after-event for the new timer.
		Profile profile = profileManager.getProfile(profileId);
		addTimerForProgram(program, profile, profile.getDefaultLoationId(),
				profile.getDefaultAfterEvent());
	}

	public void addTimerForProgram(final Program program, long profileId,
			long locationId, int afterEvent) {
		Profile profile = profileManager.getProfile(profileId);
		addTimerForProgram(program, profile, locationId, afterEvent);
	}

	private void addTimerForProgram(final Program program, Profile profile,
			long locationId, int afterEvent) {
		final long profileId = profile.getProfileId();

		// Program times arrive in milliseconds; the timer and task tables work in seconds, hence
		// the division.
		long begin = program.getStartTimeInUTC() / 1000;
		long end = program.getEndTimeInUTC() / 1000;

		int channelId = program.getChannel().getChannelId();

		final long serviceId = channelAssignmentTable.getServiceIdFromChannelId(
				channelId, profileId);

		// Looks up a queued task for this service and the unpadded program times; when one exists
		// the add is answered locally instead of contacting the box.
		final Enigma2Timer task = taskTable.getTimerTask(serviceId, begin, end);

		if (task != null) {
			// Update taskTable and add -> success
			taskTable.deleteTaskToDelete(task.getStartTime(), task.getEndTime(),
					serviceId);
			taskTable.saveNextTaskBegin();
			addTimerSuccessful(program, task, profileId);
		} else {
			final String title = getTitle(program);
			final String description = getDescription(program, profile);

			// Padding widens the recording window. Example: begin 1000000, pre time 300, end
			// 1003600, post time 600 give timerBegin 999700 and timerEnd 1004200.
			final long timerBegin = begin - profile.getPreProgramTime();
			final long timerEnd = end + profile.getPostProgramTime();

			final String serviceReference = channelAssignmentTable
					.getServiceReferenceFromServiceId(serviceId);
			final String location = profileManager
					.getLocationById(locationId);

			TimerAddTask timerAddTask = new TimerAddTask(context,
					new SimpleResponseListener() {

						@Override
						public void response(SimpleResponse response) {
							if (response.wasSuccessful()) {
								// Add timer to timerTable, add
								// callback add -> success
								timerTable.addTimer(new Enigma2Timer(timerBegin,
										timerEnd, title, description, afterEvent,
										location, serviceId));

								addTimerSuccessful(program, null, profileId);

							} else if (response.wasFailureNoConnection()) {
								// Add task to taskTable
								addTimerFailedNoConnection(program, null, profileId);
								// The add is queued as a record task with the requested location
								// and after-event, so the replay can create the same timer.
								taskTable.addTaskToRecord(timerBegin, timerEnd,
										title, description,
										context.getString(R.string.noConnection),
										serviceId, locationId, afterEvent);

								wakeUp(profileId);

							} else if (response.wasFailureOnBox()) {
								// Failure on web -> success is false
								timerChangedFailed(program, null,
										response.getResponse(), profileId);
							} else {
								// Unknown cause
								timerChangedFailedUnknownCause(program, null,
										profileId);
							}
						}
					}, serviceReference, timerBegin, timerEnd, title,
					description, location, afterEvent, profileId);
			timerAddTask.exceute();
		}

	}

	/**
	 * Adds the program as a task to record. Profile is taken to determine the
	 * times.
	 */
	public void addTaskToRecord(Program program, String reason, long profileId) {
		// Applies the same padding as addTimerForProgram, using the profile's default location and
		// after-event; it only writes the queue, without notifying listeners or recomputing the
		// next task begin.
		Profile profile = profileManager.getProfile(profileId);
		long timerBegin = program.getStartTimeInUTC() / 1000;
		timerBegin -= profile.getPreProgramTime();

		long timerEnd = program.getEndTimeInUTC() / 1000;
		timerEnd += profile.getPostProgramTime();

		String title = getTitle(program);

		String description = getDescription(program, profile);

		final long serviceId = channelAssignmentTable.getServiceIdFromChannelId(
				program.getChannel().getChannelId(), profileId);

		int afterEvent = profile.getDefaultAfterEvent();
		long locationId = profile.getDefaultLoationId();

		taskTable.addTaskToRecord(timerBegin, timerEnd, title, description,
				reason, serviceId, locationId, afterEvent);
	}

	/**
	 * Adds the program as a task to delete. Profile is taken to determine the
	 * times.
	 */
	public void addTaskToDelete(Program program, String reason, long profileId) {
		// Same padding as addTaskToRecord, so the queued delete carries the times a timer created
		// for this program would have.
		Profile profile = profileManager.getProfile(profileId);
		long timerBegin = program.getStartTimeInUTC() / 1000;
		timerBegin -= profile.getPreProgramTime();

		long timerEnd = program.getEndTimeInUTC() / 1000;
		timerEnd += profile.getPostProgramTime();

		String title = getTitle(program);

		String description = getDescription(program, profile);

		final long serviceId = channelAssignmentTable.getServiceIdFromChannelId(
				program.getChannel().getChannelId(), profileId);

		taskTable.addTaskToDelete(timerBegin, timerEnd, title, description,
				reason, serviceId);
	}

	/**
	 * Returns the timers as they will look once the queue is replayed: stored timers hidden by a
	 * queued delete are dropped, and queued record tasks are appended.
	 */
	public List<Enigma2Timer> getTimers(long profileId) {
		List<Enigma2Timer> addedTimer = timerTable.getAllTimers(profileId);

		List<Enigma2Timer> deleteTasks = taskTable.getTasksToDelete(profileId);
		List<Enigma2Timer> addTasks = taskTable.getTasksToRecord(profileId);

		List<Enigma2Timer> toRemove = new ArrayList<Enigma2Timer>();

		for (Enigma2Timer timer : addedTimer) {

			Log.d(TAG, "name " + timer.getTitle() + " sId "
					+ timer.getServiceId() + " startTime "
					+ timer.getStartTime() + " endTime " + timer.getEndTime());

			for (Enigma2Timer deleteTask : deleteTasks) {
				Log.d(TAG, "---> name " + deleteTask.getTitle() + " sId "
						+ deleteTask.getServiceId() + " startTime "
						+ deleteTask.getStartTime() + " endTime "
						+ deleteTask.getEndTime());

				// A stored timer is hidden only when service id, start and end all match exactly.
				// Example: timer (7, 999700, 1004200) and delete task (7, 999700, 1004200) match;
				// a delete task ending at 1004100 does not.
				if (deleteTask.getServiceId() == timer.getServiceId()
						&& deleteTask.getStartTime() == timer.getStartTime()
						&& timer.getEndTime() == deleteTask.getEndTime()) {

					toRemove.add(timer);

					Log.d(TAG, "DELETE ");

				}

			}
		}

		addedTimer.removeAll(toRemove);

		addedTimer.addAll(addTasks);
		return addedTimer;
	}

	/**
	 * Delete tasks come first in the result, followed by record tasks.
	 */
	public List<Enigma2Timer> getAllTasks(long profileId) {
		List<Enigma2Timer> tasks = taskTable.getTasksToDelete(profileId);
		tasks.addAll(taskTable.getTasksToRecord(profileId));
		return tasks;
	}

	public boolean isDoingTasks() {
		return doingTasks;
	}

	public void doTasks() {
        // A second call while a replay is running returns at once, so no task is sent twice.
        if (doingTasks == true) {
            Log.i(TAG, "doTasks is already working. Do not start it again!");
            return;
        }
		doingTasks = true;
		
		// Tasks are collected for every profile, not just one.
		List<Profile> profiles = profileManager.getAllProfiles();
		
		List<Enigma2Timer> tasksToDelete = new ArrayList<Enigma2Timer>();
		List<Enigma2Timer> tasksToRecord = new ArrayList<Enigma2Timer>();
		for (Profile profile : profiles) {
			long profileId = profile.getProfileId();
			tasksToDelete.addAll(taskTable.getTasksToDelete(profileId));
			tasksToRecord.addAll(taskTable.getTasksToRecord(profileId));
		}

        List<Task> tasks = new ArrayList<Task>();

		// Record tasks are queued before delete tasks, so MultipleTaskHelper runs all adds first.
		for (Enigma2Timer timer : tasksToRecord) {
            tasks.add(new AddTask(timer, taskTable, channelAssignmentTable, timerTable, serviceTable, context));
		}

		for (Enigma2Timer timer : tasksToDelete) {
			tasks.add(new DeleteTask(timer, taskTable, channelAssignmentTable, timerTable, serviceTable, context));
		}

        MultipleTaskHelper multipleTaskHelper = new MultipleTaskHelper(tasks);

        multipleTaskHelper.setTaskCompletedListener(new TaskCompletedListener() {

            @Override
            public void completed(boolean failed) {

                Log_.data(TAG, "tasks completed", context);
                // The flag is reset whether or not a task failed; the failed argument is not used
                // here.
                doingTasks = false;

                // Saving nextAlarm again
                taskTable.saveNextTaskBegin();

                tasksCompleted();

            }
        });

        // Do tasks
        multipleTaskHelper.doNextTask();

	}

	/**
	 * Cancels one queued task locally and reports the reverse effect. Dropping a queued record
	 * means the timer will not appear, so listeners get a delete success; dropping a queued delete
	 * keeps the timer, so they get an add success.
	 */
	public void deleteTask(Enigma2Timer timer) {

		if (!timer.isTask()) {
			// Only queued tasks are accepted; a box timer has to go through deleteTimerForProgram
			// instead.
			throw new IllegalArgumentException("Task have to be a task!!");
		}

		long timerBegin = timer.getStartTime();

		long timerEnd = timer.getEndTime();

		final long serviceId = timer.getServiceId();
		long profileId = serviceTable.getProfileIdFromServiceId(serviceId);

		if (timer.shouldTaskAdd()) {
			// delete
			taskTable.deleteTaskToRecord(timerBegin, timerEnd, serviceId);

			// delete -> success
			deleteTimerSuccessful(null, timer, profileId);

		} else {
			// add
			taskTable.deleteTaskToDelete(timerBegin, timerEnd, serviceId);

			// add -> success
			addTimerSuccessful(null, timer, profileId);
		}

		taskTable.saveNextTaskBegin();
	}

	public int getTasksCount() {
		return taskTable.getTasksCount();
	}

	public int getTasksCount(long profileId) {
		return taskTable.getTasksCount(profileId);
	}

	/**
	 * Listeners are told about every queued task first, with the same reversed events as
	 * deleteTask, because after deleteContent the task lists can no longer be read.
	 */
	public void cancelAllTasks() {

		// Inform listeners
		for (Long profileId : profileManager.getAllProfileIds()) {
			List<Enigma2Timer> tasksToRecords = taskTable
					.getTasksToRecord(profileId);
			List<Enigma2Timer> tasksToDelete = taskTable
					.getTasksToDelete(profileId);

			for (Enigma2Timer task : tasksToRecords) {
				deleteTimerSuccessful(null, task, profileId);
			}

			for (Enigma2Timer task : tasksToDelete) {
				addTimerSuccessful(null, task, profileId);
			}
		}

		// Delete everything in the Table
		taskTable.deleteContent();

		taskTable.saveNextTaskBegin();
	}

	public List<Enigma2Timer> getTimersForProgram(Program program,
			long profileId) {
		// Looks up both stored timers and queued tasks for the program's service within a window
		// narrowed at both ends.
		long serviceId = channelAssignmentTable.getServiceIdFromChannelId(
				program.getChannel().getChannelId(), profileId);

		// PUFER_TIMER is added to the start and taken from the end, both in milliseconds, before
		// converting to seconds. Example: start 1000000000 ms and end 1003600000 ms give startTime
		// 1000300 and endTime 1003300.
		long startTime = (program.getStartTimeInUTC() + PUFER_TIMER) / 1000;

		long endTime = (program.getEndTimeInUTC() - PUFER_TIMER) / 1000;

		List<Enigma2Timer> timerList = timerTable.getTimerForTime(serviceId,
				startTime, endTime);

		List<Enigma2Timer> taskList = taskTable.getTimerTaskInRange(serviceId,
				startTime, endTime);

		// ask if in deleteTaskList->yes -> return null to allow add task again!
		for (Enigma2Timer timer : taskList) {
			// Any queued delete in the window makes the program count as having no timer, so
			// callers offer to add it again.
			if (timer.shouldTaskDelete()) {
				return null;
			}
		}

		// Queued tasks are appended only when the timer list is not null; otherwise the timer list
		// is returned as it is.
		if (timerList != null && taskList != null) {
			timerList.addAll(taskList);
		}

		return timerList;
	}

	private String escape(final String string) {
		return string.replace("\"", "\"\"");
	}

	/**
	 * Joins the title and episode title with " - " when an episode title exists. Example: "News"
	 * and "Part 2" give "News - Part 2"; a result longer than 500 characters becomes an empty
	 * string.
	 */
	public static String getTitle(Program program) {
		String title;
		if (program.getEpisodeTitle() != null) {
			title = program.getTitle() + " - " + program.getEpisodeTitle();
		} else {
			title = program.getTitle();
		}

		// Titles longer than 500 characters are dropped
		if (title.length() > 500) {
			title = "";
		}

		return title;
	}

	/**
	 * Picks the long or the short description by the profile setting; any other setting value, or
	 * a missing description, yields an empty string.
	 */
	public static String getDescription(Program program, Profile profile) {
		String description = null;
		int adddescription = profile.getDescription();
		if (adddescription == Profile.DESCRIPTION_LONG) {
			description = program.getDescription();
		} else if (adddescription == Profile.DESCRIPTION_SHORT) {
			description = program.getShortDescription();
		}
        else if (adddescription == Profile.DESCRIPTION_ONLY_SHORT_IF_NOT_SUB_OF_LONG) {
            // In this mode the result stays empty when a long description exists and the short one
            // is absent or a prefix of it. Example: long "News. Weather", short "News." gives "";
            // long null, short "Sport" gives "Sport".
            if (program.getDescription() != null
                    && (program.getShortDescription() == null || program
                            .getDescription().startsWith(
                                    program.getShortDescription()))) {
                // Description already starts with the short description
            } else {
                description = program.getShortDescription();
            }
        }

		if (description == null) {
			description = "";
		}
		return description;
	}

	public void addOnTimerChangedListener(OnTimerChangedListener listener) {
		this.timerChangedListeners.add(listener);
	}

	public void removeOnTimerChangedListener(OnTimerChangedListener listener) {
		this.timerChangedListeners.remove(listener);
	}

	/**
	 * Dispatch helpers: program is null when the change comes from queued-task handling, and task
	 * is null for a fresh add or a failure on a program.
	 */
	private void addTimerSuccessful(final Program program,
			final Enigma2Timer task, long profileId) {
		for (OnTimerChangedListener listener : timerChangedListeners) {
			listener.addTimerSuccessful(program, task, profileId);
		}
	}

	private void timerChangedFailed(final Program program,
			final Enigma2Timer task, final String message, long profileId) {
		for (OnTimerChangedListener listener : timerChangedListeners) {
			listener.timerChangedFailed(program, task, message, profileId);
		}
	}

	private void deleteTimerSuccessful(final Program program,
			final Enigma2Timer task, long profileId) {
		for (OnTimerChangedListener listener : timerChangedListeners) {
			listener.deleteTimerSuccessful(program, task, profileId);
		}
	}

	private void deleteTimerFailedNoConnection(final Program program,
			final Enigma2Timer task, long profileId) {
		for (OnTimerChangedListener listener : timerChangedListeners) {
			listener.deleteTimerFailedNoConnection(program, task, profileId);
		}
	}

	private void addTimerFailedNoConnection(final Program program,
			final Enigma2Timer task, long profileId) {
		for (OnTimerChangedListener listener : timerChangedListeners) {
			listener.addTimerFailedNoConnection(program, task, profileId);
		}
	}

	private void timerChangedFailedUnknownCause(final Program program,
			final Enigma2Timer task, long profileId) {
		for (OnTimerChangedListener listener : timerChangedListeners) {
			listener.timerChangedFailedUnknownCause(program, task, profileId);
		}
	}

	private void timerListChanged(final List<Enigma2Timer> timerList,
			final long profileId) {
		// The listener list is copy-on-write, so a listener may add or remove listeners while it
		// is called; each listener registered when the dispatch began is called once.
		try {
			for (OnTimerChangedListener listener : timerChangedListeners) {
				listener.timerListChanged(timerList, profileId);
			}
		} catch (ConcurrentModificationException e) {
			Log_.dataThrowable(e, context);
			e.printStackTrace();
			// After logging, the whole dispatch is run again from the first listener.
			timerListChanged(timerList, profileId);
		}
	}

	private void timerListChangeFailedNoConnection(final long profileId) {
		try {
			for (OnTimerChangedListener listener : timerChangedListeners) {
				listener.timerListChangeFailedNoConnection(profileId);
			}
		} catch (ConcurrentModificationException e) {
			Log_.dataThrowable(e, context);
			e.printStackTrace();
			timerListChangeFailedNoConnection(profileId);
		}
	}

	private void timerListChangeFailedUnknownCause(final long profileId) {
		for (OnTimerChangedListener listener : timerChangedListeners) {
			listener.timerListChangeFailedUnknownCause(profileId);
		}
	}

	private void tasksCompleted() {
		try {
			for (OnTimerChangedListener listener : timerChangedListeners) {
				listener.tasksCompleted();
			}
		} catch (ConcurrentModificationException e) {
			Log_.dataThrowable(e, context);
			e.printStackTrace();
			tasksCompleted();
		}
	}

	/**
	 * Program filter methods pass straight through to RepetitiveProgramsTable.
	 */
	public List<ProgramFilter> getProgramFilters() {
		return repetitiveProgramsTable.getProgramFilters();
	}

	public List<ProgramFilter> getProgramFilters(long profileId) {
		return repetitiveProgramsTable.getProgramFilters(profileId);
	}

	public ProgramFilter getProgramFilter(long filterId) {
		return repetitiveProgramsTable.getProgramFilter(filterId);
	}

	public long addProgramFilter(ProgramFilter filter) {
		return repetitiveProgramsTable.addProgramFilter(filter);
	}

	public void deleteFilter(long filterId) {
		repetitiveProgramsTable.deleteFilter(filterId);
	}

	/**
	 * Wakes the box at most once until the stored time passes: with the default 0 the first call
	 * always proceeds, and it is skipped while doTasks is running.
	 */
	private void wakeUp(long profileId) {
		SharedPreferences shp = context.getSharedPreferences(
				"prefs", Context.MODE_PRIVATE);
		long nextWakeUp = shp.getLong("nextWakeUpTasks", 0);

		if (nextWakeUp < System.currentTimeMillis() && !isDoingTasks()) {
			// Wake up box
			profileManager.wakeUpDevice(profileId);
			Profile profile = profileManager.getProfile(profileId);
			// Only with WOL_TIME_ACTION is a sync scheduled for after the box has booted. Example:
			// a bootTime of 90 sets the alarm 90 000 ms from now.
			if (profile.getWolTime() == Profile.WOL_TIME_ACTION) {
				// Schedule the sync after the boot time and save NextWakeUp in
				// preferences
				PendingIntent pi = PendingIntent.getService(context,
						6803,
						new Intent(context, SyncService.class),
						0);
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				long time = System.currentTimeMillis() + 1000
						* profile.getBootTime();
				// RTC_WAKEUP fires at wall-clock time and wakes the device, so SyncService starts
				// even when the phone is asleep.
				am.set(AlarmManager.RTC_WAKEUP, time, pi);
				SharedPreferences.Editor edit = shp.edit();
				// The stored time is the alarm time, so further wakeUp calls before the alarm
				// fires neither wake the box nor reschedule the sync.
				edit.putLong("nextWakeUpTasks", time);
				// commit writes at once, so an immediately following wakeUp call already sees the
				// new time.
				edit.commit();
			}
		}
	}

}
