package com.tallezo.velrenor.contentmanager.assignment.bean.base;

import java.io.Serializable;

/**
 * An entry of the question tree of the assignment editor: a topic (question group), open or
 * closed, or a leaf.
 */
public class Node implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int level;
    private boolean open = true;

    public Node(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isLeaf() {
        return false;
    }
}
