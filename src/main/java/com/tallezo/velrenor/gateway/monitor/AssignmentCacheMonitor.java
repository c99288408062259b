/*
 * A background sweeper runs on a one-thread executor and removes assignment content entries and
 * class entries whose last access is older than CLEANUP_TIMEOUT. The thread waits on the shared
 * static lock for up to SLEEP milliseconds, or until wakeUp or stopService notifies it, and then
 * sweeps while still holding the lock. The run flag, the waiting and the sweep all synchronize on
 * that one lock. startService must be called first; before that, getInstance returns null and
 * stopService does nothing.
 */
package com.tallezo.velrenor.gateway.monitor;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * This monitoring thread service will run in the background and remove
 * assignment cache entries that have not been accessed within the
 * cleanup timeout.
 */
public class AssignmentCacheMonitor implements Runnable {         
    /**
     * 1800000 ms is 30 minutes of idle time before an entry is removed.
     */
    public static final long CLEANUP_TIMEOUT = 1800000;
    
    /**
     * 360000 ms is 6 minutes between sweeps.
     */
    private static final long SLEEP = 360000; 
    
    public static Object lock = new Object();
    private static AssignmentCacheMonitor monitor = null;
    
    /* The thread keeps running while this is true. */
    private boolean run = true;
    private static ExecutorService service;
    
    /**
     * Start the service.
     */
    public static AssignmentCacheMonitor startService() {
        if (monitor == null) {
            // The monitor field stays set after stopService, so a later call to startService
            // returns the stopped instance and starts no new thread.
            monitor = new AssignmentCacheMonitor();            
            service = Executors.newFixedThreadPool(1);
            service.execute(monitor);
        }
        return monitor;
    }
    
    /**
     * Get the instance running this service
     */
    public static AssignmentCacheMonitor getInstance() {
        return monitor;
    }

    protected AssignmentCacheMonitor() {}
    
    /**
     * wait releases the lock while sleeping, which lets wakeUp and stopService acquire it. The run
     * check after waking means a stop request ends the loop without a final sweep, and an
     * interrupt also ends the thread.
     */
    public void run() {
        while (isRun()) {
            synchronized(lock) {
                try {
                    // wait can return before SLEEP elapses, either on notify or spuriously, so a
                    // sweep may come earlier than 6 minutes.
                    lock.wait(SLEEP);
                    if (isRun()) {
                        process();
                    }    
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    setRun(false);
                    return;
                }
            }
        }
    }
    
    private void process() {
        // The lock is re-entered here because run already holds it; the extra synchronization only
        // matters if process is called from elsewhere.
        synchronized (lock) {
            // get the cache
            AssignmentCache cache = AssignmentCache.getInstance();
            
            // remove entries that have not been accessed within the cleanup
            // timeout, or whose access time cannot be read
            Set<Map.Entry<Long, AssignmentContentCacheBean>> contentEntries = cache.assignmentContentEntrySet(); 
            for (Iterator<Map.Entry<Long, AssignmentContentCacheBean>> contentCtr = contentEntries.iterator(); contentCtr.hasNext();) {
                Map.Entry<Long, AssignmentContentCacheBean> entry = contentCtr.next();
                try {
                    // For example, an entry last accessed at 1000 is removed once the clock passes
                    // 1801000.
                    if (System.currentTimeMillis() - entry.getValue().getAccessTime() > CLEANUP_TIMEOUT) {
                        contentCtr.remove();
                    }
                } catch (Exception e) {
                    // An entry whose access time cannot be read, for example because its value is
                    // null, is dropped rather than kept forever.
                    contentCtr.remove();
                    e.printStackTrace();
                }
            }
           
            Set<Map.Entry<Long, ClassAssignmentCacheBean>> assignmentEntries = cache.classAssignmentEntrySet(); 
            for (Iterator<Map.Entry<Long, ClassAssignmentCacheBean>> assignmentCtr = assignmentEntries.iterator(); assignmentCtr.hasNext();) {
                Map.Entry<Long, ClassAssignmentCacheBean> entry = assignmentCtr.next();
                try {
                    if (System.currentTimeMillis() - entry.getValue().getAccessTime() > CLEANUP_TIMEOUT) {
                        assignmentCtr.remove();
                    }
                } catch (Exception e) {
                    assignmentCtr.remove();
                    e.printStackTrace();
                }
            }
        }
    }
    
    private boolean isRun() { return run; }
    
    private void setRun(boolean run) { 
        synchronized (lock) {
            this.run = run; 
        }
    }
    
    /**
     * Wakes the waiting thread so a sweep runs now instead of at the end of the current sleep.
     */
    public static void wakeUp() {
        synchronized(lock) {
            lock.notify();
        }
    }
    
    /*
     * Stop the service.
     */
    public static void stopService() {
        synchronized(lock) {
            AssignmentCacheMonitor theInstance = getInstance();
            if ((theInstance != null) && theInstance.isRun()) {
                // The flag is cleared before notify, so the woken thread sees false and returns.
                // Calling shutdown then lets the executor end once run returns.
                theInstance.setRun(false);
                lock.notify();
                service.shutdown();
            }
        }
    }
}
