/*
 * Replacement for the math-document library (com.tallezo.mathdoc), which cannot be had: only the
 * members that mml.MathMLUtil and velreNor.plotserver.PlotServer call.
 * The math of a paragraph, held as presentation MathML.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.util.WmiMathTools;

public class WmiMathWrapperModel extends WmiModel {
    private String mathML = "<math></math>";

    public WmiMathWrapperModel(WmiMathDocumentModel doc) {
    }

    /** Fills the math from a formula in the engine's 1-D syntax. */
    public void createMathChildren(String oneD) {
        mathML = WmiMathTools.oneDToMathML(oneD);
    }

    public String getMathML() {
        return mathML;
    }

    public void setMathML(String mathML) {
        this.mathML = mathML;
    }
}
