package gateway.question.xml.id;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * Writes an ID as its number, so it can stand as an attribute.
 */
public class IDConverter extends AbstractSingleValueConverter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == ID.class;
	}

	public Object fromString(String str) {
		return new ID(str.trim().length() == 0 ? null : Long.valueOf(str.trim()));
	}

	public String toString(Object obj) {
		Long val = ((ID) obj).getVal();
		return val == null ? null : val.toString();
	}
}
