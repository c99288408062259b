/*
 * Replacement for the math-document library (com.tallezo.mathdoc), which cannot be had: only the
 * members that mml.MathMLUtil and velreNor.plotserver.PlotServer call.
 * A paragraph read from MathML; its child is the math.
 */
package com.tallezo.mathdoc.model;

public class WmiMathMLParagraphModel extends WmiModel {
}
