/*
 * Runs one daemon thread that calls QuestionCache.clearCache every SLEEP milliseconds (six
 * minutes) until stopService ends its loop. run waits on the shared static lock, so stopService
 * can wake it at once instead of after a full sleep.
 */
package com.tallezo.velrenor.gateway.monitor;

/**
 * Thread that clears the questions of the QuestionCache that were not used for a while.
 */
public class QuestionCacheMonitor implements Runnable {

    private static final long SLEEP = 360000;

    private static final Object lock = new Object();

    private static QuestionCacheMonitor monitor = null;

    private static Thread thread;

    private boolean run = true;

    public static synchronized QuestionCacheMonitor startService() {
        // A monitor that was stopped is replaced by a new monitor and thread, so the service can
        // start again after a stop.
        if (monitor == null || !monitor.run) {
            monitor = new QuestionCacheMonitor();
            thread = new Thread(monitor, "QuestionCacheMonitor");
            thread.setDaemon(true);
            thread.start();
        }
        return monitor;
    }

    public static synchronized void stopService() {
        synchronized (lock) {
            if (monitor != null && monitor.run) {
                monitor.run = false;
                lock.notifyAll();
            }
        }
    }

    public void run() {
        synchronized (lock) {
            while (run) {
                try {
                    lock.wait(SLEEP);
                } catch (InterruptedException e) {
                    return;
                }
                // Checked again after the wait, so a wake caused by stopService does not clear the
                // cache one more time.
                if (run)
                    QuestionCache.clearCache();
            }
        }
    }
}
