package gateway.question.xml.question.list;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * Writes a ListCredit as its text, e.g. &lt;x&gt;text&lt;/x&gt;, and reads it back through its constructor
 * (a null text is written empty).
 */
public class ListCreditConverter extends AbstractSingleValueConverter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == ListCredit.class;
	}

	public Object fromString(String str) {
		return new ListCredit(str);
	}

	public String toString(Object obj) {
		String text = ((ListCredit) obj).getText();
		return text == null ? "" : text;
	}
}
