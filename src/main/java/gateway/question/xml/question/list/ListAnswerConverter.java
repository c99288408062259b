package gateway.question.xml.question.list;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * Writes a ListAnswer as its text, e.g. &lt;x&gt;text&lt;/x&gt;, and reads it back through its constructor
 * (a null text is written empty).
 */
public class ListAnswerConverter extends AbstractSingleValueConverter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == ListAnswer.class;
	}

	public Object fromString(String str) {
		return new ListAnswer(str);
	}

	public String toString(Object obj) {
		String text = ((ListAnswer) obj).getText();
		return text == null ? "" : text;
	}
}
