/*
 * Stand-in for the CAS engine's network client (com.tallezo.maplenet.client), which cannot be had:
 * only the members MapleCall calls. The address of an engine server.
 */
package com.tallezo.maplenet.client;

public class HostInfo {
    private final String host;
    private final int port;

    public HostInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
