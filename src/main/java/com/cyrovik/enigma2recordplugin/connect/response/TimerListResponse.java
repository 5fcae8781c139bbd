/*
 * Carries a list of Enigma2Timer objects together with the outcome type and raw response text from
 * SimpleResponse.
 */
package com.cyrovik.enigma2recordplugin.connect.response;

import com.cyrovik.enigma2recordplugin.Enigma2Timer;

import java.util.List;

public class TimerListResponse extends SimpleResponse {

	private List<Enigma2Timer> timers;

	public TimerListResponse(int type, String response, List<Enigma2Timer> timers) {
		super(type, response);
		this.timers = timers;
	}

	public List<Enigma2Timer> getTimers() {
		return timers;
	}
}
