package com.ralnevio.lucky;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.data.Result;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import stubserver.LuckyServer;

/**
 * Starts the backend stand-in once per JVM and points the app's HTTP at it through the JVM proxy
 * settings; waits for the app's responses, which Volley delivers on the main looper. Also the small
 * screen helpers the tests share.
 */
public final class Backend {
    private static LuckyServer server;

    /**
     * The server starts at most once. The proxy properties are set only when it starts.
     */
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
            // The new server may listen on another port, and server() sets the properties again
            // because server is now null.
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
            // Volley's responses run only when the main looper is idled; the sleep gives network
            // threads real time.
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

    /**
     * The answer to one of the app's Api calls: its result, or the error it got.
     */
    public static final class Answer<T> implements BaseApi.ResponseListener<T> {
        public Result<T> result;
        public VolleyError error;

        public void onResponse(Result<T> r) { result = r; }

        public void onErrorResponse(VolleyError e) { error = e; }
    }

    /**
     * Makes the call, e.g. {@code answer(l -> new UserApi().profile(l))}, and waits for its answer.
     */
    public static <T> Answer<T> answer(Consumer<BaseApi.ResponseListener<T>> request) throws Exception {
        Answer<T> a = new Answer<T>();
        request.accept(a);
        // Either callback ends the wait.
        waitFor(() -> a.result != null || a.error != null);
        return a;
    }

    /**
     * Makes the call and returns its result's data; an error response fails the test.
     */
    public static <T> T call(Consumer<BaseApi.ResponseListener<T>> request) throws Exception {
        Answer<T> a = answer(request);
        // The failure message is the error's text.
        assertNotNull(String.valueOf(a.error), a.result);
        return a.result.data;
    }

    /** Cuts the app's HTTP off (a proxy port nothing listens on), as a lost network does, or gives it back. */
    public static void network(boolean up) throws Exception {
        // With up, this starts a server if none runs yet.
        System.setProperty("http.proxyPort", up ? String.valueOf(server().port()) : "1");
    }

    /** A pull for a list's next page while the network is gone; waits until the list stops loading. */
    public static void failedPage(ListView list) throws Exception {
        ListAdapter a = list.getAdapter();
        // The last adapter position is the list's footer view.
        View footer = a.getView(a.getCount() - 1, null, list);
        network(false);
        try {
            footer.performClick();
            // The footer's progress bar shows while a page loads, so its hiding marks the end of
            // the attempt.
            waitFor(() -> footer.findViewById(R.id.footer_progressbar).getVisibility() != View.VISIBLE);
        } finally {
            // The network comes back even when the wait times out.
            network(true);
        }
    }

    public static void idle(long ms) {
        // Advances the looper clock with no real waiting, so delayed posts within ms run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    public static Intent next(Activity a) {
        // Null when the activity started nothing, which fails the test.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }
}
