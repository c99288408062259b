package com.tallezo.server.router;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Maple pool monitor, manages a collection of servers.
 */
public class PoolMonitor implements Runnable {

    /**
     * Milliseconds. This is both the idle wait and the age used to drop queued requests.
     */
    public static final int WAIT_TIMEOUT = 5000;

    /**
     * Other threads only add to the concurrent queues. busyServers is a plain list and is touched
     * by the monitor thread and shutdown.
     */
    private Queue<MapleServerPool.ServerRequest> requestQueue = new ConcurrentLinkedQueue<MapleServerPool.ServerRequest>();

    private Queue<MapleServer> freeServers = new ConcurrentLinkedQueue<MapleServer>();

    private ArrayList<MapleServer> busyServers = new ArrayList<MapleServer>();

    private Queue<MapleServer> returnServers = new ConcurrentLinkedQueue<MapleServer>();

    private boolean run;

    public static Object lock = new Object();

    private static PoolMonitor _instance = null;

    private Integer excess = 0;

    /**
     * A constructor failure leaves _instance null, so the next call tries to build the pool again.
     */
    public static PoolMonitor getInstance() throws IOException {
        if (_instance == null) {
            _instance = new PoolMonitor();
        }
        return _instance;
    }

    private PoolMonitor() throws IOException {
        run = true;
        restoreMinServerLimit();
    }

    public void run() {
        while (run) {
            try {
                synchronized (lock) {
                    // The timed wait means work queued without a notify is still picked up within
                    // WAIT_TIMEOUT.
                    while (hasNothingToDo() && run) {
                        lock.wait(WAIT_TIMEOUT);
                    }
                }
            } catch (InterruptedException ie) {
                // Interrupted: stop monitoring
                setRun(false);
                // Interruption ends monitoring, and isRun becomes false for every server.
                return;
            }

            // Returns are processed first, so returned servers are free before requests are
            // matched. Excess servers are killed last, and only from the free queue. IOExceptions
            // from refilling the pool are dropped, and the other steps and the loop keep going.
            if (run) {
                try {
                    processReturnQueue();
                } catch (IOException ioe) {
                }
                processRequestQueue();
                cleanupTimedoutRequests();
                killExcessServers();
            }
        }
    }

    public void addServiceRequest(MapleServerPool.ServerRequest request) {
        requestQueue.add(request);
    }

    public void addReturnRequest(MapleServer ms) {
        returnServers.add(ms);
    }

    private void processReturnQueue() throws IOException {
        for (MapleServer ms; (ms = returnServers.poll()) != null;)
            returnServer(ms);
        // Refills the pool in case returned crashed servers were stopped.
        restoreMinServerLimit();
    }

    private void processRequestQueue() {
        while (hasRequests() && hasFreeServers()) {
            // A server should be available if one is requested.
            MapleServer ms = requestServer();

            // A server is reserved before a request is polled. If the request is gone, the server
            // goes back to the pool.
            if (ms == null)
                break;// Do nothing if requestServer() returns null.

            MapleServerPool.ServerRequest request = requestQueue.poll();

            if (request != null) {
                // Once we're guaranteed there is still a request.
                request.call.setMs(ms);
                // The server is set before the waiting caller is woken under its lock.
                synchronized (request.call.lock) {
                    request.call.lock.notify();
                }
            } else
                // ...we need to return the server that was
                // reserved for it.
                returnServer(ms);
        }
    }

    private void cleanupTimedoutRequests() {
        while (hasRequests() && !hasFreeServers()) {
            MapleServerPool.ServerRequest request = requestQueue.peek();
            // Runs only while no server can be handed out. It stops at the first request that has
            // waited at most WAIT_TIMEOUT. Removed requests are woken with no server set.
            if (request == null
                    || ((System.currentTimeMillis() - request.getTimestamp()) <= WAIT_TIMEOUT))
                break;

            // Go ahead and remove it.
            request = requestQueue.poll();
            synchronized (request.call.lock) {
                request.call.lock.notify();
            }
        }
    }

    protected void shutdown() {
        requestQueue.clear();

        for (MapleServer ms : busyServers) {
            killServer(ms);
        }

        busyServers.clear();

        for (MapleServer ms; (ms = returnServers.poll()) != null;)
            killServer(ms);

        returnServers.clear();

        for (MapleServer ms; (ms = freeServers.poll()) != null;)
            killServer(ms);

        freeServers.clear();
        // Clearing the instance makes isRun false afterwards and lets getInstance build a new
        // pool.
        _instance = null;
    }

    private void restoreMinServerLimit() throws IOException {
        while (size() < VelreNorSystemConfiguration.getMAPLE_MIN_SERVERS()) {
            addServer();
        }
    }

    private MapleServer requestServer() {
        if (hasFreeServers()) {
            // Is the pool out of free servers?
            if (freeServers.isEmpty()) {
                try {
                    // Returns null without adding when the pool is already at its maximum size.
                    addServer();
                } catch (IOException e) {
                    // if we can't add a server, don't do anything
                    return null;
                }
            }

            return getServer();
        }

        // Shouldn't reach here.
        return null;
    }

    private MapleServer addServer() throws IOException {
        // Is the server limit exceeded?
        if (size() >= VelreNorSystemConfiguration.getMAPLE_MAX_SERVERS()) {
            return null;
        }

        try {
            MapleServer ms = new MapleServer();
            freeServers.add(ms);
            return ms;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private MapleServer getServer() {
        MapleServer ms = freeServers.poll();
        if (ms != null)
            busyServers.add(ms);

        return ms;
    }

    private void returnServer(MapleServer ms) {
        // Crashed servers are stopped, not requeued, and restoreMinServerLimit replaces them
        // later.
        busyServers.remove(ms);

        if (ms.isCrashed())
            killServer(ms);
        else
            freeServers.add(ms);
    }

    private void killServer(MapleServer ms) {
        ms.stop();
    }

    /**
     * Servers waiting in returnServers are still in busyServers, so they are counted.
     */
    private int size() {
        return freeServers.size() + busyServers.size();
    }

    public static void setRun(boolean run) {
        _instance.run = run;
    }

    public static boolean isRun() {
        return _instance == null ? false : _instance.run;
    }

    private boolean hasRequests() {
        return !requestQueue.isEmpty();
    }

    /**
     * True when a free server exists or the pool is below its maximum and could add one.
     */
    private boolean hasFreeServers() {
        if (freeServers.isEmpty() && size() >= VelreNorSystemConfiguration.getMAPLE_MAX_SERVERS())
            return false;
        else
            return true;
    }

    private boolean hasReturns() {
        return !returnServers.isEmpty();
    }

    private boolean hasNothingToDo() {
        if ((hasRequests() && hasFreeServers()) || hasReturns()
                || (excess != 0)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean shrinkPool(int maxNumOfServers) {
        if (size() <= maxNumOfServers) {
            // Pool is smaller than new maximum, nothing to be done.
            return false;
        }

        // Can't remove busy servers, so defer killing excess servers until they
        // have been returned to the pool.
        synchronized (this) {
            // Shrinking from 6 servers to 4 adds 2. killExcessServers removes them as they become
            // free.
            excess += size() - maxNumOfServers;
        }
        return true;
    }

    private void killExcessServers() {
        synchronized (this) {
            // Only free servers are stopped. Any remaining excess waits for later loops.
            for (MapleServer ms; (excess > 0) && (ms = freeServers.poll()) != null; excess--)
                killServer(ms);
        }
    }

}
