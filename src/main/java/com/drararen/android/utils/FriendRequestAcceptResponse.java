/*
 * Holds, in public fields with no behavior, a user's identity, contact, location and image strings
 * and six integer privacy settings.
 */
package com.drararen.android.utils;

public class FriendRequestAcceptResponse {
	
	public String user_id;
	public String gender;
	public String phone_number;
	public String location;
	public String full_name;
	public String profile_image_url;
	public String activity_status;
	public int activity_status_privacy;
	public int profile_photo_privacy;
	public int last_seen_privacy;
	public int messaging_privacy;
	public int location_privacy;
	public int moments_stuff_privacy;
}
