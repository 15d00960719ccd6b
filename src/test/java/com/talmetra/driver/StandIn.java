/*
 * Runs the Node script stubs/server/server.js as a child process on the port of Url.base, lets
 * tests read its output, and lets them wait on the Robolectric main looper. start returns only
 * after the first output line appears, and stop ends the process. A daemon thread copies every
 * line into printed, which tests search with line. waitFor and run advance the looper clock in 10
 * ms steps while real time passes, so results that background threads post to the main thread get
 * run.
 */
package com.talmetra.driver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/** Test rule: runs the stand-in server of stubs/server at Url.base for each test and keeps what it prints. */
public class StandIn extends ExternalResource {
    /**
     * Static so that tests can pause the process by its pid and stop can end it.
     */
    static Process process;
    /**
     * A copy-on-write list, because the reader thread appends to it while test code iterates over
     * it.
     */
    public static final List<String> printed = new CopyOnWriteArrayList<>();

    public static void start() throws Exception {
        printed.clear();
        // Error output is merged into the same stream, so a crash message also lands in printed
        // and counts as the first line.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true);
        // The port comes from Url.base. A base ending in :8090/ gives PORT=8090, and a base with
        // no explicit port gives -1.
        builder.environment().put("PORT", String.valueOf(URI.create(Url.base).getPort()));
        process = builder.start();
        CountDownLatch listening = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // The latch counts down after each line is stored. Only the first count matters,
                // and it is taken as the sign that the server is up.
                for (String line; (line = lines.readLine()) != null; listening.countDown()) {
                    printed.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a reader blocked on a live process never keeps the JVM running.
        reader.setDaemon(true);
        reader.start();
        // start fails if no line arrives within 20 s. Any first line counts as started, including
        // an error message.
        if (!listening.await(20, TimeUnit.SECONDS)) throw new IllegalStateException("stand-in server did not start");
    }

    public static void stop() throws InterruptedException {
        // destroy followed by waitFor means the process has fully ended before the next test
        // starts its own server.
        process.destroy();
        process.waitFor();
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        try {
            stop();
        } catch (InterruptedException e) {
            // after cannot throw checked exceptions, so an interrupted wait is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The last line the server printed that starts with prefix, or null. */
    public static String line(String prefix) {
        String found = null;
        // Scans every line and keeps the last match, so after two SMS lines for one number the
        // second code is returned.
        for (String line : printed) if (line.startsWith(prefix)) found = line;
        return found;
    }

    /** Runs the main looper, its clock advancing, until the condition holds or 15 s pass. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        // Gives up silently at the deadline. Callers then check the state themselves, and the test
        // fails there if the condition never held.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each round advances looper time by 10 ms and sleeps 10 ms of real time, so posted
            // delays and background replies both make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Lets the main looper run, its clock with it, for about the given milliseconds. */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The wait follows the wall clock, and each round costs at least 10 ms of real time, so
        // the looper clock advances by at most about millis.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** POSTs a form to the server and returns its JSON answer. */
    public static JSONObject post(String address, String form) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST. The form is written exactly as given,
        // so the caller must URL-encode its values.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoOutput(true);
        try (OutputStream body = connection.getOutputStream()) {
            body.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // For an error status, getInputStream throws, so callers get an exception rather than an
        // error body.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Signs a driver in as the splash screen does, and returns the AppToken issued. */
    public static String signIn(String userName, String password) throws Exception {
        // Sends the same app_token and credentials as the splash sign-in, so tests get a real
        // AppToken for account requests.
        return post(Url.driver_cartype, "app_token=" + Url.token_app + "&username=" + userName
                + "&password=" + password).getString("AppToken");
    }
}
