/*
 * Callback interface that receives an AboutResponse along with its device.
 */
package com.cyrovik.enigma2recordplugin.connect.response;

public interface AboutResponseListener {
	public void response(AboutResponse device);
}
