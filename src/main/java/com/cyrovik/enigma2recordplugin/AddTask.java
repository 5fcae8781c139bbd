/*
 * Carries one pending record request for an Enigma2 timer from the local task table to the
 * receiver box and back into the local timer table. doTask first drops the task if its end time
 * has passed. Otherwise it looks up the service reference and profile id for the timer's service
 * and starts a TimerAddTask with the timer's fields. The response callback either turns the task
 * into a stored timer or keeps it with a failure reason, and on each of these paths a non-null
 * TaskCompletedListener is told completed(false).
 */
package com.cyrovik.enigma2recordplugin;

import android.content.Context;
import android.util.Log;

import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponse;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponseListener;
import com.cyrovik.enigma2recordplugin.db.ChannelAssignmentTable;
import com.cyrovik.enigma2recordplugin.db.ServiceTable;
import com.cyrovik.enigma2recordplugin.db.TaskTable;
import com.cyrovik.enigma2recordplugin.db.TimerTable;
import com.cyrovik.enigma2recordplugin.enigma2.task.TimerAddTask;

public class AddTask implements Task {

	private static final String TAG = "AddTask";
	private Enigma2Timer addTask;
	private TaskTable taskTable;
	private ChannelAssignmentTable channelAssignmentTable;
	private TimerTable timerTable;
	private Context context;
	private ServiceTable serviceTable;
	
	public AddTask(Enigma2Timer addTask, TaskTable taskTable, ChannelAssignmentTable channelAssignmentTable, TimerTable timerTable, ServiceTable serviceTable, Context context){
		this.addTask = addTask;
		this.taskTable = taskTable;
		this.channelAssignmentTable = channelAssignmentTable;
		this.timerTable = timerTable;
		this.serviceTable = serviceTable;
		this.context = context;
	}
	
	@Override
	public void doTask(final TaskCompletedListener listener) {
		Log.d(TAG, "addTask "+addTask.toString());
		// These are final so the response listener below can use them to find the same task row
		// later.
		final long serviceId = addTask.getServiceId();
		final long start = addTask.getStartTime();
		final long end = addTask.getEndTime();
		// End times are in seconds, so they are scaled by 1000 to compare with the millisecond
		// clock; an end of 1,700,000,000 s becomes 1,700,000,000,000 ms, and anything below the
		// current time counts as past.
		if(addTask.getEndTime()*1000L < System.currentTimeMillis()){
			//remove task because endtime is in the past
			taskTable.deleteTaskToRecord(start, end, serviceId);
			if(listener != null)
				listener.completed(false);
			return;
		}
		String ref = channelAssignmentTable.getServiceReferenceFromServiceId(serviceId);
		long idx = serviceTable.getProfileIdFromServiceId(serviceId);
		new TimerAddTask(context, new SimpleResponseListener() {
			
			@Override
			public void response(SimpleResponse response) {
				if(response.wasSuccessful()) {
					//sync timer
					//delete task
					taskTable.deleteTaskToRecord(start, end, serviceId);
					//save in db
					Enigma2Timer timer = new Enigma2Timer(start, end, addTask.getTitle(), addTask.getDescription(), addTask.getAfterevent(), addTask.getLocation(), serviceId);
					timerTable.addTimer(timer);
				}
				else {
					//Keep task, set reason
					String reason;
					// A failure reported by the box keeps the box's own message; only connection
					// failures and other failures fall back to localized strings.
					if(response.wasFailureOnBox())
						reason = response.getResponse();
					else if(response.wasFailureNoConnection())
						reason = context.getString(R.string.noConnection);
					else
						reason = context.getString(R.string.unknownError);
					taskTable.setReasonForTask(serviceId, start, end, reason);
				}
				if(listener != null)
					listener.completed(false);
			}
		},ref, addTask.getStartTime(), addTask.getEndTime(), addTask.getTitle(), addTask.getDescription(), addTask.getLocation(), addTask.getAfterevent(),idx).exceute();
		PluginService.setPreferenceNow(context, "lastTaskExecute", -1L);
	}

}
