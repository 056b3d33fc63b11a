/*
 * Test harness that the service tests share. Services are kept one per class name: the first start
 * creates the instance and later starts reuse it, so state lasts across intents. await pumps the
 * main looper, runs any services queued through startService and polls a condition for up to 10
 * seconds. The recorder appends matching local broadcasts to a list that count and awaitBroadcast
 * scan from the start. Tests construct the host, start and serve, await, and call close at the
 * end.
 */
package com.elrizo.JubinNautiyalSongs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: starts each service that an intent names (one instance a
 * class, as Android keeps it), records the local broadcasts of the given actions, and serves
 * files over HTTP on 127.0.0.1.
 */
class TestHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by the class name taken from the intent's component, so every intent here needs an
     * explicit component.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private int startId;

    TestHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Lets broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // The first intent builds the service and onCreate runs once; later intents only
                // reach onStartCommand.
                controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        // Each start gets a new start id, as Android would give it.
        controller.get().onStartCommand(intent, 0, ++startId);
        return (T) controller.get();
    }

    /**
     * Runs the main looper and the services started meanwhile until the condition holds.
     */
    void await(BooleanSupplier condition) {
        // Ten-second deadline for the whole wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets pending work queue service starts; idling again after running them
            // delivers the broadcasts they posted before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
                start(started);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // Checked only after the condition, so a condition that already holds passes even past
            // the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The pause gives background threads time to make progress between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction()))
                count++;
        }
        return count;
    }

    /**
     * @return The first broadcast of the action, once it has come.
     */
    Intent awaitBroadcast(String action) {
        // Returns the oldest broadcast of the action, not the newest; the null return is not
        // reached after a successful await.
        await(() -> count(action) > 0);
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction()))
                return intent;
        }
        return null;
    }

    /**
     * @return The URL at which the body is served with the content type.
     */
    String serve(String path, String contentType, byte[] body) throws IOException {
        if (server == null) {
            // Port 0 takes any free port; one server is created on the first call and shared by
            // all later paths.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // HttpServer refuses a second context for the same path, so each path can be served only
        // once per host.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The fixed length lets the client read exactly the body's bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Destroys the services, then stops recording broadcasts, then shuts the server down at once.
     */
    void close() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (server != null)
            server.stop(0);
    }
}
