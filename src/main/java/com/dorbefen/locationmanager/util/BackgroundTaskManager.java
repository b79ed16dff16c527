package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/** Keeps the CPU awake, with a partial wake lock, while a background task runs. */
public class BackgroundTaskManager {
    /**
     * Each lock releases itself after 60 s even if its task is never stopped.
     */
    private static final long MAX_TASK_MS = 60000;
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();
    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    /** Starts a task and returns its id. */
    public synchronized int startBackgroundTask(Context context) {
        // Ids count up from 1 per instance, so live tasks never share an id.
        int taskId = ++lastTaskId;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "TSLocationManager:task" + taskId);
        wakeLock.acquire(MAX_TASK_MS);
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // A lock past its timeout is no longer held, and releasing it would throw. Unknown or
        // repeated ids do nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
