package com.tallezo.velrenor.qbeditor.struts.action.addquestion;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.qbeditor.question.SROQuestionType;
import com.tallezo.velrenor.qbeditor.struts.actionform.addquestion.AddQuestionActionForm;

import gateway.Gateway;
import gateway.question.Fields;
import gateway.question.InitException;
import gateway.question.UnknownModeException;
import gateway.question.util.FCKEditorUtility;
import gateway.util.Util;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

import server.cgi.CGI;

/**
 * A Struts Action class which is responsible for converting incoming data from
 * the addInline.jsp form into a standard submission text field. 
 * 
 */

public class SaveInlineAction extends SaveQuestionAction {

    private static Log log = LogFactory.getLog(SaveInlineAction.class);

    /**
     * Platform dependent. It follows every "key=value@" record built by parseQuestion and
     * getQuestion.
     */
    public static final String LINE_SEP = System.getProperty("line.separator"); //$NON-NLS-1$

    /**
     * Matches all types of line breaks, which are stripped from the question
     * text before parsing.
     */
    public static final Pattern CRLF = Pattern.compile("(\r\n|\r|\n|\n\r)"); //$NON-NLS-1$

    /**
     * The parseQuestion in this class returns MISSING_SRO when an SRO has no model in the
     * session; the other markers can only come from an override.
     */
    protected static final String MISSING_SRO = "missing.sro"; //$NON-NLS-1$

    // indicates there was no Adaptive Sections found in the question text
    protected static final String MISSING_SECTION = "missing.section"; //$NON-NLS-1$

    // indicates Adaptive Sections found in the question text have wrong order
    protected static final String WRONG_SECTION_ORDER = "wrong.section.order"; //$NON-NLS-1$

