package com.tallezo.velrenor.contentmanager.assignment.struts.logic.base;

import com.tallezo.velrenor.contentmanager.assignment.struts.actionform.AssignmentEditForm;

import javax.servlet.http.HttpServletRequest;

/**
 * A step of the assignment editor: it processes the form of one request.
 */
public abstract class DefaultProcessor {

    public abstract void process(HttpServletRequest request, AssignmentEditForm theForm);
}
