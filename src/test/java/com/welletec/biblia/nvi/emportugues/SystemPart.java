/*
 * Drives the app's services and screens from tests without a real system. Services are kept one
 * per class in running, except AudioService, which is the single instance built in the
 * constructor. pump delivers queued start intents and idles IntentService loopers and the main
 * looper, repeating until a few rounds pass with nothing new. launcher and open both pump after
 * setup, so callers see a screen after its startup work. close must run at the end to destroy
 * every service and reset MediaPlayer's static state.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the app under Robolectric: it builds the services the app starts
 * and hands them their intents, gives bound screens AudioService's own binder, idles the loopers
 * and opens screens from the launcher as a tap does. MediaPlayer is told each source lasts a minute.
 */
final class SystemPart {
    /**
     * The trailing dot matters: appending a screen name such as Radio257549 gives that activity's
     * class name.
     */
    static final String PACKAGE = "com.welletec.biblia.nvi.emportugues.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    /**
     * Keyed by class name, so each service class is built once and reused for later intents.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * deliver fills this list and pump reads it.
     */
    private final List<Looper> serviceLoopers = new ArrayList<>();
    /**
     * Shared across all services, so every start command gets the next id whichever service it
     * goes to.
     */
    private int startId;

    SystemPart() {
        // 60000 is the duration in milliseconds and 0 the preparation delay, so prepare completes
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        // Binding to AudioService returns this instance's binder, so bound screens and started
        // commands reach the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent(app, AudioService.class)));
    }

    void close() {
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        audio.destroy();
        // Also clears the media info provider set in the constructor.
        ShadowMediaPlayer.resetStaticState();
    }

    /** Runs what the app started until nothing is left to do. */
    void pump() {
        // Runs at most 40 rounds and at least five, because the loop can only break once round
        // exceeds 3. Rounds 0 to 3 each end in a 25 ms sleep, giving background threads time to
        // post their results.
        for (int round = 0; round < 40; round++) {
            boolean busy = false;
            Intent intent;
            // Drained fully each round; delivering an intent may start more services, and this
            // loop picks those up too.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            // Work queued on these IntentService loopers runs only when they are idled here.
            for (Looper looper : serviceLoopers) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // busy tracks only started services, not work done by the loopers.
            if (!busy && round > 3) {
                break;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop carries on.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Hands an intent to the service it names, building the service the first time. */
    void deliver(Intent intent) {
        // Intents must name a component; one without a component throws NullPointerException here.
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.get().onStartCommand(intent, 0, ++startId);
            return;
        }
        ServiceController<? extends Service> service = running.get(name);
        try {
            // The first intent for a class builds and creates the service with that intent; later
            // intents reuse it.
            if (service == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(cls, intent).create();
                running.put(name, service);
                if (service.get() instanceof IntentService) {
                    // Reads IntentService's private looper field so that pump can idle the queue
                    // this service works on.
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    serviceLoopers.add((Looper) field.get(service.get()));
                }
            }
        } catch (ReflectiveOperationException e) {
            // A failed class or field lookup fails the test.
            throw new AssertionError(e);
        }
        // Makes this the service's current intent, then calls onStartCommand with flags 0 and the
        // next id.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    ActivityController<MainActivity> launcher() {
        // setup takes the activity through create, start and resume and makes it visible; pump
        // then runs what its startup queued.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        return launcher;
    }

    /** Taps the launcher's row for a screen and starts the screen with the intent the tap sent. */
    ActivityController<? extends Activity> open(Activity launcher, String screen) {
        // Looks up the string named after the screen plus "_activity_title". An unknown name
        // yields id 0, and getString then throws.
        int titleId = app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName());
        String title = app.getString(titleId);
        AdapterView<?> list = findList(launcher.getWindow().getDecorView());
        int position = -1;
        // There is no break, so if several rows match the title, the last one is tapped.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(String.valueOf(list.getItemAtPosition(i)))) {
                position = i;
            }
        }
        assertTrue(screen + " is listed in the launcher", position >= 0);
        // The view passed is null; the click carries only the position and the row id.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        // Takes the intent the tap started; nothing launches it, so the activity is built below
        // from this intent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(intent);
        // The tapped row must start the activity class named after the screen.
        assertEquals(PACKAGE + screen, intent.getComponent().getClassName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(PACKAGE + screen);
            // Building with the tap's intent gives the screen the extras that the launcher put in
            // it.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            pump();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Searches depth-first in child order, starting with the view itself. Returns the first
     * AdapterView found, or null if there is none.
     */
    private static AdapterView<?> findList(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AdapterView<?> found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
