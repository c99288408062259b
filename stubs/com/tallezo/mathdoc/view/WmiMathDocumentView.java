/*
 * Replacement for the math-document library (com.tallezo.mathdoc), which cannot be had: only the
 * members that mml.MathMLUtil and velreNor.plotserver.PlotServer call.
 * The view of a document; formatting needs no layout here.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.controller.WmiIndexedViewFactory;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

public class WmiMathDocumentView {
    public WmiMathDocumentView(WmiMathDocumentModel doc, WmiIndexedViewFactory factory) {
    }

    public void release() {
    }
}
