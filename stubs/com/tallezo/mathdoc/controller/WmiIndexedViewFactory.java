/*
 * Replacement for the math-document library (com.tallezo.mathdoc), which cannot be had: only the
 * members that mml.MathMLUtil and velreNor.plotserver.PlotServer call.
 * The factory of views.
 */
package com.tallezo.mathdoc.controller;

public class WmiIndexedViewFactory {
}
