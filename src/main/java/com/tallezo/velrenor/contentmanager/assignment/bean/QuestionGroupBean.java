package com.tallezo.velrenor.contentmanager.assignment.bean;

import gateway.QuestionGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of an assignment, as the assignment editor lists it: shown as its one question (index
 * 0), or as a group (index -1) whose questions are listed while it is open.
 */
public class QuestionGroupBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int index;
    private int weighting;
    private int select;
    private boolean open;
    private List<QuestionBean> questions = new ArrayList<QuestionBean>();

    public QuestionGroupBean(QuestionGroup group, int index) {
        this.index = index;
        this.weighting = group.getWeighting();
        this.select = group.getSelect();
        this.name = index >= 0 ? new QuestionBean(group, index).getName() : group.getName();
    }

    public void add(QuestionBean question) {
        questions.add(question);
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public int getWeighting() {
        return weighting;
    }

    public int getSelect() {
        return select;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public List<QuestionBean> getQuestions() {
        return questions;
    }
}
