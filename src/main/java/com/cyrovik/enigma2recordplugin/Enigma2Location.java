/*
 * Plain holder for one storage location of a profile, keeping the location string, its own id and
 * the id of its profile.
 */
package com.cyrovik.enigma2recordplugin;

public class Enigma2Location {
    private long profileID;
    private String location;
    private long id;

    public Enigma2Location(long id, long profileId, String location) {
        this.id = id;
        this.profileID = profileId;
        this.location = location;
    }

    public long getId() {
        return id;
    }

    public long getProfileID() {
        return profileID;
    }

    public String getLocation() {
        return location;
    }
}
