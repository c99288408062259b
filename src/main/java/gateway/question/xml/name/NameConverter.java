/*
 * Converts a Name to and from its XML element. The language and modifiedBy values become
 * attributes and the text becomes the element value. Each part is written only when it is present.
 */
package gateway.question.xml.name;

import gateway.question.xml.uid.UID;

import java.util.UUID;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * &lt;name language="en" modifiedBy="uuid"&gt;text&lt;/name&gt;
 */
public class NameConverter implements Converter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == Name.class;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Name name = (Name) source;
		if (name.getLanguage() != null) {
			writer.addAttribute("language", name.getLanguage());
		}
		// modifiedBy is left out both when there is no UID and when the UID holds no value.
		if (name.getModifiedBy() != null && name.getModifiedBy().getVal() != null) {
			writer.addAttribute("modifiedBy", name.getModifiedBy().toString());
		}
		if (name.getText() != null) {
			writer.setValue(name.getText());
		}
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// attributes are read before the value, which moves the reader past the element
		String modifiedBy = reader.getAttribute("modifiedBy");
		String language = reader.getAttribute("language");
		// A missing modifiedBy attribute gives a null UID. A present one is trimmed and parsed by
		// UUID.fromString, which throws on a malformed string. A missing language stays null.
		return new Name(reader.getValue(), language,
				modifiedBy == null ? null : new UID(UUID.fromString(modifiedBy.trim())));
	}
}
