/*
 * Holds one Enigma2 timer, either as a plain timer or as a pending task that adds or deletes that
 * timer. The isTask flag marks which of the two it is. Two constructors take only the basic fields
 * and fill repeated, eit, disabled and justPlay with defaults. The other two take every field from
 * the caller. DialogBuilder.createFailedList reads the task form: it formats the start and end
 * seconds, and it labels each entry as record or delete from shouldTaskAdd.
 */
package com.cyrovik.enigma2recordplugin;

public class Enigma2Timer {
	private long startTime, endTime, eit, serviceId;
    private int repeated, afterevent;
	private boolean disabled, justPlay, isTask;
	private String title, description, location, failReason;
	private boolean taskAdd;

	/**
	 * Timer mit start bis Endzeit, Name, Beschreibung, Endaktion, Speicherort und Service.
	 */
	public Enigma2Timer(long startTime, long endTime, String title, String description, int afterevent, String location, long serviceId) {
		// Basic plain timer: repeated and eit become 0, and disabled and justPlay become false.
		// failReason stays null and taskAdd stays false.
		this.startTime = startTime;
		this.endTime = endTime;
		this.repeated = 0;
		this.title = title;
		this.description = description;
        this.eit = 0;
        this.disabled = false;
        this.justPlay = false;
		this.afterevent = afterevent;
		this.location = location;
		this.isTask = false;
		this.serviceId = serviceId;
	}

    /**
     * Aufgabe mit start bis Endzeit, Name, Beschreibung, Fehlergrund und ob der Timer
     * hinzugefügt oder gelöscht werden soll.
     */
    public Enigma2Timer(long startTime, long endTime, String title, String description, int afterevent, String location, String why, boolean add, long serviceId) {
        // Basic task form: why is stored as failReason, and add decides whether the task adds the
        // timer or deletes it.
        this.startTime = startTime;
        this.endTime = endTime;
        this.repeated = 0;
        this.title = title;
        this.description = description;
        this.eit = 0;
        this.disabled = false;
        this.justPlay = false;
        this.afterevent = afterevent;
        this.location = location;
        this.isTask = true;
        this.failReason = why;
        this.taskAdd = add;
        this.serviceId = serviceId;
    }


    /**
     * Full plain timer with every field from the caller; failReason stays null and taskAdd false.
     */
    public Enigma2Timer(long startTime, long endTime, String title, String description, boolean disabled, boolean justPlay, long eit, int repeated, int afterevent, String location, long serviceId) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.repeated = repeated;
        this.title = title;
        this.description = description;
        this.eit = eit;
        this.disabled = disabled;
        this.justPlay = justPlay;
        this.afterevent = afterevent;
        this.location = location;
        this.isTask = false;
		this.serviceId = serviceId;
	}

    /**
     * Full task form, taking the same fields as the full plain timer plus the fail reason and the
     * add or delete choice.
     */
    public Enigma2Timer(long startTime, long endTime, String title, String description, boolean disabled, boolean justPlay, long eit, int repeated, int afterevent, String location, String why, boolean add, long serviceId) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.repeated = repeated;
        this.title = title;
        this.description = description;
        this.eit = eit;
        this.disabled = disabled;
        this.justPlay = justPlay;
        this.afterevent = afterevent;
        this.location = location;
        this.isTask = true;
        this.failReason = why;
        this.taskAdd = add;
        this.serviceId = serviceId;
    }

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getTitle() {
		return title;
	}

    public boolean isDisabled(){
        return disabled;
    }

    public boolean isEnabled(){
        return !disabled;
    }

	public String getDescription() {
		return description;
	}

    public String getLocation(){
        return location;
    }

    public boolean isJustPlay(){
        return justPlay;
    }

    public long getEit(){
        return eit;
    }

    public int getRepeated(){
        return repeated;
    }

    public int getAfterevent(){
        return afterevent;
    }

	public boolean isTask(){
		return isTask;
	}

    /**
     * Null for timers built by the two plain-timer constructors.
     */
    public String getFailReason(){
        return failReason;
    }

	/**
	 * In the failed-task list, true shows the entry as a recording and false as a deletion.
	 */
	public boolean shouldTaskAdd(){
		return taskAdd;
	}

	/**
	 * Plain timers leave taskAdd false, so they also answer true here; check isTask first.
	 */
	public boolean shouldTaskDelete(){
		return !taskAdd;
	}

	@Override
	public String toString() {
		return "Enigma2Timer " + title + " auf " + serviceId + " von " + startTime + " bis " + endTime + " isTask?: " + isTask;
	}

    /**
     * Builds the same text as toString.
     */
    public String toPluginString() throws ServiceDeadException {
        return "Enigma2Timer " + title + " auf " + serviceId + " von " + startTime + " bis " + endTime + " isTask?: " + isTask;
    }


	public long getServiceId() {
		return serviceId;
	}

}
