package com.cyrovik.enigma2recordplugin.enigma2.task;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.profile.ProfileManager;

/**
 * Erzeugt das Wake-On-LAN Paket aus der MAC des Satteliten Receivers.
 * Ist dem Satteliten Receiver keine Mac Adresse zugewiesen, wird die Klasse
 * trotzdem erstellt, die <code>msg</code> jedoch auf <code>null</code> gesetzt.
 */
public class WOLTask extends BroadcastTask {
	private static final String TAG = "WOLTask";
	
	public WOLTask(Context context, long profileId) {
		super(context, profileId);
		
		String mac = new ProfileManager(context).
			getDeviceToProfile(profileId).getLanmac();
		
		// Without a MAC address the task is still built, but msg stays null and execute() will
		// throw.
		if(mac == null) {
			Log_.data(TAG, "KEINE MAC ADRESSE", context);
			setBytes(null);
			return;
		}
		
		byte[] macBytes = getMac(mac);
		// This is a Wake-on-LAN packet: six 0xFF bytes followed by the MAC repeated 16 times,
		// giving 6 + 16 * 6 = 102 bytes.
		byte[] bytes = new byte[6 + 16 * macBytes.length];

        for(int i = 0; i < 6; i++) {
            bytes[i] = (byte) 0xff;
        }
        // The loop steps by the MAC length, so the copies start at offsets 6, 12, ..., 96.
        for(int i = 6; i < bytes.length; i += macBytes.length) {
            System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
        }

		setBytes(bytes);
	}
	
	/**
	 * Returns MAC address as bytes in network byte order.
	 */
	private byte[] getMac(String macStr) {
	    byte[] bytes = new byte[6];
	    // The address must have exactly six groups separated by ':' or '-'. Any other count throws
	    // IllegalArgumentException.
	    String[] hex = macStr.split("(\\:|\\-)");
	    if (hex.length != 6) {
	        throw new IllegalArgumentException("Invalid MAC address." + macStr);
	    }
	    try {
	        for (int i = 0; i < 6; i++) {
	            // Each group is parsed as base 16 and cast to byte, so only its low 8 bits are
	            // kept.
	            bytes[i] = (byte) Integer.parseInt(hex[i], 16);
	        }
	    }
	    catch (NumberFormatException e) {
	        throw new IllegalArgumentException("Invalid hex digit in MAC address.");
	    }
	    return bytes;
	}

}
