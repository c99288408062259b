package com.tallezo.server.router;

/** The CAS engine reported a syntax error in a statement. */
public class MapleSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public MapleSyntaxException(String msg) {
        super(msg);
    }
}
