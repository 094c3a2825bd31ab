/*
 * Hosts AudioCacheService in Robolectric for the tests. The constructor resets the
 * LocalBroadcastManager singleton, registers a receiver that records AudioCache broadcasts, and
 * then creates, starts and binds the service. send and start deliver further intents, keeping one
 * controller per service class. runUntil and await drive the main looper and start any services
 * the app asked for until a condition holds. The broadcast list only grows, so a test clears it
 * itself when it needs a fresh window for find.
 */
package com.miletia.pigeonsounds;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: starts AudioCacheService with START and binds it, starts
 * each service that the app asks for, runs the main looper, and records every AudioCache
 * broadcast.
 */
class Host {
    static final String BROADCAST = "com.miletia.pigeonsounds.AudioCache.broadcast.";
    static final String EXTRA = "com.miletia.pigeonsounds.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Appended in delivery order as the main looper runs.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    /**
     * Controllers of services other than AudioCacheService, keyed by class name, created on first
     * start.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by every start, so each startCommand gets a new id; the START intent takes 1.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    Host() {
        // Each test is a new app: the broadcast manager of an earlier one must not deliver here
        try {
            // Clears the singleton by its private field; if the field is missing the test fails
            // with AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "CANCELLED", "SAVED"}) {
            filter.addAction(BROADCAST + event);
        }
        // An intent matches a filter only if the filter lists all of its categories, so broadcasts
        // sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent start = new Intent(app, AudioCacheService.class).setAction("com.miletia.pigeonsounds.AudioCache.action.START");
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, ++startId);
        // The binder is cast unchecked to LocalBinder, hence the suppressed warning.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(start)).getService();
    }

    // Sends an AudioCache.action intent to the running service
    void send(String action, String... extras) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction("com.miletia.pigeonsounds.AudioCache.action." + action);
        // Extras come as name, value pairs: send("DOWNLOAD", "FROM_URI", url) puts one string
        // extra, while an odd count throws on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        start(intent);
    }

    void start(Intent intent) {
        // The intent must name a component, or this throws NullPointerException.
        String className = intent.getComponent().getClassName();
        ServiceController<? extends Service> serviceController = services.get(className);
        // AudioCacheService always goes to the bound controller, so it is never created twice.
        if (className.equals(AudioCacheService.class.getName())) {
            serviceController = controller;
        } else if (serviceController == null) {
            try {
                serviceController = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, serviceController);
        }
        // Redelivers on the existing controller, with the next startId.
        serviceController.withIntent(intent).startCommand(0, ++startId);
    }

    // Runs the app, starting the services it asks for, until done holds
    void runUntil(BooleanSupplier done) {
        // At most 2000 passes with a 5 ms sleep each, so the wait is about ten seconds or more
        // before it fails.
        for (int i = 0; i < 2000; i++) {
            // Runs the queued main-looper tasks, which deliver the pending local broadcasts to the
            // recorder.
            shadowOf(Looper.getMainLooper()).idle();
            // Starts every service the app asked for during that pass, so chained startService
            // calls are served too.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // Gives work on other threads time to post back before the next pass.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    // The first recorded AudioCache broadcast of this event with the extra FROM_URI or FILENAME, or null
    Intent find(String event, String value) {
        for (Intent intent : broadcasts) {
            // A null value matches any broadcast of the event; otherwise either FROM_URI or
            // FILENAME must equal it.
            if (intent.getAction().equals(BROADCAST + event) && (value == null
                    || value.equals(intent.getStringExtra(EXTRA + "FROM_URI")) || value.equals(intent.getStringExtra(EXTRA + "FILENAME")))) {
                return intent;
            }
        }
        return null;
    }

    Intent await(String event, String value) {
        // Once runUntil returns the match is recorded, so the second find cannot return null.
        runUntil(() -> find(event, value) != null);
        return find(event, value);
    }
}
