package com.braralin;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.function.BooleanSupplier;

import stubserver.MiddlewareServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in middleware once for the test JVM, where BuildConfig points the app.
 */
public final class StandIn {
    private static MiddlewareServer server;

    /**
     * Synchronized so only one server starts. The host and port come from clientapiURL, so the
     * app's own requests reach it.
     */
    public static synchronized MiddlewareServer server() throws Exception {
        if (server == null) {
            URI uri = URI.create(PlayerActivity.clientapiURL);
            server = MiddlewareServer.start(uri.getHost(), uri.getPort(), BuildConfig.NTP_PORT);
        }
        return server;
    }

    /** Stops the stand-in (a server that does not answer); the next server() starts it again. */
    public static synchronized void stop() {
        // Throws if no server has been started.
        server.stop();
        server = null;
    }

    public static final String UID = "5f1d7c1e-0000-4000-8000-000000000001";
    public static final String MAC = "wlan:02:00:00:00:00:01";

    /** Starts the stand-in and writes the prefs SplashScreen keeps after signing in with 123456. */
    public static Application signedIn() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(PlayerActivity.prefsName, 0).edit().putString("account_hash", "123456")
                .putString("dev_uid", UID).putString("dev_mac", MAC).putInt("rid", 7).commit();
        return app;
    }

    /** Runs the main looper until done holds (answers come on other threads), for at most ~10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
            // idle() runs only what is due now and does not move the looper clock, so delayed
            // tasks never run while waiting here.
            shadowOf(getMainLooper()).idle();
        }
        fail("timed out");
    }
}
