/*
 * Holds one hint's text, name, description, penalty and position for a Struts hint editing form.
 * It has only accessors, with no validation or reset.
 */
package com.tallezo.velrenor.qbeditor.hints.struts.actionform;

import org.apache.struts.action.ActionForm;

/**
 * A hint being written: its text, name, description, penalty and place among the hints.
 */
public class HintActionForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    private String hint;
    private String hintName;
    private String description;
    /**
     * Starts at 0.0, so a new hint carries no penalty unless one is set. Being boxed, it can still
     * be set to null.
     */
    private Double penalty = 0.0;
    /**
     * A primitive, so it is 0 until set; the form cannot tell "not given" apart from position 0.
     */
    private int orderId;

    public String getHint() { return hint; }
    public void setHint(String hint) { this.hint = hint; }
    public String getHintName() { return hintName; }
    public void setHintName(String hintName) { this.hintName = hintName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Double getPenalty() { return penalty; }
    public void setPenalty(Double penalty) { this.penalty = penalty; }
    public int getOrderId() { return orderId; }
    public void setOrderId(int orderId) { this.orderId = orderId; }
}