    // Matches the entire tag of an sro
    private static final Pattern blockPattern = Pattern.compile("<(div|span)[^<>]+sro_id_[^<>]+>.*?</(div|span)>", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

    // Matches the unique sro id
    private static final Pattern idPattern = Pattern.compile("sro_id_\\d+", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

    /**
     * The class attribute must be dynamic_section, with or without quotes; matching ignores case.
     */
    public static final Pattern hrPattern = Pattern.compile("<(div|span)[^<>]*class=[\"']?dynamic_section[\"']?[^<>]*>.*?</(div|span)>", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

    @Override
    protected ActionForward parseFields(Fields fields, ActionMapping mapping, HttpServletRequest request) {
        String question = fields.getProperty("question"); //$NON-NLS-1$
        // Parse the question
        String ques = parseQuestion(question, request);
        // Any marker result sends the user back to the form with an error, and nothing is saved.
        if ((ques == null) || ques.equals(SaveInlineAction.MISSING_SECTION) || ques.equals(SaveInlineAction.MISSING_SRO) || ques.equals(SaveInlineAction.WRONG_SECTION_ORDER)) {
            ActionMessages messages = new ActionMessages();
            if (ques.equals(SaveInlineAction.MISSING_SECTION)) {
                if (log.isDebugEnabled()) {
                    log.debug(new StringBuilder("No Adaptive Section found in question: \"").append(question).append("\"").toString()); //$NON-NLS-1$ //$NON-NLS-2$
                }
                messages.add("org.apache.struts.action.ERROR", new ActionMessage("AddInlineForm.question.section.error")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else if (ques.equals(SaveInlineAction.WRONG_SECTION_ORDER)) {
                messages.add("org.apache.struts.action.ERROR", new ActionMessage("AddInlineForm.DynamicInlineQuestion.section.error")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug(new StringBuilder("No SRO found in question: \"").append(question).append("\"").toString()); //$NON-NLS-1$ //$NON-NLS-2$
                }
                messages.add("org.apache.struts.action.ERROR", new ActionMessage("AddInlineForm.question.sro.error")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            saveErrors(request, messages);
            // The submitted question text is put back on the request so the form can show it
            // again.
            request.setAttribute("question", question); //$NON-NLS-1$
            return mapping.findForward("success"); //$NON-NLS-1$
        }
        try {
            // remove old data so that we don't leave extra fields.. this is for cases that if a question change from multiPart to single part.
            purgeFields(fields);
            ques = FCKEditorUtility.parseStringFromFCK(ques);
            // Reads the text built by parseQuestion back into a key/value map. The combined
            // "weighting" key is copied into fields too, but it is overwritten below.
            Map<String, String> params = CGI.load(new StringReader(ques));
            String questionText = Gateway.convertEntities(params.get("question")); //$NON-NLS-1$ 
            params.put("question", questionText); //$NON-NLS-1$

            // parse question. If the question contains multiparts, we need to pass all expected parts to question and then let the question decide how to handle
            Map<Integer, Object> weights = new HashMap<Integer, Object>();
            // Only per-part keys count here, e.g. "part.2.weighting" gives index 2. Every other
            // key goes straight into fields.
            Pattern weightPattern = Pattern.compile("part\\.(\\d+)\\.weighting"); //$NON-NLS-1$
            for (Map.Entry<String, String> kv : params.entrySet()) {
                String key = kv.getKey();
                String val = kv.getValue();
                Matcher m = weightPattern.matcher(key);
                if (m.matches()) {
                    Integer index = Integer.valueOf(m.group(1));
                    weights.put(index, val);
                }
                else {
                    fields.put(key, val);
                }
            }

            // The array has one slot per distinct part index, and part N goes to slot N-1, so the
            // indices must run 1..count with no gaps. For example, parts 1 and 3 give size 2, and
            // slot 2 throws, which the catch below reports as a syntax error.
            int[] weightings = new int[weights.size()];
            if (weightings.length == 0) {
                // With no weighted parts the weighting is "0" and the save goes ahead.
                fields.put("weighting", "0"); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }
            else if (fields.get("part.1.mode") == null) {
                String s = MessageUtils.getMessage("AddInline.Error.MustHighlightStudentResponse");
                throw new InitException(s);
            }
            Iterator<Map.Entry<Integer, Object>> i = weights.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<Integer, Object> kv = i.next();
                int index = kv.getKey().intValue() - 1;
                // A weighting that is not an integer throws NumberFormatException, which is
                // reported by the catch below.
                int weighting = Integer.parseInt((String) kv.getValue());
                weightings[index] = weighting;
            }
            // e.g. part.1.weighting=2 and part.2.weighting=3 give the array [2, 3].
            fields.put("weighting", Util.intArrayToStringList(weightings)); //$NON-NLS-1$
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            ActionMessages messages = new ActionMessages();
            messages.add("org.apache.struts.action.ERROR", new ActionMessage("AddInlineForm.syntax.error", e.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$
            saveErrors(request, messages);
            request.setAttribute("question", question); //$NON-NLS-1$
            return mapping.findForward("success"); //$NON-NLS-1$
        }
    }

    /**
     * Runs only when a "uid" field is present. It drops keys of the form part.N.something and
     * keeps the plain keys. Removal goes through the iterator, because removing from the map while
     * looping over it would fail.
     */
    protected void purgeFields(Fields fields) {
        if (fields.get("uid") != null) {
            Iterator<Map.Entry<Object, Object>> it = fields.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, Object> item = it.next();
                if (((String) item.getKey()).matches("part\\.\\d+\\..+")) { //$NON-NLS-1$
                    it.remove();
                }
            }
        }
    }

    /**
     * method takes the incoming question text from the addInline form, finds any
     * instances of stackedResponses, and then produces a valid String for a standard 
     * submission text question.
     * 
     * @param question html form question text
     * @param request http request object, includes anything placed in request scope by the form
     * @return String containing fully parsed question
     */
    protected String parseQuestion(String question, HttpServletRequest request) {
        // Output has three parts: "question=" with each SRO replaced by <N>, then "@" and a line
        // separator; then the part definitions; then "weighting=" with one value per part, each
        // followed by a comma (e.g. "1,2,"), then "@".
        StringBuffer ques = new StringBuffer();
        StringBuffer parts = new StringBuffer();
        StringBuffer weights = new StringBuffer();
        ques.append("question="); //$NON-NLS-1$
        Matcher m = CRLF.matcher(question);
        // Line breaks are removed because "." in blockPattern does not match them. An SRO tag
        // split across lines would otherwise not be found.
        if (m.find()) {
            question = m.replaceAll(""); //$NON-NLS-1$
        }
        try {
            findSROs(question, request, ques, parts, weights);
        }
        catch (IllegalStateException e) {
            return SaveInlineAction.MISSING_SRO;
        }
        ques.append("@"); //$NON-NLS-1$
        ques.append(SaveInlineAction.LINE_SEP);

        ques.append(parts.toString());

        // Add the weights text
        ques.append("weighting="); //$NON-NLS-1$
        ques.append(weights.toString());
        ques.append("@"); //$NON-NLS-1$
        ques.append(SaveInlineAction.LINE_SEP);

        return ques.toString();
    }

    /**
     * Replaces each SRO block in the question with a numbered part marker and
     * collects the part definitions and weights.
     * 
     * @return the number of SRO blocks found
     */
    int findSROs(String question, HttpServletRequest request, StringBuffer ques, StringBuffer parts, StringBuffer weights) {

        // Parts are numbered from 1 in the order they appear in the text.
        Matcher matcher = SaveInlineAction.blockPattern.matcher(question);
        int part = 1;
        int position = 0;

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            //adds any question text from before the current sro
            if (start > position) {
                ques.append(question.substring(position, start));
            }

            // e.g. the second SRO becomes "<2>" in the question text.
            ques.append("<").append(part).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
            position = end;
            String span = question.substring(start, end);

            // Get the sro id
            Matcher m = SaveInlineAction.idPattern.matcher(span);
            // A block with no sro id still uses up a part number but adds no part definition.
            if (m.find()) {
                start = m.start();
                end = m.end();
                String id = span.substring(start, end);
                parts.append(getQuestion(id, part, weights, request));
            }
            part++;
        }
        // No more SROs. Add remaining question text
        ques.append(question.substring(position));

        // The number of SRO blocks matched, including any without an id.
        return part - 1;
    }

    /**
     * Builds the part definition text for the SRO with the given id from the
     * question models in the session.
     */
    private String getQuestion(String id, int part, StringBuffer weights, HttpServletRequest request) {
        // Requires the session map "questionModels" holding an SROQuestionType for this exact id
        // string, e.g. "sro_id_3".
        Map<?, ?> models = (Map<?, ?>) request.getSession().getAttribute("questionModels"); //$NON-NLS-1$
        SROQuestionType qModel = (models == null) ? null : (SROQuestionType) models.get(id);
        if (qModel == null) {
            throw new IllegalStateException(id);
        }
        Map<?, ?> state = qModel.getState();

        // e.g. part 2 gives "part.2.".
        String prefix = new StringBuilder("part.").append(part).append(".").toString(); //$NON-NLS-1$ //$NON-NLS-2$

        StringBuffer sb = new StringBuffer();
        sb.append(prefix);
        sb.append("name="); //$NON-NLS-1$
        sb.append(id);
        sb.append("@"); //$NON-NLS-1$
        sb.append(SaveInlineAction.LINE_SEP);
        Collection<?> keys = state.keySet();
        Iterator<?> iter = keys.iterator();
        // Each state entry becomes "part.N.key=value@". A weighting value is also added to
        // weights, so weights follow part order.
        while (iter.hasNext()) {
            String key = (String) iter.next();
            sb.append(prefix);
            sb.append(key);
            sb.append("="); //$NON-NLS-1$
            sb.append(state.get(key));
            sb.append("@"); //$NON-NLS-1$
            sb.append(SaveInlineAction.LINE_SEP);
            if (key.equals("weighting")) { //$NON-NLS-1$
                weights.append(state.get(key));
                weights.append(","); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }

    @Override
    protected ActionForward constructAndForward(Fields fields, AddQuestionActionForm questionForm, HttpServletRequest request) throws UnknownModeException, InitException,
            ServiceProviderException {
        try {
            // The session's SRO models are cleared only after a successful save. If the save
            // throws, they stay and the form can be submitted again.
            ActionForward actionForward = super.constructAndForward(fields, questionForm, request);
            request.getSession().removeAttribute("sro_id"); //$NON-NLS-1$
            // clear the question model after save is done
            request.getSession().removeAttribute("questionModels"); //$NON-NLS-1$
            return actionForward;
        }
        catch (UnknownModeException e) {
            // Only the message is passed on; the original stack trace is not.
            throw new UnknownModeException(e.getMessage());
        }
        catch (InitException e) {
            throw new InitException(e.getMessage());
        }
        catch (ServiceProviderException e) {
            throw new ServiceProviderException(e.getMessage());
        }
    }
}
