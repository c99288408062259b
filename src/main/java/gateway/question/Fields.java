package gateway.question;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;

import server.OrderedProperties;

/**
 * A fields object stores question fields as key/value pairs for persistence.
 * This is essentially just an alias for Properties.
 * 
 * @see Properties
 */
public class Fields extends OrderedProperties {

    private static final long serialVersionUID = 3674545277169521586L;

    /** Blank fields for new question */
    public Fields() {
        super(0);
    }
    
    /** Save question's fields */
    public Fields(Question qu) {
        this();
        qu.writeFieldsTo(this);
    }

    /**
     * Return a question constructed from these fields.
     */
    public Question toQuestion(Properties env) throws InitException {
        Question qu = Question.getQuestion(getProperty("mode"));
        Enumeration keys = keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            String value = getProperty(k);
            //a key will be like: question1.1, question5.2.1, answer, text ...
            StringTokenizer stz = new StringTokenizer(k, ".");
            String [] tag = new String [stz.countTokens()];
            for (int i=0; i < tag.length; ) tag[i++] = stz.nextToken();
            qu.init(tag, value);
        }
        qu.setEnvironment(env);
        qu.revision = UUID.randomUUID();
        if (!qu.initialize(null)) throw new InitException(qu.getIncompleteMsg());
        return qu;
    }
}
