/*
 * Stand-in for the CAS engine's network client (com.tallezo.maplenet.client), which cannot be had:
 * only the members MapleCall calls. The engine could not be reached or reported an error.
 */
package com.tallezo.maplenet.client;

public class MapleException extends Exception {
    private static final long serialVersionUID = 1L;

    public MapleException(String msg) {
        super(msg);
    }
}
