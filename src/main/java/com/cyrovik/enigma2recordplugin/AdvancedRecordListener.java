package com.cyrovik.enigma2recordplugin;

/**
 * Receives the choices made in the advanced record dialog.
 */
public interface AdvancedRecordListener {
	/**
	 * locationId is the id of the chosen recording location, -1 when there is none; afterEvent is
	 * the position in R.array.afterEvent.
	 */
	public void record(long locationId,int afterEvent);
}
