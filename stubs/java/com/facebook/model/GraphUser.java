// Stand-in for the Facebook SDK 3.x model.GraphUser.
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getName();
}
