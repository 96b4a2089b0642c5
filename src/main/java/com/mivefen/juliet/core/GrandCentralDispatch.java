package com.mivefen.juliet.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Priority based dispatch system for background tasks, with helpers for
 * posting tasks to the UI thread.
 */
public class GrandCentralDispatch {
    private static final int PRIORITY_HIGH = 1;
    private static final int PRIORITY_LOW = 0;
    private static PriorityBlockingQueue<Dispatchable> queue;
    private static Handler uiHandler;
    private static final int NUM_BACKGROUND_THREADS;
    private static Thread[] dispatchThreads;
    private static HandlerThread asyncHandlerThread;
    private static Handler asyncHandler;

    static {
        // Orders only by priority. PriorityBlockingQueue makes no order guarantee among equal
        // elements, so same-priority tasks are not necessarily run first-in first-out. The
        // capacity of 50 is only initial; the queue grows as needed.
        queue = new PriorityBlockingQueue<Dispatchable>(50, new Comparator<Dispatchable>() {
            @Override
            public int compare(Dispatchable lhs, Dispatchable rhs) {
                return rhs.priority - lhs.priority;
            }
        });
        uiHandler = new Handler(Looper.getMainLooper());
        // One and a half workers per processor, truncated, and never fewer than 3: 4 cores gives
        // 6, 1 core gives 3.
        NUM_BACKGROUND_THREADS = Math.max((int) (Runtime.getRuntime().availableProcessors() * 1.5f) , 3);
        dispatchThreads = new Thread[NUM_BACKGROUND_THREADS];
        // This single thread only holds delayed posts until they are due. The tasks themselves run
        // on the dispatch threads.
        asyncHandlerThread = new HandlerThread("asyncHandlerThread");
        asyncHandlerThread.start();
        asyncHandler = new Handler(asyncHandlerThread.getLooper()) {
            // Overriding dispatchMessage means a due callback never runs on this thread; it is
            // moved into the priority queue instead. The cast needs every post to asyncHandler to
            // be a Dispatchable, which the methods of this class keep.
            @Override
            public void dispatchMessage(Message msg) {
                queue.add((Dispatchable)msg.getCallback());
            }
        };
        // Workers start when the class is first used and never exit on their own.
        for (int i = 0; i < dispatchThreads.length; i++) {
            dispatchThreads[i] = new DispatchThread();
            dispatchThreads[i].start();
        }
    }

