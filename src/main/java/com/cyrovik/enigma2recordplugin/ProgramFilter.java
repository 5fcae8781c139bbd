/*
 * Value object for one repeat filter, built by RepetitiveProgramActivity and handed to the timer
 * manager. It holds the channel, the title, the start and end clock times as separate hour and
 * minute fields, the repeat type with its weekday, and the owning profile. All fields are set in
 * the constructor and only read afterwards.
 */
package com.cyrovik.enigma2recordplugin;

/**
 * A repeat filter: programs with this title on this channel within the time window are recorded
 * daily (repeat type 0) or weekly on the weekday (repeat type 1, a Calendar.DAY_OF_WEEK value).
 */
public class ProgramFilter {

    /**
     * The activity passes -1 here for a filter that has no stored id yet.
     */
    private long id;
    private int channelId;
    private String title;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    private int repeatType;
    /**
     * A daily filter still carries the weekday of the program it was made from, because the
     * activity always passes it.
     */
    private int weekday;
    private long profileId;

    public ProgramFilter(long id, int channelId, String title, int startHour, int startMinute, int endHour,
                         int endMinute, int repeatType, int weekday, long profileId) {
        this.id = id;
        this.channelId = channelId;
        this.title = title;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
        this.repeatType = repeatType;
        this.weekday = weekday;
        this.profileId = profileId;
    }

    public long getId() {
        return id;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public int getRepeatType() {
        return repeatType;
    }

    public int getWeekday() {
        return weekday;
    }

    public long getProfileId() {
        return profileId;
    }

    @Override
    public String toString() {
        // Hours and minutes are not padded, so a start of 20:05 prints as 20:5.
        return "ProgramFilter " + id + " " + title + " on " + channelId + " " + startHour + ":" + startMinute + "-"
                + endHour + ":" + endMinute + " repeat " + repeatType + " weekday " + weekday + " profile " + profileId;
    }
}
