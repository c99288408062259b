/*
 * Replacement for the math-document library (com.tallezo.mathdoc), which cannot be had: only the
 * members that mml.MathMLUtil and velreNor.plotserver.PlotServer call.
 * Reads MathML (presentation or content) into a document as one paragraph of math.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMathMLParagraphModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.util.WmiMathTools;

import java.io.IOException;
import java.io.Reader;

public class WmiMathMLImportParser {
    public void parse(Reader in, WmiMathDocumentModel doc, int offset) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        for (int k; (k = in.read(buf)) >= 0;) {
            sb.append(buf, 0, k);
        }
        WmiMathMLParagraphModel paragraph = new WmiMathMLParagraphModel();
        WmiMathWrapperModel math = new WmiMathWrapperModel(doc);
        math.setMathML(WmiMathTools.toPresentation(sb.toString()));
        paragraph.addChild(math);
        doc.addChild(paragraph);
    }
}
