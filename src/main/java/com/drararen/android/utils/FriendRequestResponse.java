/*
 * Public-field holder for a user id, request id, name and image URL.
 */
package com.drararen.android.utils;

public class FriendRequestResponse {
	
	public String user_id;
	public String request_id;
	public String full_name;
	public String profile_image_url;

}
