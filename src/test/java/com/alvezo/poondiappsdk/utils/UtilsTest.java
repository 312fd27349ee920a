/*
 * Checks Utils' date text and elapsed-time wording, then that a UserController login with no
 * active network answers through its listener with a failure and sends no request. The date check
 * runs a fixed instant through getDateString and back through getDate. The span checks subtract
 * fixed amounts from the current clock and read the wording for each range. The network check
 * clears Robolectric's active network so isConnected reports false before the controller is
 * called.
 */
package com.alvezo.poondiappsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alvezo.poondiappsdk.controller.UserController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void dateTextRoundTripsAndTimeSpansReadAsAgo() {
        // The instant has no milliseconds, so the seconds-precision text parses back to an equal
        // Date.
        Date date = new Date(1700000000000L);
        assertEquals("2023-11-14 22:13:20", Utils.getDateString(date));
        assertEquals(date, Utils.getDate(Utils.getDateString(date)));

        long now = System.currentTimeMillis();
        // Twenty seconds reads as "just now", while a full minute already uses the singular minute
        // wording.
        assertEquals("just now", Utils.getTimeSpan(new Date(now - 20 * 1000)));
        assertEquals("1 min ago", Utils.getTimeSpan(new Date(now - 60 * 1000)));
        // This overload takes the text form, so five minutes ago also passes through the parse.
        assertEquals("5 mins ago", Utils.getTimeSpan(Utils.getDateString(new Date(now - 5 * 60 * 1000))));
        assertEquals("2 hours ago", Utils.getTimeSpan(new Date(now - 2 * 3600 * 1000)));
        assertEquals("3 days ago", Utils.getTimeSpan(new Date(now - 3 * 86400 * 1000L)));
    }

    @Test
    public void controllerAnswersNoNetworkWithoutARequest() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(Utils.isConnected(context));

        final List<Object> answers = new ArrayList<>();
        // The answers are read as soon as login returns, with no waiting. With no network, the
        // listener must therefore be called once, before login returns, with the task, false and
        // the message.
        new UserController(context, new ServiceListener() {
            @Override
            public void onResponse(Enums.ApiTask task, boolean status, String message, Object... data) {
                answers.add(task);
                answers.add(status);
                answers.add(message);
            }
        }).login("a@b.c", "secret", "");

        assertEquals(3, answers.size());
        assertEquals(Enums.ApiTask.LOGIN, answers.get(0));
        assertEquals(false, answers.get(1));
        assertEquals("No network connection", answers.get(2));
    }
}
