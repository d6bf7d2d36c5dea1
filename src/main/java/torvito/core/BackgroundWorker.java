/*
 * execute hands a named task to a shared cached thread pool, calls onBackgroundTask there, then
 * posts the Result to the main looper for onBackgroundResult. Each worker tracks the latest Task
 * token per name, and restartTask flags the earlier token so its result is dropped. Retained
 * objects sit in a static two-level map keyed by activity class name, then by key, and are guarded
 * by locking that map.
 */
package torvito.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs named tasks off the main thread and hands their results back on it. Objects retained
 * here are kept per activity class, so a fragment created again gets them back.
 */
public class BackgroundWorker {

    public interface Callbacks {
        Result onBackgroundTask(String task, Bundle args);

        void onBackgroundResult(String task, Result result);
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Because this map is static, entries outlive any worker or activity instance. Every instance
     * of the same activity class shares one inner map.
     */
    private static final Map<String, Map<String, Object>> retained = new HashMap<>();

    private final String activityName;
    private final ConcurrentHashMap<String, Task> running = new ConcurrentHashMap<>();

    public BackgroundWorker(FragmentActivity activity) {
        this.activityName = activity.getClass().getName();
    }

    public void execute(final String task, final Bundle args, final Callbacks callbacks) {
        final Task current = new Task();
        // put replaces an earlier token of the same name without cancelling it. Calling execute
        // twice with one name therefore delivers both results; only restartTask suppresses the
        // first.
        running.put(task, current);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = callbacks.onBackgroundTask(task, args);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The two-argument remove deletes the entry only if it still maps to this
                        // run's token, so a newer run under the same name keeps its entry.
                        running.remove(task, current);
                        // Cancellation is checked only here, on the main thread. A restarted
                        // task's background work still runs to the end; just its result is
                        // discarded.
                        if (!current.cancelled) {
                            callbacks.onBackgroundResult(task, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Cancels the running task of this name (its result is dropped) and runs it again.
     */
    public void restartTask(String task, Bundle args, Callbacks callbacks) {
        Task previous = running.remove(task);
        if (previous != null) {
            previous.cancelled = true;
        }
        execute(task, args, callbacks);
    }

    public void retain(String key, Object o) {
        synchronized (retained) {
            Map<String, Object> objects = retained.get(activityName);
            if (objects == null) {
                objects = new HashMap<>();
                retained.put(activityName, objects);
            }
            objects.put(key, o);
        }
    }

    public Object getRetained(String key) {
        synchronized (retained) {
            Map<String, Object> objects = retained.get(activityName);
            return objects == null ? null : objects.get(key);
        }
    }

    public void release(String key) {
        synchronized (retained) {
            Map<String, Object> objects = retained.get(activityName);
            if (objects != null) {
                objects.remove(key);
            }
        }
    }

    private static class Task {
        /**
         * volatile because restartTask may set it on one thread while the posted runnable reads it
         * on the main thread.
         */
        volatile boolean cancelled;
    }
}
