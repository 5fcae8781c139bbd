package com.cyrovik.enigma2recordplugin.profile;

/**
 * One tuner of a receiver as the box reports it in its about data.
 */
public class Tuner {

    private String name;
    private String type;

    /**
     * Stores name and type as given; null passes through to the getters.
     */
    public Tuner(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
