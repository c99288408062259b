/*
 * Replacement for the math-document library (com.tallezo.mathdoc), which cannot be had: only the
 * members that mml.MathMLUtil and velreNor.plotserver.PlotServer call.
 * A node of a math document.
 */
package com.tallezo.mathdoc.model;

import java.util.ArrayList;
import java.util.List;

public class WmiModel {
    private final List<WmiModel> children = new ArrayList<WmiModel>();

    public WmiModel getChild(int i) {
        return i < children.size() ? children.get(i) : null;
    }

    public void addChild(WmiModel child) {
        children.add(child);
    }
}
