package com.alvezo.poondiappsdk.utils;

public class Utils {

    /** System property that points the app at its backend; read when a request is made. */
    public static final String SERVER_URL_PROPERTY = "poondi.server.url";
    public static final String DEFAULT_SERVER_URL = "http://203.0.113.10/poondi/";

    public static String getServerUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }
}
