package com.cyrovik.enigma2recordplugin;

import java.util.List;

/**
 * Repräsentiert ein Bouquet, welches sich mehrere Serivces enthaelt, welche
 * wiederum einer TV-Broser-Sender zugeordnet sein koennen
 */
public class Enigma2Bouquet {
	/**
	 * Plain value holder; the services list is kept as passed, not copied.
	 */
	private String name;
	private List<Enigma2Service> services;
	private long id;

	/**
	 * Bouquet wird mit einer Id, einem Namen und Serivces initialisiert.
	 */
	public Enigma2Bouquet(long id, String name, List<Enigma2Service> services) {
		this.name = name;
		this.services = services;
		this.id = id;
	}

	public long getId(){
	    return id;
    }

	public String getName() {
		return name;
	}

	public List<Enigma2Service> getServices() {
		return services;
	}

}
