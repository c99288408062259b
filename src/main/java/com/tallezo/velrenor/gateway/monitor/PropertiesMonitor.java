/*
 * A background checker runs every SLEEP milliseconds on a one-thread executor. It compares the
 * PROPERTIES_UPDATED system property, read as an epoch-millisecond number, with the update time of
 * the loaded configuration, and reloads the configuration when the stored value is newer. Its
 * lifecycle matches AssignmentCacheMonitor: a static lock guards waiting, the run flag and the
 * check, and stopService clears the flag and notifies the thread. There is no wakeUp, so a check
 * runs only when the timer expires.
 */
package com.tallezo.velrenor.gateway.monitor;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.systemproperty.ISystemPropertyServiceProvider;
import com.tallezo.velrenor.pm.dto.SystemPropertyDTO;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This monitoring thread service will run in the background checking 
 * to see if the properties in the cache are stale and must be reloaded. 
 */
public class PropertiesMonitor implements Runnable {
    /**
     * 30000 ms is 30 seconds between checks.
     */
    private static final long SLEEP = 30000; 
    
    public static Object lock = new Object();
    private static PropertiesMonitor monitor = null;
    
    /* The thread keeps running while this is true. */
    private boolean run = true;
    private static ExecutorService service;
    
    /**
     * Start the service.
     */
    public static PropertiesMonitor startService() {
        if (monitor == null) {
            monitor = new PropertiesMonitor();            
            service = Executors.newFixedThreadPool(1);
            service.execute(monitor);
        }
        return monitor;
    }
    
    /**
     * Get the instance running this service
     */
    public static PropertiesMonitor getInstance() {
        return monitor;
    }

    protected PropertiesMonitor() {}
    
    /**
     * The thread waits while holding the lock, and the run check after waking means a stop request
     * does not trigger a final reload; an interrupt ends the thread.
     */
    public void run() {
        while (isRun()) {
            synchronized(lock) {
                try {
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
        synchronized (lock) {
            // Nothing is checked while the configuration has no update time of its own to compare
            // against.
            if (VelreNorSystemConfiguration.getPROPERTIES_UPDATED() != null) {            
                ISystemPropertyServiceProvider service = ServiceFactory.systemPropertyService();
                try {
                    SystemPropertyDTO dto = service.findByKey("PROPERTIES_UPDATED");
                    // A missing row or a value that cannot be parsed leaves this at 0, which is
                    // never newer than the loaded time, so no reload happens.
                    long lastUpdate = 0;
                    
                    if (dto != null) {
                        try {
                            lastUpdate = Long.parseLong(dto.getValue());
                        } catch (Exception e) {}
                    }
                    
                    // if it has been updated,  reload the properties
                    if (lastUpdate > VelreNorSystemConfiguration.getPROPERTIES_UPDATED().getTime()) {
                        VelreNorSystemConfiguration.reload(null);
                    }
                } catch (ServiceProviderException e) {                    
                    // A service failure is only logged, and the check is retried on the next
                    // cycle.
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
    
    /*
     * Stop the service.
     */
    public static void stopService() {
        synchronized(lock) {
            PropertiesMonitor theInstance = getInstance();
            if ((theInstance != null) && theInstance.isRun()) {
                // Clearing the flag before notify makes the woken thread return instead of
                // checking again.
                theInstance.setRun(false);
                lock.notify();
                service.shutdown();
            }
        }
    }
}
