/*
 * Carries one pending delete request for an Enigma2 timer from the local task table to the
 * receiver box and mirrors the result locally. doTask discards the task when its end time has
 * passed. Otherwise it resolves the service reference and profile id for the timer's service and
 * starts a TimerDeleteTask for its start and end times. On success the task row is removed and the
 * matching timer is deleted from the timer table. On failure the task row stays and records why,
 * and a non-null TaskCompletedListener gets completed(false) either way.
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
import com.cyrovik.enigma2recordplugin.enigma2.task.TimerDeleteTask;

public class DeleteTask implements Task {

	private static final String TAG = "DeleteTask";
	private Enigma2Timer deleteTask;
	private TaskTable taskTable;
	private ChannelAssignmentTable channelAssignmentTable;
	private TimerTable timerTable;
	private Context context;
	private ServiceTable serviceTable;
	
	public DeleteTask(Enigma2Timer deleteTask, TaskTable taskTable, ChannelAssignmentTable channelAssignmentTable, TimerTable timerTable, ServiceTable serviceTable, Context context){
		this.deleteTask = deleteTask;
		this.taskTable = taskTable;
		this.channelAssignmentTable = channelAssignmentTable;
		this.timerTable = timerTable;
		this.context = context;
		this.serviceTable = serviceTable;
	}
	
	@Override
	public void doTask(final TaskCompletedListener listener) {
		Log.d(TAG, "delete task "+deleteTask.toString());
		final long serviceId = deleteTask.getServiceId();
		final long start = deleteTask.getStartTime();
		final long end = deleteTask.getEndTime();
		// End time is in seconds and the clock in milliseconds, hence the factor 1000; a timer
		// that has already ended is not sent to the box, and its task is only removed.
		if(deleteTask.getEndTime()*1000L < System.currentTimeMillis()){
			//remove task because endtime is in the past
			taskTable.deleteTaskToDelete(start, end, serviceId);
			if(listener != null)
				listener.completed(false);
			return;
		}
		String ref = channelAssignmentTable.getServiceReferenceFromServiceId(serviceId);
		long idx = serviceTable.getProfileIdFromServiceId(serviceId);
		new TimerDeleteTask(context, new SimpleResponseListener() {
			
			@Override
			public void response(SimpleResponse response) {
				if(response.wasSuccessful()) {
					//sync timer
					//delete task
					taskTable.deleteTaskToDelete(start, end, serviceId);
					//delete from db
					Enigma2Timer timer = new Enigma2Timer(start, end, deleteTask.getTitle(), deleteTask.getDescription(), deleteTask.getAfterevent(), deleteTask.getLocation(), serviceId);
					timerTable.deleteTimer(timer);
				}
				else {
					//Keep task, set reason
					String reason;
					if(response.wasFailureOnBox())
						reason = response.getResponse();
					else if(response.wasFailureNoConnection())
						reason = context.getString(R.string.noConnection);
					else
						reason = context.getString(R.string.unknownError);
					// The reason is keyed by service id, start and end, the same triple used to
					// delete the task, though passed in a different argument order.
					taskTable.setReasonForTask(serviceId, start, end, reason);
				}
				if(listener != null)
					listener.completed(false);
			}
		},ref, deleteTask.getStartTime(), deleteTask.getEndTime(),idx).exceute();
		PluginService.setPreferenceNow(context, "lastTaskExecute", -1L);
	}

}
