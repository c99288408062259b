/*
 * Replacement for the math-document library (com.tallezo.mathdoc), which cannot be had: only the
 * members that mml.MathMLUtil and velreNor.plotserver.PlotServer call.
 * Operator settings.
 */
package com.tallezo.mathdoc.model.math;

public class WmiMathOperatorModel {
    /** Whether stretchy operators are drawn unstretched; kept for callers, no effect on MathML output. */
    public static boolean disableStretchyOps = true;
}
