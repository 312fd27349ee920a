/*
 * Sets up the Robolectric device and the backend server that the app tests share, and gives them
 * blocking helpers over the SDK's listener-based controllers. start launches the server and points
 * Utils' server setting at its URL. It also hooks a log handler that keeps the last verification
 * code the backend logs, and fakes permissions, location and cameras; stop shuts the server and
 * clears the setting. call runs one controller call and pumps the main looper until the listener
 * answers, and signIn chains sign-up, verification with the logged code and login, then stores the
 * user. waitUntil is the polling loop behind both, bounded by ten seconds.
 */
package com.drararen.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import backend.BackendServer;

/**
 * The host Robolectric gives the app, as the start and the screen tests set it up: the backend
 * stand-in on 127.0.0.1 with the server setting pointing at it, the permissions granted, both
 * location providers on at Marina Beach, a back and a front camera; the network is Robolectric's
 * connected default.
 */
public final class AppHost {

    public static final double LAT = 13.0500;
    public static final double LNG = 80.2824;

    /**
     * Group 2 is the digits of the code; group 1, the address, is matched but not kept.
     */
    private static final Pattern CODE = Pattern.compile("Verification code for (\\S+): (\\d+)");
    /**
     * It is never reset and holds the code of the last matching message, so signIn must verify
     * right after its own sign-up.
     */
    private static String lastCode;
    private static final Handler CODE_READER = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // String.valueOf turns a null message into text that does not match, and find lets the
            // message carry other text around the code.
            Matcher matcher = CODE.matcher(String.valueOf(record.getMessage()));
            if (matcher.find()) lastCode = matcher.group(2);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private AppHost() {
    }

    public static BackendServer start() throws IOException {
        BackendServer backend = BackendServer.start(0);
        // This is set before any controller runs, so the SDK's requests go to this server's URL.
        System.setProperty(Utils.SERVER_URL_PROPERTY, backend.getUrl());
        Logger log = Logger.getLogger("backend");
        // The backend logger outlives each start, so the handler is added only once; without the
        // check, every start would add another reader.
        if (!Arrays.asList(log.getHandlers()).contains(CODE_READER)) log.addHandler(CODE_READER);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        // The fix is stamped with the current time, as one just taken.
        location.setTime(System.currentTimeMillis());
        // Only GPS has a last known location; the network provider is enabled but has none.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera ids 0 and 1 are the back and the front camera.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        return backend;
    }

    public static void stop(BackendServer backend) {
        backend.stop();
        // The setting is cleared so a later test does not send requests to a stopped server.
        System.clearProperty(Utils.SERVER_URL_PROPERTY);
    }

    /** The verification code the backend stand-in last "emailed". */
    public static String lastVerificationCode() {
        return lastCode;
    }

    /** An SDK controller call, made as the stored user. */
    public interface Call {
        void run(Context context, ServiceListener listener);
    }

    /** Makes the call and waits for its answer: {status, message, first data item or null}. */
    public static Object[] call(Call call) throws Exception {
        // A one-slot array is used because the lambda cannot assign a local; it stays null until
        // the listener answers.
        final Object[][] answer = new Object[1][];
        // A later answer overwrites the first. With no data items, the third slot is null.
        call.run(RuntimeEnvironment.getApplication(), (task, status, message, data) ->
                answer[0] = new Object[]{status, message, data == null || data.length == 0 ? null : data[0]});
        // Blocks for up to ten seconds, idling the main looper so an answer posted there arrives.
        waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** Stores the user as the one signed in. */
    public static void as(User user) {
        new UserPreferences(RuntimeEnvironment.getApplication()).setUser(user);
    }

    /**
     * Signs a user up on the backend stand-in, verifies and logs in through UserController as
     * UiRegister does, and stores the user as signed in. Another call signs the next user in.
     */
    public static User signIn(String name, String email, String gender) throws Exception {
        // The phone is "555" plus the name's length, e.g. "5553" for Ann. The sign-up answer is
        // not checked, only the code the backend logs for it.
        call((c, l) -> new UserController(c, l).signUp(email, name, "555" + name.length(), "secret", gender, ""));
        // lastCode is read when this call runs, which is after the sign-up answer.
        call((c, l) -> new UserController(c, l).accountVerification(email, lastCode));
        Object[] answer = call((c, l) -> new UserController(c, l).login(email, "secret", ""));
        // A failed login fails the caller's test with the backend's message.
        if (!(Boolean) answer[0]) throw new AssertionError(answer[1]);
        as((User) answer[2]);
        // Marks the stored user as signed in, not logged out.
        new UserPreferences(RuntimeEnvironment.getApplication()).setLogout(false);
        return (User) answer[2];
    }

    /** Another app installed on the device, as a context it sends from. */
    public static Context otherApp() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        Application app = RuntimeEnvironment.getApplication();
        // Installing the package first lets createPackageContext find it instead of throwing
        // NameNotFoundException.
        shadowOf(app.getPackageManager()).installPackage(other);
        return app.createPackageContext(other.packageName, 0);
    }

    /** Runs the main looper until the condition holds, while the requests finish in the background. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idle, so one that already holds returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs what background requests posted to the main thread; the short sleep gives those
            // threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
