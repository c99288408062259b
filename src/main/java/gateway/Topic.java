/*
 * Holds a named, ordered list of questions that belongs to a parent Test, with an optional style.
 * init reads "topic" and "style" tag/value pairs. saveTo has two modes. Given a writer, it writes
 * the topic and each question's fields as prefixed key/value lines. Without one, it stores each
 * question in the database and can link it to a question group chosen through the ImportBean. add
 * and remove keep the parent's question count in step with the list, and add and set give each
 * question the parent's environment.
 */
package gateway;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.question.IQuestionServiceProvider;
import com.tallezo.velrenor.persistence.service.questiongroup.IQuestionGroupServiceProvider;
import com.tallezo.velrenor.persistence.service.questiongroupmap.IQuestionGroupMapServiceProvider;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.qbeditor.beans.ImportBean;

import gateway.question.Question;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import server.Server;
import server.cgi.CGIWriter;

public class Topic implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	static final Log log = LogFactory.getLog(Topic.class);

    /**
     * Default name, kept until init receives a "topic" tag.
     */
    String topic = "[unnamed topic]";
    /**
     * Stays DEFAULT_STYLE unless init sees "style" with the value "plain"; any other style value
     * throws.
     */
    private int style = DEFAULT_STYLE;

    public static final int DEFAULT_STYLE = 0;
    public static final int PLAIN_STYLE = 1;

    private Vector<Question> questions;
    private Test parent;

    public Topic(Test p) {
        questions = new Vector<Question>();
        setParent(p);
    }

    public void setParent(Test p) {
        parent = p;
    }

    /**
     * Picks a uniformly random index in [0, size), so a size of 4 gives 0 to 3; an empty list
     * gives 0, which question() would reject.
     */
    int getNewQuestionIndex() {
        return (int)(Math.random() * questions.size());
    }

    int getStyle() {
        return style;
    }

    public String getTopicDescription() {
        return topic;
    }

    /**
     * The value is trimmed before comparison, so " plain " matches, but the tag is compared
     * exactly. Unknown tags or styles throw IOException with the localized message followed by the
     * offending text.
     */
    public void init(String tag, String value) throws IOException {
        // Trim values
        value = value.trim();

        if (tag.equals("topic")) {
            topic = value;
        } else if (tag.equals("style")) {
            if (value.equals("plain")) {
                style = PLAIN_STYLE;
            } else {
                throw new IOException(MessageUtils.getMessage("Topic.Error.UnknownStyleSetting") + value);
            }
        } else {
            throw new IOException(MessageUtils.getMessage("Topic.Error.UnknownTopicField") + tag);
        }
    }

    /**
     * Null slots, such as those left when setSize grows the list, make the topic incomplete.
     */
    boolean isComplete() {
        questions.trimToSize();
        Enumeration<Question> e = questions.elements();
        while (e.hasMoreElements()) {
            if (e.nextElement() == null) {
                return false;
            }
        }
        return true;
    }

    public Question question(int i) {
        return questions.get(i);
    }

    /**
     * A non-null outStream selects file mode, and importBean is then not read; with a null
     * outStream, importBean must be non-null.
     */
    public void saveTo(PrintWriter outStream, String prefix, ImportBean importBean) throws IOException {
        boolean saveToFile = (outStream != null);
        CGIWriter out = null;
        IQuestionGroupServiceProvider questionGroupService = ServiceFactory.questionGroupService();
        IQuestionGroupMapServiceProvider questionGroupMapService = ServiceFactory.questionGroupMapService();
        QuestionGroupDTO groupDTO = null;

        if (saveToFile) {
            out = new CGIWriter(outStream);
            if (topic != null) {
                out.write(prefix + "topic", topic);
            }
            outStream.print("\r\n");
            //write an empty line, for prettier spacing output
            outStream.flush();
            if (style != DEFAULT_STYLE) {
                out.write(prefix + "style", "plain");
            }
        } else if (!importBean.noGroup()) {
            try {
                if (importBean.useExisting()) {
                    groupDTO = questionGroupService.getGroup(importBean.getGroupid().longValue());
                } else if (importBean.useTopic() && importBean.getParentGroupId() != null) {
                    groupDTO = questionGroupService.getGroupByNameAndParent(getTopicDescription().trim(),
                        importBean.getParentGroupId(), importBean.getAuthor().getId());
                } else if (groupDTO == null) {
                    groupDTO = questionGroupService.getGroupByName(getTopicDescription().trim(), importBean.getAuthor());
                }
                if (groupDTO == null) {
                    groupDTO = new QuestionGroupDTO();
                    groupDTO.setName(getTopicDescription().trim());
                    groupDTO.setCreator(importBean.getAuthor());
                    groupDTO.setCreated(new Date());
                    groupDTO.setParentId(importBean.getParentGroupId());
                    questionGroupService.saveGroup(groupDTO);

                }
            } catch (Exception e) {
                // Any lookup or save failure surfaces as an IOException with no message or cause.
                throw new IOException();
            }
        }
        // savingQuestionIndex counts every visited slot, null ones included, and is reported to
        // the parent as progress. index counts only written questions, so file keys stay
        // consecutive: slots [q, null, q] give keys prefix1. and prefix2. while progress reaches
        // 3.
        int savingQuestionIndex = 0;
        for (int i = 0, index = 0; i < questions.size(); /*no increment - when deleting, move to the same index*/) {
            Question qu = questions.get(i);
            parent.setSavingQuestionInTopicIndex(++savingQuestionIndex);
            parent.incrementSavingQuestionIndex();

            // The null slot is removed and i is not advanced, so the element that shifts down into
            // slot i is visited next.
            if (qu == null) {
                questions.remove(i);
                continue;
            }

            // A failed initialize is only logged; the question is still saved.
            if (!qu.initialize(null)) {
                Server.err.println("Errors in Question Bank \"" +
                                   parent.getTestbankName() + "\": " +
                                   qu.getIncompleteMsg());
            }
            if (saveToFile) {
                IQuestionServiceProvider service = ServiceFactory.questionService();
                try {
                    // In file mode the uid is refreshed from the stored record by its db id; if
                    // the lookup fails, the trace is printed and saving continues.
                    QuestionDTO dto = service.getQuestion(qu.getDbId());
                    qu.setUid(dto.getUid());
                } catch (ServiceProviderException e) {
                    e.printStackTrace();
                }
                Properties p = new gateway.question.Fields(qu);
                Enumeration<Object> tags = p.keys();
                while (tags.hasMoreElements()) {
                    String key = (String)tags.nextElement();
                    String value = p.getProperty(key);
                    // Key is prefix + 1-based position + "." + field name; the order of fields
                    // within a question follows the Properties enumeration.
                    out.write(prefix + (index + 1) + "." + key, value);
                }
                index++;
                // Write a blank line to separate questions
                outStream.print("\r\n");
                outStream.flush();
                i++;
            } else {
                Properties p = new gateway.question.Fields(qu);
                try {
                    // The id and uid assigned by the database are copied back onto the in-memory
                    // question.
                    QuestionDTO quDTO = Question.saveToDB(-1L, p, importBean);
                    qu.setDbId(quDTO.getId());
                    qu.setUid(quDTO.getUid());
                    if (!importBean.noGroup()) {
                        questionGroupMapService.addQuestionToGroup(quDTO, groupDTO);
                    }
                } catch (Exception e) {
                    throw new IOException();
                }
                i++;
            }
        }
    }

    public int size() {
        return questions.size();
    }

    void setSize(int n) {
        questions.setSize(n);
    }

    void trimToSize() {
        questions.trimToSize();
    }

    /**
     * Unlike add and remove, set leaves the parent's question count unchanged.
     */
    public void set(int i, Question q) {
        questions.set(i, q);
        q.setEnvironment(parent.getEnv());
    }

    public void add(Question q) {
        questions.add(q);
        q.setEnvironment(parent.getEnv());
        parent.incrementQuestionCount(1);
    }

    public Question remove(int k) {
        parent.incrementQuestionCount(-1);
        return questions.remove(k);
    }

    @Override
    protected Object clone() {
        try {
            Topic t = (Topic)super.clone();
            // Only the vector is copied: the clone has its own list, but it shares the Question
            // objects and the parent with this topic.
            t.questions = (Vector<Question>)questions.clone();
            return t;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
