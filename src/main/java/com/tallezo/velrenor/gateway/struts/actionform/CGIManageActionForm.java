package com.tallezo.velrenor.gateway.struts.actionform;

import org.apache.struts.action.ActionForm;

/**
 * The request attribute "cgi_manage" that the frames set: it carries the HTML
 * that a module rendered to the assignment frame tile.
 */
public class CGIManageActionForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    private String content = "";

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
