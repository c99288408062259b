/*
 * Replacement for the math-document library (com.tallezo.mathdoc), which cannot be had: only the
 * members that mml.MathMLUtil and velreNor.plotserver.PlotServer call.
 * The document lock; a model here is used by one thread only, so the lock always succeeds.
 */
package com.tallezo.mathdoc.model;

public class WmiModelLock {
    public static boolean writeLock(Object model, boolean wait) {
        return true;
    }

    public static void writeUnlock(Object model) {
    }
}
