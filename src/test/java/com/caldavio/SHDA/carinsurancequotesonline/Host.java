package com.caldavio.SHDA.carinsurancequotesonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part in the tests: records local broadcasts and lets the services' worker
 * threads and the main thread run.
 */
final class Host {

    static final String PREFIX = "com.caldavio.SHDA.carinsurancequotesonline.";

    // The services the host has started in this process, by class.
    private static final Map<String, Service> running = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /**
     * A new process for each test: no LocalBroadcastManager left over from the one before.
     */
    static Context newProcess() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        running.clear();
        return RuntimeEnvironment.getApplication();
    }

    static List<Intent> record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Runs every worker looper, then the main looper, until all are idle.
     */
    static void settle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Hands each intent that the app started a service with to that service, created the first
     * time, as the host would; the services' work is left to settle().
     */
    static void startServices() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Service service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                running.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Starts the services that the app asks for and lets them run, until none is asked for.
     */
    static void runServices() throws Exception {
        do {
            startServices();
            settle();
        } while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    }

    /**
     * Lets the main looper run until the condition holds, for at most five seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; wait < 500 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
