package com.tallezo.velrenor.qbeditor.struts.action.addquestion;

import com.tallezo.velrenor.qbeditor.struts.actionform.addquestion.AddQuestionActionForm;

/**
 * Opens the inline question editor, for a new question or the one named by uid.
 */
public class AddInlineAction extends AddQuestionAction {

    @Override
    protected AddQuestionActionForm getForm() {
        return new AddQuestionActionForm();
    }
}
