/*
 * Stand-in for the CAS engine's network client (com.tallezo.maplenet.client), which cannot be had:
 * only the members MapleCall calls. The account used on an engine server.
 */
package com.tallezo.maplenet.client;

public class UserInfo {
    private final String user;
    private final String password;

    public UserInfo(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    String getPassword() {
        return password;
    }
}
