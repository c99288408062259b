package calveVex;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.StudentGateway;

/**
 * The printable homework: the active answer sheet goes to the printout
 * (configureTest.Print) through the session key "sheet2print".
 */
public class Print extends StudentGateway {

    @Override
    public void run() {
        if (active == null) {
            die(MessageUtils.getMessage("QuestionSheet.CurrentlyNoActiveTest"));
        }
        getSession().setAttribute("sheet2print", active.getAnswerSheet());
        run(configureTest.Print.class);
    }
}
