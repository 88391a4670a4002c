package com.ralnevio.lucky;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubserver.LuckyServer;

/**
 * Starts the backend stand-in once per JVM and points the app's HTTP at it through the JVM proxy
 * settings; waits for the app's responses, which Volley delivers on the main looper.
 */
public final class Backend {
    private static LuckyServer server;

    public static synchronized LuckyServer server() throws Exception {
        if (server == null) {
            server = LuckyServer.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        return server;
    }

    /**
     * A new server with the seed's state, so that a test class doesn't see what the others did.
     */
    public static synchronized LuckyServer fresh() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
        return server();
    }

    /**
     * Idles the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(10);
        }
    }
}
