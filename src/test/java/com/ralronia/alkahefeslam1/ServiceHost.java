package com.ralronia.alkahefeslam1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests: starts each service that the app starts, one instance a
 * class as the system keeps it, and records the app's local broadcasts.
 */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * These are broadcasts that await already returned, so repeated awaits of one action step
     * through its broadcasts in order.
     */
    private final List<Intent> seen = new ArrayList<>();
    /**
     * Holds one controller per class, and every later start reuses it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private int startId;

    ServiceHost(String... broadcastActions) {
        IntentFilter filter = new IntentFilter();
        for (String action : broadcastActions) {
            filter.addAction(action);
        }
        // With DEFAULT in the filter, broadcasts that carry that category still match. Broadcasts
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** Creates a service as the host does on its first start or bind. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Only create runs here. start delivers onStartCommand.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /** Sends a start intent to its service, as the host delivers it. */
    void start(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            // startId rises from 1 across all services, and flags are always 0.
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the app's main thread and the services it starts until the condition holds. */
    void runUntil(BooleanSupplier condition) {
        idleUntil(() -> {
            Intent started;
            // Services the app started are delivered on each round, so starts that lead to further
            // starts also run.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                start(started);
            }
            return condition.getAsBoolean();
        });
    }

    /**
     * Runs the main thread, with the app's worker threads going on, until the condition holds and
     * what the main thread posted meanwhile has run.
     */
    static void idleUntil(BooleanSupplier condition) {
        // Ten seconds in all. The 5 ms sleeps give worker threads time to post back.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                // A second idle runs whatever was posted while the condition became true.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits for a broadcast of the action that no earlier call returned, and returns it. */
    Intent await(String action) {
        runUntil(() -> unseen(action) != null);
        Intent intent = unseen(action);
        seen.add(intent);
        return intent;
    }

    private Intent unseen(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction()) && !seen.contains(intent)) {
                return intent;
            }
        }
        return null;
    }

    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Ends every service, as the host does when the app stops. */
    void close() {
        // The keys are copied because destroy removes entries from the map during the loop.
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            destroy(type.asSubclass(Service.class));
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }
}
