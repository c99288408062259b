/*
 * Holds one question of the editor's question tree: a node at a given level that carries the
 * question's UUID and Information and reports itself as a leaf.
 */
package com.tallezo.velrenor.contentmanager.assignment.bean;

import com.tallezo.velrenor.contentmanager.assignment.bean.base.Node;

import gateway.question.Information;

import java.util.UUID;

/**
 * A question of the question tree, with its information fields.
 */
public class QuestionNode extends Node {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by the constructor; no setters exist.
     */
    private UUID uid;
    private Information info;

    public QuestionNode(String name, int level, UUID uid, Information info) {
        super(name, level);
        this.uid = uid;
        this.info = info;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    public UUID getUid() {
        return uid;
    }

    public Information getInfo() {
        return info;
    }
}
