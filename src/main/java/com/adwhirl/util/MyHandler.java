package com.adwhirl.util;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * Runs delayed tasks in order of their start time and can pause / resume handling them.
 * Pending tasks are shifted by the time spent paused.
 *
 * Does not extend Handler.
 */
public class MyHandler {
    private final String TAG = "MyHandler";

    /**
     * Raw queue ordered by timeToStart, earliest at the head. It is guarded by its own monitor as
     * well as by the instance lock.
     */
    private final PriorityQueue<DelayedRunnable> orderedRunnables;
    private final Handler osHandler;
    /**
     * True while dutyRunnable is posted or running. It is cleared when the loop stops on pause or
     * an empty queue, so postDelayed or resume must post it again.
     */
    private boolean isOnDuty;
    private final Runnable dutyRunnable; // This triggered from the handler. Sole job is to look for actions to run.
    public boolean isPaused;
    private long timePaused;

    public MyHandler() {
        orderedRunnables = new PriorityQueue<>(10, new DelayedRunnableComparator());
        isPaused = false;
        // Binds to the looper of the constructing thread, so the duty loop and every user task run
        // on that thread.
        osHandler = new Handler();
        isOnDuty = false;
        dutyRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isOnDuty)
                    throw new AssertionError("MyHandler invalid runnable state");

                // While paused the loop stops instead of polling. resume() restarts it. The check
                // holds the instance lock, so a resume() from another thread cannot re-arm the
                // loop between the check and the flag being cleared.
                synchronized (MyHandler.this) {
                    if (isPaused) {
                        Log.d(TAG, "Still in pause");

                        isOnDuty = false;
                        return;
                    }
                }

                DelayedRunnable action = null;

                synchronized (orderedRunnables) {
                    if (orderedRunnables.isEmpty()) {
                        Log.d(TAG, "Tasks list is empty");
                        isOnDuty = false;
                        return;
                    }

                    long idleMsecs = getMinimumIdleTime();
                    if (idleMsecs == 0) {
                        Log.d(TAG, "Executing runnable");
                        action = orderedRunnables.poll();
                        // Re-posted before the user task runs, so each message runs at most one
                        // task and the next due task follows.
                        osHandler.post(dutyRunnable); // This will queue continuous maintenance after the run
                    }
                    else {
                        Log.d(TAG, "Runnable scheduled to run in " + idleMsecs);
                        osHandler.postDelayed(dutyRunnable, idleMsecs); // This will maintain the run
                    }
                }

                // Runs outside the queue lock, so the task may post or remove tasks itself.
                if (action != null) action.userRunnable.run();
            }
        };
    }

    public synchronized void postDelayed(Runnable runnable, long delayMSecs) {
        Log.d(TAG, "Storing delayed task to queue, delay = " + delayMSecs);

        // Add a runnable to the list pointing to the given runnable.
        long uptime = SystemClock.uptimeMillis() + delayMSecs;

        synchronized (orderedRunnables) {
            orderedRunnables.add(new DelayedRunnable(runnable, uptime));

            // When an action is added, we wake to continue taking care of the duty
            ensureOnDuty();

            Log.d(TAG, "Delayed task stored");
        }
    }

    /**
     * Matches by identity, removing every entry for that runnable. Null clears all. An already
     * posted loop ends by itself when it finds the queue empty.
     */
    public synchronized void removeCallbacks(Runnable detachFromThisRunnable) {
        Log.d(TAG, "MyHandler.RemoveCallbacks()");


        synchronized (orderedRunnables) {
            // Delete 0 or more objects from the list who point to the given runnable
            if (detachFromThisRunnable != null) {
                for (Iterator<DelayedRunnable> iterator = orderedRunnables.iterator(); iterator.hasNext(); ) {
                    DelayedRunnable action = iterator.next();

                    if (action.userRunnable == detachFromThisRunnable) {
                        iterator.remove();
                    }
                }
            }

            // detachFromThisRunnable == null --> Remove all
            else {
                orderedRunnables.clear();
            }
        }
    }

    public synchronized void pause() {
        Log.d(TAG, "MyHandler.pause()");

        if (isPaused) {
            Log.e(TAG, "MyHandler.pause() was called in Paused State. Check logic"); // sanity. Should never happen.
            return;
        }

        isPaused = true;
        // Used by resume() to shift deadlines. For example, a task due at 5000 that is paused at
        // 3000 and resumed at 4000 becomes due at 6000.
        timePaused = SystemClock.uptimeMillis(); // We don't want the Runnables to run while paused.
    }

    /**
     * Resumes scheduling of tasks.
     */
    public synchronized void resume() {
        Log.d(TAG, "MyHandler.resume()");

        if (!isPaused) {
            Log.e(TAG, "MyHandler.resume() was called but the handler is not paused. Check logic"); // sanity. Should never happen.
            return;
        }

        long timeShift = SystemClock.uptimeMillis() - timePaused;
        if (timeShift < 0) throw new AssertionError("MyHandler turned back time...");

        synchronized (orderedRunnables) {
            if (!orderedRunnables.isEmpty()) {
                //Offset all pending actions 'timeToStart' by the time spent paused
                if (timeShift > 0) {
                    // Every element gets the same shift, so their relative order holds and the
                    // heap stays valid without re-inserting.
                    for (Iterator<DelayedRunnable> iterator = orderedRunnables.iterator(); iterator.hasNext(); ) {
                        DelayedRunnable action = iterator.next();
                        action.timeToStart += timeShift;
                    }
                }

                // Make sure that if there are pending delayed actions, we are on duty to execute them
                ensureOnDuty();
            }
        }

        isPaused = false;
    }

    // === PRIVATE === //
    /**
     * Tells how much time until the next Runnable is scheduled to start.
     */
    private long getMinimumIdleTime() {
        // Callers must ensure the queue is not empty. Overdue tasks give 0.
        DelayedRunnable top = orderedRunnables.peek();
        long diff = top.timeToStart - SystemClock.uptimeMillis();

        Log.d(TAG, "getMinimumIdleTime(): " + diff);

        if (diff > 0)
            return diff;

        return 0;
    }

    /**
     * Both callers hold the queue lock with the queue non-empty. Removing before posting keeps at
     * most one pending copy of dutyRunnable.
     */
    private synchronized void ensureOnDuty() {
        isOnDuty = true;

        /**
         * At the beginning of each cycle, if already dutying, we simply reset it, this way we oblige it to see a newly
         * inserted Runnable, who might need to be run before the current timer triggers.
         */

        osHandler.removeCallbacks(dutyRunnable);
        osHandler.postDelayed(dutyRunnable, getMinimumIdleTime());
    }

    private static class DelayedRunnable {
        long timeToStart;
        final Runnable userRunnable;

        DelayedRunnable(Runnable userRunnable, long timeToStart) {
            this.userRunnable = userRunnable;
            this.timeToStart = timeToStart;
        }
    }

    private static class DelayedRunnableComparator implements Comparator<DelayedRunnable> {
        public int compare(DelayedRunnable obj1, DelayedRunnable obj2) {
            // Positive when obj1 starts later, which puts the earliest deadline at the queue head.
            long diff = obj1.timeToStart - obj2.timeToStart;
            return (int) diff; // WARNING - Overflow might occur
        }
    }
}
