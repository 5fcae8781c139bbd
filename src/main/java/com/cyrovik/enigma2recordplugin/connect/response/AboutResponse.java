/*
 * Adds a device object to the outcome type and raw text of SimpleResponse, whose constructor
 * rejects types outside 0 to 3.
 */
package com.cyrovik.enigma2recordplugin.connect.response;

import com.cyrovik.enigma2recordplugin.profile.Enigma2Device;

public class AboutResponse extends SimpleResponse {

	private Enigma2Device device;

	public AboutResponse(int type, String response, Enigma2Device device) {
		super(type, response);
		this.device = device;
	}

	public Enigma2Device getDevice() {
		return device;
	}
}
