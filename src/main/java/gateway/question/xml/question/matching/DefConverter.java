package gateway.question.xml.question.matching;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * Writes a Def as its text, e.g. &lt;x&gt;text&lt;/x&gt;, and reads it back through its constructor
 * (a null text is written empty).
 */
public class DefConverter extends AbstractSingleValueConverter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == Def.class;
	}

	public Object fromString(String str) {
		return new Def(str);
	}

	public String toString(Object obj) {
		String text = ((Def) obj).getText();
		return text == null ? "" : text;
	}
}
