package com.cyrovik.enigma2recordplugin;

/**
 * Klasse, um Opject zu speichern, in welchem alle Informationen ueber eine
 * bereits aufgenommene Sendung gespeichert wird.
 */
public class Enigma2Movie {

	/**
	 * time and endTime are stored as given; the constructor comment gives time as seconds since
	 * 1970.
	 */
	private String title, description, descriptionExtended, serviceName;
	private long time, size, endTime, profileId;
	private String fileName, length;

	/**
	 * Enigma2Movie mit den Eigenschaften: Titel der Sendung
	 * Kurzbeschrieung der Sendung Groeßere Beschreibung der Sendung Name
	 * des Dienstes, Dateiname, wieviel Sekunden seit dem 1.1.1970 vergangen sind,
	 * Größe der Aufnahme, Laenge, Endzeit und Profil
	 */
	public Enigma2Movie(String title, String description, String descriptionExtended, String serviceName, String filename, long time, long size, String length, long endTime, long profileId) {
		this.title = title;
		this.description = description;
		this.descriptionExtended = descriptionExtended;
		this.serviceName = serviceName;
		this.fileName = filename;
		this.size = size;
		this.length = length;
        this.time = time;
        this.endTime = endTime;
        this.profileId = profileId;

	}

	/**
	 * Titel der Sendung
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Kurze Beschreibung der Sendung
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Erweiterte Beschreibung der Sendung
	 */
	public String getDescriptionExtended() {
		return descriptionExtended;
	}

	/**
	 * Name des Diensts der Sendung
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Dateiname der Aufnahme
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Größe der Datei
	 */
	public long getFileSize() {
		return size;
	}

    /**
     * Seconds, not milliseconds, since 1970; multiply by 1000 for java.util.Date.
     */
    public long getTimeInSecondsSince1970(){
	    return time;
    }

	/**
	 * Wie lange die Datei läuft
	 */
	public String getLength() {
		return length;
	}

    /**
     * Endzeit der Aufnahme
     */
    public long getEndTime() {
        return endTime;
    }

    public long getProfileId() {
        return profileId;
    }
}
