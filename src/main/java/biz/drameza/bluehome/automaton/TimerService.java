package biz.drameza.bluehome.automaton;

import biz.drameza.log.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
This class acts as a wrapper for a large number of timed tasks of different type.
Mainly these tasks are controls where their dedicated controller can acquire a Runnable
implementation which then can be passed to this class to be executed on a certain schedule.

Typical use:        Execute Control.read() for a certain control at regular intervals
Secondary use:      Schedule a task and be able to cancel it if required
*/
public class TimerService {

    /**
     * Created on the first getInstance() call.
     */
    private static TimerService instance;

    private ScheduledExecutorService scheduleTaskExecutor;

    // Map to hold different types of tasks. Key is the UID of the task holder
    private Map<String, ScheduledFuture<?>> tasks = null;

    private TimerService() {
        // A single thread runs every task in turn, so a long run delays all the others.
        scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
        tasks = new HashMap<>();
    }

    public static TimerService getInstance() {
        if (instance==null) instance = new TimerService();
        return instance;
    }

    /**
     * Scheduling an existing uid replaces the previous task. A shut-down executor is replaced with
     * a new one.
     */
    public void scheduleAtFixedRate(String uid, Runnable command,
                                    long initialDelay, long period, TimeUnit unit) {
        // De-schedule already active task
        cancelTask(uid, false);
        // Initialise thread pool executor if not done already or shutdown too early
        if (scheduleTaskExecutor.isShutdown())
            scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
        ScheduledFuture<?>task = scheduleTaskExecutor.scheduleAtFixedRate(command, initialDelay, period, unit);
        // Only the latest future per uid is kept.
        tasks.put(uid, task);
    }

    public boolean cancelTask(String uid, boolean mayInterruptIfRunning) {
        ScheduledFuture<?> task = tasks.get(uid);
        if (task == null) return false;
        // With mayInterruptIfRunning false, a run already in progress finishes before the cancel
        // takes effect.
        task.cancel(mayInterruptIfRunning);
        tasks.remove(uid);
        Log.i("Cancelled task with UID " + uid);
        return true;
    }

    public void shutdown() {
        // Periodic tasks stop after shutdown, but their futures stay in the map until cancelTask
        // removes them.
        scheduleTaskExecutor.shutdown();
    }
}
