/*
 * Public-field holder for one message's sender, recipient, thread, id, title, creation date and
 * sender image URL.
 */
package com.drararen.android.utils;

public class MessageResponse {

	public String user_id_from;
	public String user_id_to;
	public String full_name;
	public String user_name_to;
	public String created_date;
	public String sender_image_url;
	public String message_id;
	public String thread_id;
	public String message_title;

}
