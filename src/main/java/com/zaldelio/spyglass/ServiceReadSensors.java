/*
 * Runs a started (not bound) service that, while alive, repeats a logging tick every five seconds
 * on a handler. Its static registry lets other code receive the service instance once onCreate has
 * finished. A static field exposes the running instance until onDestroy clears it. Start and Stop
 * are thin wrappers around startService and stopService.
 */
package com.zaldelio.spyglass;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class ServiceReadSensors extends Service {

    public static ServiceReadSensors instance = null;

    private final int runTime = 5000;
    private Handler handler;
    private Runnable runnable;

    /**
     * Static, so listeners can register before the service exists; only those registered before
     * onCreate receive onStarted for that instance.
     */
    private static final List<ServiceReadSensorsListener> serviceReadSensorsListeners = new ArrayList<>();

    public interface ServiceReadSensorsListener {
        void onStarted(final ServiceReadSensors service);
    }

    @Override
    public void onCreate() {
        SGLog.d("ServiceReadSensors: onCreate");
        super.onCreate();
        instance = this;
        // A no-argument Handler binds to the current thread's looper, which is the main thread for
        // a service's onCreate.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                SGLog.d("ServiceReadSensors: update");
                // The runnable reposts itself, so the tick continues until onDestroy removes it.
                handler.postDelayed(this, runTime);
            }
        };
        handler.post(runnable);
        for (final ServiceReadSensorsListener serviceReadSensorsListener : serviceReadSensorsListeners) {
            serviceReadSensorsListener.onStarted(this);
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        SGLog.d("ServiceReadSensors: onStartCommand: " + startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        SGLog.d("ServiceReadSensors: onDestroy");
        if (handler != null)
            handler.removeCallbacks(runnable);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means clients cannot bind; the service is used only through Start and
        // Stop.
        return null;
    }

    public static void Start(final Context context) {
        SGLog.d("ServiceReadSensors: Start");
        context.startService(new Intent(context, ServiceReadSensors.class));
    }

    public static void Stop(final Context context) {
        SGLog.d("ServiceReadSensors: Stop");
        context.stopService(new Intent(context, ServiceReadSensors.class));
    }

    public static void Pause() {
        SGLog.d("ServiceReadSensors: Pause");
    }

    public static void Resume() {
        SGLog.d("ServiceReadSensors: Resume");
    }

    public static void AddServiceReadSensorsListener(final ServiceReadSensorsListener serviceReadSensorsListener) {
        SGLog.d("ServiceReadSensors: AddServiceReadSensorsListener");
        // The contains check keeps each listener registered at most once, so it is notified once
        // per onCreate.
        if (!serviceReadSensorsListeners.contains(serviceReadSensorsListener))
            serviceReadSensorsListeners.add(serviceReadSensorsListener);
    }

    public static void RemoveServiceReadSensorsListener(final ServiceReadSensorsListener serviceReadSensorsListener) {
        SGLog.d("ServiceReadSensors: RemoveServiceReadSensorsListener");
        serviceReadSensorsListeners.remove(serviceReadSensorsListener);
    }
}
