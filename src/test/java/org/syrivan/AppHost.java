/*
 * Test-side helpers that play the host's part. They start the stub servers, run started services
 * until they stop themselves, poll the paused main looper, build GPS fixes, and hold AsyncTasks
 * back and release them later. Everything posted to the main thread runs only when idle is called,
 * so waitFor and runStartedServices mix idling with real sleeps while background threads run.
 * holdAsyncTasks must be paired with releaseAsyncTasks, which restores the thread-pool executor.
 */
package org.syrivan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the Android host's part that Robolectric leaves out: the replacement servers of stubs/
 * are started, and each service the app starts is run the way Android runs it.
 */
public final class AppHost {
    /**
     * Only static helpers; no instances are made.
     */
    private AppHost() {
    }

    /**
     * As on Android, a ResultReceiver hands its result to its own Handler (the UI thread here);
     * Robolectric's default shadow calls it on the sending (service) thread. Without a
     * Handler it is called at once, as on Android. Registered for all
     * tests in robolectric.properties.
     */
    @Implements(ResultReceiver.class)
    public static class HandlerResultReceiver {
        /**
         * Robolectric injects the ResultReceiver being shadowed here.
         */
        @RealObject private ResultReceiver real;

        @Implementation
        protected void send(final int code, final Bundle data) {
            // onReceiveResult is protected, so it is called by reflection with its exact parameter
            // types.
            Runnable receive = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                    ClassParameter.from(int.class, code), ClassParameter.from(Bundle.class, data));
            // When the receiver has a Handler, the result is only delivered once that handler's
            // looper is idled, so callers must idle after a service sends a result.
            Handler handler = ReflectionHelpers.getField(real, "mHandler");
            if (handler != null) handler.post(receive);
            else receive.run();
        }
    }

    public static void startServers() {
        stubs.StubServer.start();
    }

    /** Runs every service started since the last call, each until it stops itself. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains the queue of started services, including any started by the services run here.
        // Each is created and then given startCommand with flags 0 and startId 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            final Service service = controller.get();
            // A service that never stops itself makes waitFor fail after its timeout. destroy then
            // runs onDestroy before the next intent is read.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return shadowOf(service).isStoppedBySelf();
                }
            });
            controller.destroy();
        }
        // This final idle delivers anything that results or onDestroy posted to the main looper.
        idle();
    }

    /** Idles the main looper until the condition holds (background threads are real). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 20-second deadline. Each round idles first, so the condition sees posted work, then
        // sleeps 20 ms so background threads can move on. Exceptions thrown by the condition
        // propagate to the test.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    /** A GPS fix at the given place, taken now. */
    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the wall-clock time; all other Location fields keep their defaults.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Holds the AsyncTasks started from now on, so a screen can be recreated before they run. */
    public static List<Runnable> holdAsyncTasks() {
        List<Runnable> held = new ArrayList<Runnable>();
        // Using held::add as the executor queues each task instead of running it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    public static void releaseAsyncTasks(List<Runnable> held) {
        // The executor is restored first. The held tasks then go to the real pool in the order
        // they were held, and anything they post back still needs idle.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (Runnable task : held) AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
