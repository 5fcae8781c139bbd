package com.cyrovik.enigma2recordplugin;

/**
 * Receives the choices made in the advanced record dialog.
 */
public interface AdvancedRecordListener {
	/**
	 * The unit of duration and the meaning of after_event values are set by the dialog that calls
	 * this.
	 */
	public void record(long duration,int after_event);
}
