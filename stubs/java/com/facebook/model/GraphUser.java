// Stands in for com.facebook.model.GraphUser of the Facebook Android SDK 3 (not served): the user
// the me-request answers with.
package com.facebook.model;

public class GraphUser {
	private final String id;
	private final String name;

	public GraphUser(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
