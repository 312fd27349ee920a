/*
 * Only holds ApiTask: each constant keeps its endpoint string in a final field set by the
 * constructor and returned by getTask.
 */
package com.alvezo.poondiappsdk.utils;

public class Enums {

    /**
     * The backend's endpoints. getTask() is the endpoint's path ending in "?", so that
     * server + getTask() + "user_id=..." is a request URL.
     */
    public enum ApiTask {
        /**
         * Constant names need not match the path: LOAD_TRENDING_CITIES maps to
         * "trending_cities.php?". Read getTask() rather than deriving a path from name().
         */
        SIGN_UP("signup.php?"),
        LOGIN("login.php?"),
        FACEBOOK_LOGIN("fb_login.php?"),
        ACCOUNT_VERIFICATION("account_verification.php?"),
        REGISTER_DEVICE("register_device.php?"),
        UPDATE_LOCATION("update_location.php?"),
        UPDATE_USERNAME("update_username.php?"),
        UPDATE_ACTIVITY_STATUS("update_activity_status.php?"),
        UPDATE_PHONE("update_phone.php?"),
        UPDATE_FBID("update_fbid.php?"),
        UPDATE_PRIVACY("update_privacy.php?"),
        UPLOAD_PROFILE_IMAGE("upload_profile_image.php?"),
        SEND_FRIEND_REQUEST("send_friend_request.php?"),
        CAN_FRIEND_REQUEST("can_friend_request.php?"),
        ACCEPT_FRIEND_REQUEST("accept_friend_request.php?"),
        REJECT_FRIEND_REQUEST("reject_friend_request.php?"),
        LOAD_FRIEND_REQUESTS("load_friend_requests.php?"),
        LOAD_CONTACTS("load_contacts.php?"),
        SYNC_FB_CONTACTS("sync_fb_contacts.php?"),
        SYNC_PHONE_CONTACTS("sync_phone_contacts.php?"),
        SEND_MESSAGE("send_message.php?"),
        CHAT_MAIN("chat_main.php?"),
        CHAT_DETAIL("chat_detail.php?"),
        DELETE_MESSAGE("delete_message.php?"),
        DELETE_INBOX("delete_inbox.php?"),
        MAKE_ME_ACTIVE("make_me_active.php?"),
        GET_ONLINE_STATUS("get_online_status.php?"),
        GET_PLACES("get_places.php?"),
        UPDATE_PLACE("update_place.php?"),
        PLACE_IMAGE("place_image.php?"),
        UPLOAD_MOMENT("upload_moment.php?"),
        LOAD_TRENDING_CITIES("trending_cities.php?"),
        FIND_POONDI("find_poondi.php?"),
        FIND_NEAR_BY("find_near_by.php?"),
        LOAD_ADS("load_ads.php?");

        /**
         * Each value already ends in "?", so a URL is built by appending query pairs joined with
         * "&"; LOGIN gives "login.php?" followed by "a=1&b=2".
         */
        private final String task;

        ApiTask(String task) {
            this.task = task;
        }

        /**
         * Changing a value here changes the request path for every caller of that ApiTask; the
         * constant is also what AsyncHTTPClient hands back to listeners to say which request
         * answered.
         */
        public String getTask() {
            return task;
        }
    }
}
