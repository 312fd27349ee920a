/*
 * Callback pair for a finished request: success gets the body, failure gets the message and code.
 */
package com.alvezo.poondiappsdk.utils;

public interface AsyncTaskListener {

    void onTaskComplete(Enums.ApiTask task, String response, Object... payload);

    void onTaskError(Enums.ApiTask task, String errorMessage, int errorCode, Object... payload);
}
