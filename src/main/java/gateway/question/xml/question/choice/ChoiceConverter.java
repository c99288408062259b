package gateway.question.xml.question.choice;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * Writes a Choice as its text, e.g. &lt;x&gt;text&lt;/x&gt;, and reads it back through its constructor
 * (a null text is written empty).
 */
public class ChoiceConverter extends AbstractSingleValueConverter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == Choice.class;
	}

	public Object fromString(String str) {
		return new Choice(str);
	}

	public String toString(Object obj) {
		String text = ((Choice) obj).getText();
		return text == null ? "" : text;
	}
}
