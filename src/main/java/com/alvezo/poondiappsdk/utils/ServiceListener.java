/*
 * Callback for a finished API task: which task, a success flag, a message and any result data.
 */
package com.alvezo.poondiappsdk.utils;

public interface ServiceListener {

    void onResponse(Enums.ApiTask task, boolean status, String message, Object... data);
}
