package gateway.question.xml.question.region;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * Writes a Region as its text, e.g. &lt;x&gt;text&lt;/x&gt;, and reads it back through its constructor
 * (a null text is written empty).
 */
public class RegionConverter extends AbstractSingleValueConverter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == Region.class;
	}

	public Object fromString(String str) {
		return new Region(str);
	}

	public String toString(Object obj) {
		String text = ((Region) obj).getText();
		return text == null ? "" : text;
	}
}
