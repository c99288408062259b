/*
 * Replacement for the math-document library (com.tallezo.mathdoc), which cannot be had: only the
 * members that mml.MathMLUtil and velreNor.plotserver.PlotServer call.
 * Writes the math of a wrapper as presentation MathML.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.io.IOException;
import java.io.Writer;

public class WmiMathMLPresentationFormatter {
    public WmiMathMLPresentationFormatter(WmiMathDocumentView view, boolean inline) {
    }

    public void format(Writer out, WmiMathWrapperModel math) throws IOException {
        out.write(math.getMathML());
    }
}