    private static void setPriority(Dispatchable dispatchable, int priority) {
        int waiting = 0;
        Iterator<Dispatchable> iterator = queue.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == dispatchable) {
                iterator.remove();
                waiting++;
            }
        }
        dispatchable.priority = priority;
        for (int i = 0; i < waiting; i++) {
            queue.add(dispatchable);
        }
    }

    /**
     * Runs high priority tasks in a background thread.
     * @param dispatchable the Dispatchable to run in the background
     */
    public static void runInBackgroundHigh(Dispatchable dispatchable) {
        // Priority is a field of the task object, so posting the same instance again overwrites
        // the priority and tag of any copy still waiting.
        setPriority(dispatchable, PRIORITY_HIGH);
        queue.add(dispatchable);
    }

    /**
     * Runs high priority tasks with a delay in a background thread.
     * @param dispatchable the Dispatchable to run in the background
     * @param delay the delay in milliseconds before running
     */
    public static void runInBackgroundHighDelayed(final Dispatchable dispatchable, final long delay) {
        setPriority(dispatchable, PRIORITY_HIGH);
        // Posted without a token, so only cancelAllBackground(Dispatchable) or the no-argument
        // form can remove it before it is due.
        asyncHandler.postDelayed(dispatchable, delay);
    }

    /**
     * Runs high priority tasks with a provided tag in a background thread.
     * @param dispatchable the Dispatchable to run in the background
     * @param tag a String for identification purposes
     */
    public static void runInBackgroundHigh(Dispatchable dispatchable, String tag) {
        setPriority(dispatchable, PRIORITY_HIGH);
        dispatchable.tag = tag;
        queue.add(dispatchable);
    }

    /**
     * Runs high priority tasks with a provided tag with a delay in a background thread.
     * @param dispatchable the Dispatchable to run in the background
     * @param tag a String for identification purposes
     * @param delay the delay in milliseconds before running
     */
    public static void runInBackgroundHighDelayed(final Dispatchable dispatchable, String tag, final long delay) {
        setPriority(dispatchable, PRIORITY_HIGH);
        dispatchable.tag = tag;
        // The tag doubles as the message token. That lets cancelAllBackground(String) remove the
        // post before it reaches the queue.
        asyncHandler.postAtTime(dispatchable, tag, SystemClock.uptimeMillis() + delay);
    }

    /**
     * Runs low priority tasks in a background thread.
     * @param dispatchable the Dispatchable to run in the background
     */
    public static void runInBackgroundLow(Dispatchable dispatchable) {
        setPriority(dispatchable, PRIORITY_LOW);
        queue.add(dispatchable);
    }

    /**
     * Runs low priority tasks with a delay in a background thread.
     * @param dispatchable the Dispatchable to run in the background
     * @param delay the delay in milliseconds before running
     */
    public static void runInBackgroundLowDelayed(final Dispatchable dispatchable, final long delay) {
        setPriority(dispatchable, PRIORITY_LOW);
        asyncHandler.postDelayed(dispatchable, delay);
    }

    /**
     * Runs low priority tasks with a provided tag in a background thread.
     * @param dispatchable the Dispatchable to run in the background
     * @param tag a String for identification purposes
     */
    public static void runInBackgroundLow(Dispatchable dispatchable, String tag) {
        setPriority(dispatchable, PRIORITY_LOW);
        dispatchable.tag = tag;
        queue.add(dispatchable);
    }

    /**
     * Runs low priority tasks with a provided tag with a delay in a background thread.
     * @param dispatchable the Dispatchable to run in the background
     * @param tag a String for identification purposes
     * @param delay the delay in milliseconds before running
     */
    public static void runInBackgroundLowDelayed(final Dispatchable dispatchable, String tag, final long delay) {
        setPriority(dispatchable, PRIORITY_LOW);
        dispatchable.tag = tag;
        asyncHandler.postAtTime(dispatchable, tag, SystemClock.uptimeMillis() + delay);
    }

    /**
     * Cancels any and all background tasks that match the given Dispatchable
     * @param dispatchable the Dispatchable to remove from the background queue
     */
    public static void cancelAllBackground(Dispatchable dispatchable) {
        // Only tasks not yet started are cancelled; a task a worker has already taken keeps
        // running. removeCallbacks matches by identity.
        asyncHandler.removeCallbacks(dispatchable);
        // The queue's iterator works on a snapshot, so removing through the queue while iterating
        // does not throw.
        Iterator<Dispatchable> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Dispatchable item = iterator.next();
            if (item == dispatchable) {
                // The iterator removes this exact instance from the queue.
                iterator.remove();
            }
        }
    }

    /**
     * Cancels any and all background tasks matching the tag
     * @param tag the String tag to remove
     */
    public static void cancelAllBackground(String tag) {
        // tag must not be null, since the loop below calls tag.equals.
        asyncHandler.removeCallbacksAndMessages(tag);
        Iterator<Dispatchable> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Dispatchable item = iterator.next();
            if (tag.equals(item.tag)) {
                queue.remove(item);
            }
        }
    }

    /**
     * Cancel all current background tasks
     */
    public static void cancelAllBackground() {
        // A null token removes every pending callback and message on asyncHandler.
        asyncHandler.removeCallbacksAndMessages(null);
        queue.clear();
    }

    /**
     * Runs a task on the UI thread
     * @param dispatchable the Dispatchable to run on the UI thread
     */
    public static void runOnUiThread(final Dispatchable dispatchable) {
        uiHandler.post(dispatchable);
    }

    /**
     * Runs a task on the UI thread with a specified delay.
     * @param dispatchable the Dispatchable to run on the UI thread
     * @param delay the delay in milliseconds before running
     */
    public static void runOnUiThreadDelayed(final Dispatchable dispatchable, long delay) {
        uiHandler.postDelayed(dispatchable, delay);
    }

    /**
     * Runs a task on the UI thread.
     * @param dispatchable the Dispatchable to run on the UI thread
     * @param tag a String tag to identify this task
     */
    public static void runOnUiThread(final Dispatchable dispatchable, String tag) {
        // Posted for the current uptime only to attach tag as a token, so
        // cancelAllUiThread(String) can remove it.
        uiHandler.postAtTime(dispatchable, tag, SystemClock.uptimeMillis());
    }

    /**
     * Runs a task on the UI thread with a delay.
     * @param dispatchable the Dispatchable to run on the UI thread
     * @param tag a String tag to identify this task
     * @param delay the delay in milliseconds before running
     */
    public static void runOnUiThreadDelayed(final Dispatchable dispatchable, String tag, long delay) {
        uiHandler.postAtTime(dispatchable, tag, SystemClock.uptimeMillis() + delay);
    }

    /**
     * Removes the specified Dispatchable from running
     * @param dispatchable the Dispatchable to remove from the foreground queue
     */
    public static void cancelAllUiThread(final Dispatchable dispatchable) {
        uiHandler.removeCallbacks(dispatchable);
    }

    /**
     * Removes all tasks from running that match the tag
     * @param tag the String tag to remove
     */
    public static void cancelAllUiThread(String tag) {
        uiHandler.removeCallbacksAndMessages(tag);
    }

    /**
     * Thread to automatically run tasks in the background.
     */
    private static final class DispatchThread extends Thread {
        @Override
        public void run() {
            // Background priority keeps these workers from competing with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                try {
                    // Blocks while the queue is empty. Only InterruptedException is caught, so any
                    // other exception from a task ends this worker for good.
                    Dispatchable dispatchable = queue.take();
                    dispatchable.run();
                } catch (InterruptedException e) {
                    //interrupted while waiting, keep waiting for the next task
                }
            }
        }
    }

    /**
     * Dispatchable abstract class that allows the user to provide a task to be run in the background.
     * <br/>
     */
    public static abstract class Dispatchable implements Runnable {
        /**
         * Defaults to low. Every runInBackground method sets it again before queuing.
         */
        private int priority = PRIORITY_LOW;
        private String tag;
        @Override
        public abstract void run();

        /**
         * Equality is by priority and tag, not identity: two untagged tasks with the same priority
         * are equal.
         */
        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof Dispatchable && priority == ((Dispatchable) o).priority
                    && (tag == null ? ((Dispatchable) o).tag == null : tag.equals(((Dispatchable) o).tag));
        }
    }
}
