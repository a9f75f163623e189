/*
 * Static helpers shared by the Robolectric tests. createWidget binds an id through the shadow
 * widget manager, and configure saves a configured VKRSSWidget under that id. waitFor drives the
 * main looper until a condition holds. Server is a loopback HTTP server that gives canned replies
 * per path, counting requests and recording request bodies so tests can check what was sent.
 */
package com.galmelin.videokioskrsswidget;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared test setup: host-made widgets, configured widgets, waiting, and a loopback HTTP server. */
final class TestSupport {
    private TestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Binds a new widget id to the provider, as the host does when a widget is added. */
    static int createWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        // Returns the new widget id that the shadow host assigns.
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, layout);
    }

    /** Saves a configured widget of the given kind with these feed URLs, as WidgetConfigure does. */
    static VKRSSWidget configure(int appWidgetId, VKRSSWidget.kind kind, String... urls) {
        VKRSSWidget widget = new VKRSSWidget(app(), appWidgetId);
        widget.setKind(kind.ordinal());
        for (int i = 0; i < urls.length; i++) {
            // Feed index i matches argument order, so urls[0] becomes feed 0.
            widget.addFeed(new VKRSSFeed(app(), widget, i, urls[i]));
        }
        // Sets the state to configured before saving, so widgets rebuilt from this id report the
        // configured state.
        widget.setState(VKRSSWidget.state.configured.ordinal());
        widget.saveToSharedPreferences();
        return widget;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(BooleanSupplier condition) {
        // Wall-clock limit of 20 seconds; past it the test fails with "timed out".
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs pending main-looper tasks each round, so work posted back from background
            // threads is delivered before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after the looper runs, so a condition that is always true
            // still runs the looper once.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                // Waits 20 ms between rounds so background downloads and posts can make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** An HTTP server on 127.0.0.1 that answers each path with the code and body it is given. */
    static final class Server implements AutoCloseable {
        /**
         * Maps a path to {Integer status, String or byte[] body}.
         */
        final Map<String, Object[]> replies = new ConcurrentHashMap<>();
        final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
        /**
         * Holds the last request body for each path; a later request to the same path overwrites
         * it.
         */
        final Map<String, String> bodies = new ConcurrentHashMap<>();
        private final HttpServer server;

        Server() throws IOException {
            // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 asks
            // for the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The count goes up before a reply is chosen, so requests to unset paths are
                // counted too.
                hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                bodies.put(path, new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                // Paths with no reply set answer 404 with "missing".
                Object[] reply = replies.getOrDefault(path, new Object[] {404, "missing"});
                // String bodies are sent as UTF-8. The length passed next is the exact byte count,
                // so the response has a fixed Content-Length.
                byte[] body = reply[1] instanceof byte[] ? (byte[]) reply[1] : ((String) reply[1]).getBytes("UTF-8");
                exchange.sendResponseHeaders((Integer) reply[0], body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        /**
         * Replaces any earlier reply for the path, which lets a test change the answer between
         * ticks.
         */
        void reply(String path, int code, Object body) {
            replies.put(path, new Object[] {code, body});
        }

        int hits(String path) {
            AtomicInteger count = hits.get(path);
            // Returns 0 for a path that was never requested.
            return count == null ? 0 : count.get();
        }

        @Override
        public void close() {
            // Stops at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
