/*
 * Starts a Node script as a child process on a port found by briefly binding an ephemeral socket,
 * then waits for its first output line to contain "listening". The rest of its merged output is
 * drained into a synchronized list on a daemon thread. Tests get the single shared instance
 * through get(), trigger server-side events by POSTing to /api/dispatch, and consume expected
 * output lines with takeLine. Waiting goes through await, which idles the Robolectric main looper
 * between polls so main-thread callbacks run while the test thread waits.
 */
package com.privano.taxiz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: runs stubs/ride-server.js on a free port and talks to it over HTTP. */
final class RideServerStub {
    /**
     * Set once under the class lock in get; it stays null if construction throws, so a later call
     * tries again.
     */
    private static RideServerStub running;

    final String url;
    private final Process process;
    /**
     * The reader thread appends while test code scans and removes, hence the synchronized wrapper;
     * takeLine still locks it explicitly because index-based iteration needs the lock held across
     * calls.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    /** The one stand-in of a test run, started on first use and stopped when the JVM exits. */
    static synchronized RideServerStub get() {
        if (running == null) {
            try {
                running = new RideServerStub();
            } catch (Exception e) {
                throw new AssertionError("ride server stand-in did not start", e);
            }
            // Registered only after a successful start, so the node process is destroyed when the
            // JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(running.process::destroy));
        }
        return running;
    }

    private RideServerStub() throws Exception {
        int port;
        // Port 0 lets the OS choose a free port; the probe is closed before node starts so the
        // script can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        // With stderr merged into stdout, a startup error is what appears as the first line, and
        // it becomes the assertion message below.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/ride-server.js").redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(port));
        process = builder.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until node prints its first line; null means the process closed its output
        // without printing anything.
        String first = in.readLine();
        assertTrue(first, first != null && first.contains("listening"));
        Thread reader = new Thread(() -> {
            try {
                // Runs until the process closes its output; any read exception simply ends the
                // loop.
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive after the tests finish.
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits for a line of the stand-in's output that contains part, and takes it. */
    void takeLine(String part) {
        await(() -> {
            synchronized (lines) {
                for (int i = 0; i < lines.size(); i++) {
                    // Only the first match is removed, so waiting twice for the same text needs
                    // two matching lines.
                    if (lines.get(i).contains(part)) {
                        lines.remove(i);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Has the stand-in send one api_service event, and waits for its answer. */
    void dispatch(String action, Object room, String dataJson) throws Exception {
        // Room is concatenated raw and dataJson must already be JSON: action "x", room 5, data {}
        // gives {"action":"x","room":5,"data":{}}.
        String json = "{\"action\":\"" + action + "\",\"room\":" + room + ",\"data\":" + dataJson + "}";
        HttpURLConnection conn = (HttpURLConnection) new URL(url + "/api/dispatch").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the body makes the call block until the server answers; an error status makes
        // getInputStream throw.
        try (InputStream in = conn.getInputStream()) {
            in.readAllBytes();
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Runs queued main-looper tasks before each check, so posted callbacks can satisfy the
            // condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still passes.
        assertTrue("condition not met in 10 s", condition.getAsBoolean());
    }
}
