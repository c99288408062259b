/*
 * Replacement for the math-document library (com.tallezo.mathdoc), which cannot be had: only the
 * members that mml.MathMLUtil and velreNor.plotserver.PlotServer call.
 * A math document: paragraphs of math.
 */
package com.tallezo.mathdoc.model;

public class WmiMathDocumentModel extends WmiModel {
}
