/*
 * Stand-in for the CAS engine's network client (com.tallezo.maplenet.client), which cannot be had:
 * only the members MapleCall calls. The engine found a syntax error in a statement.
 */
package com.tallezo.maplenet.client;

public class MapleStatementException extends MapleException {
    private static final long serialVersionUID = 1L;

    public MapleStatementException(String msg) {
        super(msg);
    }
}
