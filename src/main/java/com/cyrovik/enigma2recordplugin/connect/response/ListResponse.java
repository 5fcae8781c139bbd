/*
 * Pairs a list of strings with the outcome type and raw text inherited from SimpleResponse.
 */
package com.cyrovik.enigma2recordplugin.connect.response;

import java.util.List;

public class ListResponse extends SimpleResponse {

	private List<String> list;

	public ListResponse(int type, String response, List<String> list) {
		super(type, response);
		this.list = list;
	}

	public List<String> getList() {
		return list;
	}
}
