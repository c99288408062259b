/*
 * Replacement for the math-document library (com.tallezo.mathdoc), which cannot be had: only the
 * members that mml.MathMLUtil and velreNor.plotserver.PlotServer call.
 * The caret; there is no blinking timer to stop here.
 */
package com.tallezo.mathdoc.view;

public class WmiCaret {
    public static void cancelTimer() {
    }
}
