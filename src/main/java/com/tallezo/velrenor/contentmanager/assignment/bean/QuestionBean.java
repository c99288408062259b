/*
 * Copies the number and description of one question of a group, at the given index, when it is
 * built.
 */
package com.tallezo.velrenor.contentmanager.assignment.bean;

import gateway.QuestionGroup;
import gateway.QuestionRef;

import java.io.Serializable;

/**
 * A question of an assignment group, as the assignment editor lists it.
 */
public class QuestionBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;
    private String name;
    private long questionId;

    public QuestionBean(QuestionGroup group, int index) {
        // The index must be valid for the group; later changes to the group are not seen.
        QuestionRef ref = group.get(index);
        this.index = index;
        this.questionId = ref.getQuestionNumber();
        this.name = ref.getDescription();
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public long getQuestionId() {
        return questionId;
    }
}
