package com.tallezo.server.router;

import java.io.IOException;

/**
 * The pool of CAS engine processes that MapleCall draws on. It runs the PoolMonitor in a thread
 * of its own and passes requests and returned servers to it.
 */
public class MapleServerPool {

    private final PoolMonitor monitor;
    private final Thread monitorThread;

    public MapleServerPool() throws IOException {
        monitor = PoolMonitor.getInstance();
        monitorThread = new Thread(monitor, "MapleServerPool monitor");
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    /** Queues a request for a server; the monitor hands one to call through setMs and notifies call.lock. */
    public void askForServer(MapleCall call, Thread caller) {
        monitor.addServiceRequest(new ServerRequest(call, caller));
        wakeMonitor();
    }

    public void returnServer(MapleServer ms) {
        monitor.addReturnRequest(ms);
        wakeMonitor();
    }

    public void shrinkPool(int maxNumOfServers) {
        if (monitor.shrinkPool(maxNumOfServers)) {
            wakeMonitor();
        }
    }

    /** Stops the monitor and every server of the pool. */
    public void emptyPool() {
        PoolMonitor.setRun(false);
        wakeMonitor();
        try {
            monitorThread.join(PoolMonitor.WAIT_TIMEOUT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        monitor.shutdown();
    }

    private void wakeMonitor() {
        synchronized (PoolMonitor.lock) {
            PoolMonitor.lock.notifyAll();
        }
    }

    /** A call waiting for a server. */
    public static class ServerRequest {
        final MapleCall call;
        final Thread caller;
        private final long timestamp = System.currentTimeMillis();

        ServerRequest(MapleCall call, Thread caller) {
            this.call = call;
            this.caller = caller;
        }

        /** When the request was made, in milliseconds. */
        public long getTimestamp() {
            return timestamp;
        }
    }
}
