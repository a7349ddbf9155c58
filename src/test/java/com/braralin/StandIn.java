package com.braralin;

import java.net.URI;

import stubserver.MiddlewareServer;

/**
 * Starts the stand-in middleware once for the test JVM, where BuildConfig points the app.
 */
public final class StandIn {
    private static MiddlewareServer server;

    public static synchronized MiddlewareServer server() throws Exception {
        if (server == null) {
            URI uri = URI.create(PlayerActivity.clientapiURL);
            server = MiddlewareServer.start(uri.getHost(), uri.getPort(), BuildConfig.NTP_PORT);
        }
        return server;
    }

    /** Stops the stand-in (a server that does not answer); the next server() starts it again. */
    public static synchronized void stop() {
        server.stop();
        server = null;
    }
}
