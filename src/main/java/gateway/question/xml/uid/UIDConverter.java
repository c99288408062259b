package gateway.question.xml.uid;

import java.util.UUID;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * Writes a UID as its UUID string, as an attribute or as element text.
 */
public class UIDConverter extends AbstractSingleValueConverter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == UID.class;
	}

	public Object fromString(String str) {
		return new UID(UUID.fromString(str.trim()));
	}

	public String toString(Object obj) {
		UUID val = ((UID) obj).getVal();
		return val == null ? null : val.toString();
	}
}
