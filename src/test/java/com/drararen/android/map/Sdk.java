package com.drararen.android.map;

import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.drararen.android.AppHost;

/** Runs one SDK controller call as the stored user and waits for its successful answer. */
final class Sdk {

    interface Call {
        void run(ServiceListener listener);
    }

    private Sdk() {
    }

    static void call(Call call) throws Exception {
        final Object[][] answer = new Object[1][];
        call.run((task, status, message, data) -> answer[0] = new Object[]{status, message});
        AppHost.waitUntil(() -> answer[0] != null);
        if (!(Boolean) answer[0][0]) throw new AssertionError(answer[0][1]);
    }
}
