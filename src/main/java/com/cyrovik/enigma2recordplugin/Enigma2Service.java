package com.cyrovik.enigma2recordplugin;

/**
 * Ein Dienst, welcher auf Enigma2 vorkommt, welcher auch auf verschiendene
 * Bouquets zugeordnet werden kann
 *  Format der Service-Referenz:
 * 1:0:1:1234:ABCD:EFAB:CDEF0:0:0:0 etc.
 */
public class Enigma2Service {

	private long[] bouquetId;
	private long serviceId;
	private String name, serviceReference;
	private long profileId;

	/**
	 * Service wird initialisiert mit der Service-Reference, dem
	 * Namen, den Bouquet-Ids, der Service-Id und der Profil-Id.
	 */
	public Enigma2Service(String serviceReference, String name, long[] bouquetId, long serviceId, long profileId) {
		this.serviceReference = serviceReference;
		this.name = name;
		this.bouquetId = bouquetId;
        this.serviceId = serviceId;
		this.profileId = profileId;
	}

	/**
	 * Name des Services
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gibt die Bouquets zurück, in denen der Service vorkommt.
	 */
	public long[] getBouquetIds() {
		return bouquetId;
	}

	/**
	 * Service-Refernce des Services
	 */
	public String getServiceReference() {
		return serviceReference;
	}

    public long getServiceId(){
        return serviceId;
    }

    public long getProfileId() {
        return profileId;
    }

	/**
	 * Two services are equal when both reference and profile match, so the same channel in two
	 * profiles stays distinct. hashCode is not overridden, so hash-based collections do not use
	 * this equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Enigma2Service))
			return false;
		Enigma2Service service = (Enigma2Service) o;
		// Throws NullPointerException if the other service has a null reference.
		return service.serviceReference.equals(serviceReference) && service.profileId == profileId;
	}

}
