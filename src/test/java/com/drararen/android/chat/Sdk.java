package com.drararen.android.chat;

import android.content.Context;

import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.drararen.android.AppHost;

import org.robolectric.RuntimeEnvironment;

/** SDK calls made as the stored user, to set the backend up for the chat and contacts tests. */
public final class Sdk {

    public interface Call {
        void run(Context context, ServiceListener listener);
    }

    private Sdk() {
    }

    /** Makes the call and waits for its answer: {status, message, first data item or null}. */
    public static Object[] call(Call call) throws Exception {
        final Object[][] answer = new Object[1][];
        call.run(RuntimeEnvironment.getApplication(), (task, status, message, data) ->
                answer[0] = new Object[]{status, message, data == null || data.length == 0 ? null : data[0]});
        AppHost.waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** Stores the user as the one signed in. */
    public static void as(User user) {
        new UserPreferences(RuntimeEnvironment.getApplication()).setUser(user);
    }
}
