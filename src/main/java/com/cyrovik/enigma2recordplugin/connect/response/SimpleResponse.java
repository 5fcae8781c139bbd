package com.cyrovik.enigma2recordplugin.connect.response;

/**
 * Simple Response from Enigma2 Device
 */
public class SimpleResponse {

	private static final String TAG = "SimpleResponse";
	public static final int TYPE_SUCCESSFUL = 0;
	public static final int TYPE_FAILURE_BOX = 1;
	public static final int TYPE_FAILURE_PARSER = 2;
	public static final int TYPE_NO_CONNECTION = 3;

	private String response;
	private int type;

	/**
	 * Only types 0 to 3 are accepted; any other value throws IllegalArgumentException. The fields
	 * are assigned before the check.
	 */
	public SimpleResponse(int type, String response) {
		this.response = response;
		this.type = type;
		// This range check relies on the TYPE_ constants being consecutive from TYPE_SUCCESSFUL to
		// TYPE_NO_CONNECTION, so a new type must extend the range.
		if ((type < TYPE_SUCCESSFUL) || (type > TYPE_NO_CONNECTION)) {
			throw new IllegalArgumentException("illegal argument type " + type);
		}
	}

	/**
	 * Returns true if the result was successful.
	 */
	public boolean wasSuccessful() {
		return type == TYPE_SUCCESSFUL;
	}

	/**
	 * Returns true if the result was a failure on the box.
	 */
	public boolean wasFailureOnBox() {
		return type == TYPE_FAILURE_BOX;
	}

	public boolean wasFailureNoConnection() {
		return type == TYPE_NO_CONNECTION;
	}

	/**
	 * Returns true if the result was a failure during parsing.
	 */
	public boolean wasFailureParser() {
		return type == TYPE_FAILURE_PARSER;
	}

	/**
	 * The raw response.
	 */
	public String getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return getClass().getCanonicalName() + " type:" + type + ", response:" + response;
	}
}
