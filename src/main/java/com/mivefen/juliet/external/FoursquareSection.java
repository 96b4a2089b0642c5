/*
 * Holds a name, query and ID that are set only in the constructor and read through getters.
 */
package com.mivefen.juliet.external;

public class FoursquareSection {
	
	private String name = null;
	private String query = null;
	private String id = null;
	
	public FoursquareSection(String name, String query, String id) {
		this.name = name;
		this.query = query;
		this.id = id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getQuery() {
		return this.query;
	}
	
	public String getID() {
		return this.id;
	}

}
