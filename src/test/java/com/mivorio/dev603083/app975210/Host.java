/*
 * Plays the Android system's part in Robolectric tests. The constructor registers the binders of
 * bindable services. step() then drains the main looper and the queues of started and stopped
 * services: it creates each service class once, delivers onStartCommand with rising start ids, and
 * destroys services that were stopped or stopped themselves. runUntil, settle and advance repeat
 * step() against wall-clock or looper time. The services and lastStartIds maps are the state that
 * all of these share. ManagedDialogs is a separate activity shadow.
 */
package com.mivorio.dev603083.app975210;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric: runs the services that the app starts (one instance of
 * each, as Android keeps them), hands bound clients the binders of the services they bind, and
 * runs the main looper while the app's background work goes on.
 */
final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by service class. A class stays here from creation until stop() destroys
     * it, so running() returning null means the service was destroyed or never created.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id last delivered to each class, kept after destruction. stoppedItself() uses it
     * to judge whether stopSelf(id) names the latest start.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for all classes, so ids rise across services: starting A, then B, then A gives
     * ids 1, 2 and 3.
     */
    private int startIds;

    /** A host with mounted storage whose bindable services are created up front, so that binding hands their binders. */
    @SafeVarargs
    Host(Class<? extends Service>... bindable) {
        // Storage is mounted by default; a test may change the state afterwards, as
        // SetRingtoneServiceTest does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Must run before the registrations below, because it swaps in a new map, and entries put
        // into the old one would be lost.
        bindByComponent();
        for (Class<? extends Service> cls : bindable) {
            // Created through service(), so a later start of the same class reaches this instance
            // instead of a second one.
            Service service = service(cls, new Intent(app, cls));
            IBinder binder = service.onBind(new Intent(app, cls));
            ComponentName component = new ComponentName(app, cls);
            // Registered under an intent holding only the component, which is exactly the key the
            // replaced map falls back to.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
        }
    }

    /**
     * Robolectric hands every bind of an intent it does not know the one binder registered last;
     * this makes a bind hand the binder registered for the service class that its intent names.
     */
    private static void bindByComponent() {
        try {
            // Replaces the shadow's private bind-data map. Only getOrDefault is overridden, so
            // plain get and put still match intents exactly.
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            field.setAccessible(true);
            field.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()), new HashMap<Object, Object>() {
                @Override
                public Object getOrDefault(Object key, Object fallback) {
                    // Reduces the key to its component. An intent with an action or extras then
                    // still finds the entry that the constructor registered for its class.
                    Intent byComponent = new Intent().setComponent(((Intent.FilterComparison) key).getIntent().getComponent());
                    Object data = containsKey(key) ? get(key) : get(new Intent.FilterComparison(byComponent));
                    // A key whose stored value is null also yields the fallback.
                    return data != null ? data : fallback;
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls, Intent intent) {
        // Created with the first intent seen, whether from a bind in the constructor or a start in
        // step(). Later intents for the class never recreate it.
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs only onCreate; onStartCommand is left to step().
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    <T extends Service> T running(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper and delivers started services once, returning whether anything ran. */
    boolean step() {
        // Idles first, so that posted work which calls startService or stopService has queued its
        // intents before they are drained.
        shadowOf(Looper.getMainLooper()).idle();
        boolean ran = false;
        Intent intent;
        // Started intents are delivered in order. A class not yet created is created with the
        // intent that starts it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ran = true;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = service(cls, intent);
                // The id is recorded before onStartCommand, so a stopSelf(id) made inside that
                // call already compares against it.
                lastStartIds.put(cls, ++startIds);
                service.onStartCommand(intent, 0, startIds);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // A stopService destroys the tracked service whose class has the intent's class name.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ran = true;
            stop(intent.getComponent().getClassName());
        }
        // Iterates over a copy, because stop() removes entries from the map.
        for (Class<?> cls : services.keySet().toArray(new Class[0])) {
            if (stoppedItself(cls)) {
                stop(cls.getName());
                ran = true;
            }
        }
        // Idles again, so that work posted by onStartCommand or onDestroy runs within this same
        // step.
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }

    /**
     * Whether a service stopped itself as Android would take it: stopSelf(), or stopSelf(id) with
     * the id of its latest start. An older id is forgotten, as Android ignores it.
     */
    private boolean stoppedItself(Class<?> cls) {
        Service service = services.get(cls).get();
        if (!shadowOf(service).isStoppedBySelf()) {
            return false;
        }
        int id = shadowOf(service).getStopSelfId();
        Integer last = lastStartIds.get(cls);
        // An id of 0 is taken as plain stopSelf(). A class with no recorded start was only bound.
        // Otherwise the ids must match: with last start 5, stopSelf(5) stops the service and
        // stopSelf(3) does not.
        if (id == 0 || last == null || id == last) {
            return true;
        }
        // Clears the shadow's private flag and id, so the stale request is not seen again on the
        // next step and a later stopSelf(id) is judged on its own.
        try {
            Object shadow = shadowOf(service);
            Field stopped = ShadowService.class.getDeclaredField("selfStopped");
            stopped.setAccessible(true);
            stopped.setBoolean(shadow, false);
            Field stopId = ShadowService.class.getDeclaredField("stopSelfId");
            stopId.setAccessible(true);
            stopId.setInt(shadow, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    /**
     * Destroys and forgets the service of that class name; a name not tracked does nothing.
     */
    private void stop(String className) {
        for (Class<?> cls : services.keySet().toArray(new Class[0])) {
            if (cls.getName().equals(className)) {
                services.remove(cls).destroy();
            }
        }
    }

    /** Runs the host until the condition holds, failing after the timeout. */
    void runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The condition is checked before each step, so one already true returns at once. The
        // timeout uses wall-clock time because background threads do the work.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the host waited " + timeoutMillis + " ms in vain");
            }
            // Sleeps only when a step did nothing, which gives background threads time to
            // progress.
            if (!step()) {
                sleep(10);
            }
        }
    }

    /** Runs the host until nothing has happened for the given quiet time. */
    void settle(long quietMillis) {
        // Any busy step restarts the quiet period. With quietMillis 200 and a busy step at 150 ms,
        // the method returns no earlier than 350 ms.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMillis) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else {
                sleep(10);
            }
        }
    }

    /** Lets the given time pass on the main looper's clock (timers, playback). */
    void advance(long millis) {
        // Moves the main looper's fake clock, running delayed messages that fall due, then steps
        // once to deliver any services they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        step();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing; the calling loops keep going until
            // their own deadline.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * An activity's managed dialogs as Android keeps them (Robolectric's own stand-in prepares a
     * dialog only once, removes none and keeps none across a recreation): each showDialog prepares
     * the dialog again, removeDialog dismisses it, and the activity saves and restores them;
     * getDialogById gives the activity's own dialog of that id.
     * Named in robolectric.properties, so that every test has it.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        private Real real() {
            return Reflector.reflector(Real.class, realActivity);
        }

        /**
         * The one-argument form goes through the two-argument form with null args.
         */
        @Implementation
        protected void showDialog(int id) {
            real().showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return real().showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            real().removeDialog(id);
        }

        /**
         * Reads Activity's private mManagedDialogs, a SparseArray of records each holding mDialog.
         * Returns null before any dialog was shown or when the id is absent.
         */
        @Override
        public Dialog getDialogById(int id) {
            SparseArray<?> dialogs = ReflectionHelpers.getField(realActivity, "mManagedDialogs");
            Object managed = dialogs == null ? null : dialogs.get(id);
            return managed == null ? null : ReflectionHelpers.getField(managed, "mDialog");
        }
    }
}
