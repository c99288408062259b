package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

/** The help page on how multiple-selection answers earn partial credit (modules/gateway.question.PartialGradingHelp). */
public class PartialGradingHelp extends NumberHelp {

    public void run() {
        write("<html><head><title>" + MessageUtils.getMessage("PartialGradingHelp.Title") + "</title></head><body><h3>"
                + MessageUtils.getMessage("PartialGradingHelp.Title") + "</h3><p>"
                + MessageUtils.getMessage("PartialGradingHelp.Text") + "</p></body></html>");
    }
}
