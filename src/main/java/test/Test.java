package test;

import com.tallezo.velrenor.gateway.system.SystemConf;

import gateway.Assignment;

import java.io.File;

/**
 * The entry of every assignment, modules/test.Test?className=&amp;testName=&amp;testId=:
 * it goes on in the module of the assignment's mode. Homework, mastery, instruction
 * and adaptive assignments start, re-enter and grade as homework does (calveVex),
 * each with its own question sheet.
 */
public class Test extends calveVex.Login {

    public static final File TEST = new File(SystemConf.MODULES, "test");

    @Override
    public void run() {
        Assignment asgn = getAssignment();
        if (asgn == null) {
            die(com.tallezo.velrenor.application.MessageUtils.getMessage("QuestionSheet.NoSuchAssignment",
                new Object[] { testName }));
        }
        switch (asgn.getMode()) {
        case PROCTORED:
            run(quavoNo.Login.class);
            break;
        case PRACTICE:
            run(practiceTest.QuestionSheet.class);
            break;
        case TUTORIAL:
            run(tutorial.Action.class);
            break;
        default:
            super.run();
        }
    }

    @Override
    protected void deliverTest() {
        Assignment asgn = getAssignment(student);
        // mastery and adaptive sheets begin empty: "next" draws their first question
        if (active != null && active.getAnswerSheet().getSize() == 0) {
            cgi.put("actionID", "next");
        }
        switch (asgn.getMode()) {
        case MASTERY:
            run(elroRia.QuestionSheet.class);
            break;
        case INSTRUCTION_MODULE:
            run(brisaRa.QuestionSheet.class);
            break;
        case ADAPTIVE_PRACTICE:
        case ADAPTIVE_PROCTORED:
        case ADAPTIVE_UNPROCTORED:
            run(selroLin.QuestionSheet.class);
            break;
        default:
            super.deliverTest();
        }
    }
}
