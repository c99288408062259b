/*
 * Replacement for the math-document library (com.tallezo.mathdoc), which cannot be had: only the
 * members that mml.MathMLUtil and velreNor.plotserver.PlotServer call.
 */
package com.tallezo.mathdoc.exception;

public class WmiNoWriteAccessException extends Exception {
    private static final long serialVersionUID = 1L;

    public WmiNoWriteAccessException(String msg) {
        super(msg);
    }
}
