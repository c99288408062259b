/*
 * Converts a Display to and from a display element. The permute flag becomes an attribute and the
 * layout text becomes the element value. Each is written only when it is non-null.
 */
package gateway.question.xml.question.display;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * &lt;display permute="true"&gt;horizontal&lt;/display&gt;
 */
public class DisplayConverter implements Converter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == Display.class;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Display display = (Display) source;
		if (display.getPermute() != null) {
			writer.addAttribute("permute", display.getPermute());
		}
		if (display.getText() != null) {
			writer.setValue(display.getText());
		}
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// A missing permute attribute is read as null, not as false.
		String permute = reader.getAttribute("permute");
		return new Display(reader.getValue(), permute);
	}
}
