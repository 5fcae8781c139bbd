/*
 * Runs a list of tasks one after another and acts as each task's completion listener. A success
 * starts the next task, a failure stops the chain and reports failure, and moving past the end
 * reports success to the outer listener.
 */
package com.cyrovik.enigma2recordplugin;

import java.util.List;

public class MultipleTaskHelper implements TaskCompletedListener {

	private static final String TAG = "MultipleTaskHelper";

	private List<Task> tasks;
	/**
	 * Starts at -1 so the first doNextTask runs index 0; with four tasks, the fifth call reports
	 * completed(false).
	 */
	private int index = -1;
	private TaskCompletedListener listener;

	public MultipleTaskHelper(List<Task> tasks) {
		super();
		this.tasks = tasks;
	}

	public void doNextTask() {
		index++;
		if (index < tasks.size()) {
			tasks.get(index).doTask(this);
		} else {
			if (listener != null) {
				listener.completed(false);
			}
		}
	}

	public void setTaskCompletedListener(TaskCompletedListener listener) {
		this.listener = listener;
	}

	@Override
	public void completed(boolean failed) {
		if (!failed) {
			doNextTask();
		} else {
			if (listener != null) {
				listener.completed(true);
			}
		}
	}

}
