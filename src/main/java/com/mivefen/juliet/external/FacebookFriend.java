/*
 * A plain holder for one friend's data (id, name, relationship status, significant-other id, app
 * flag, icon, mutual friend count and a link to another FacebookFriend) with getters and setters.
 * Equality and hashing use only uid, so instances can be compared and used as hash keys by id
 * alone.
 */
package com.mivefen.juliet.external;

public class FacebookFriend {
	
	private long uid;
	private String name;
	private String relationshipStatus;
	private long significantOtherID;
	private boolean hasAddedApp;
	private String icon;
	private int mutualFriendsCount;
	private FacebookFriend other;
	
	public long getUid() {
		return uid;
	}
	
	public void setUid(long uid) {
		this.uid = uid;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getRelationshipStatus() {
		return relationshipStatus;
	}
	
	public void setRelationshipStatus(String relationshipStatus) {
		this.relationshipStatus = relationshipStatus;
	}
	
	public long getSignificantOtherID() {
		return significantOtherID;
	}
	
	public void setSignificantOtherID(long significantOtherID) {
		this.significantOtherID = significantOtherID;
	}
	
	public boolean isHasAddedApp() {
		return hasAddedApp;
	}
	
	public void setHasAddedApp(boolean hasAddedApp) {
		this.hasAddedApp = hasAddedApp;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getMutualFriendsCount() {
		return mutualFriendsCount;
	}

	public void setMutualFriendsCount(int mutualFriendsCount) {
		this.mutualFriendsCount = mutualFriendsCount;
	}

	public FacebookFriend getOther() {
		return other;
	}

	public void setOther(FacebookFriend other) {
		this.other = other;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof FacebookFriend)) {
			return false;
		}
		
		if (uid == ((FacebookFriend)other).getUid()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return (int) (uid ^ (uid >>> 32));
	}
	
	@Override
	public String toString() {
		
		return "" + uid + ", " + name;
	}
	
}
