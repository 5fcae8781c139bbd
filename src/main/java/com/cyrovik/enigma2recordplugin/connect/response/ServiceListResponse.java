/*
 * Carries bouquets with the outcome type and raw text; the SimpleResponse constructor throws for
 * types outside 0 to 3.
 */
package com.cyrovik.enigma2recordplugin.connect.response;

import com.cyrovik.enigma2recordplugin.Enigma2Bouquet;

import java.util.List;

public class ServiceListResponse extends SimpleResponse {

	private List<Enigma2Bouquet> bouquets;

	public ServiceListResponse(int type, String response, List<Enigma2Bouquet> bouquets) {
		super(type, response);
		this.bouquets = bouquets;
	}

	public List<Enigma2Bouquet> getBouquets() {
		return bouquets;
	}
}
