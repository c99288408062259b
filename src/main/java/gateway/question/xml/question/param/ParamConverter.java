/*
 * Converts a Param to and from a param element. The parameter name becomes the name attribute and
 * the value becomes the element text. Each is written only when it is non-null.
 */
package gateway.question.xml.question.param;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * &lt;param name="volume"&gt;loud&lt;/param&gt;
 */
public class ParamConverter implements Converter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == Param.class;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Param param = (Param) source;
		if (param.getName() != null) {
			writer.addAttribute("name", param.getName());
		}
		if (param.getValue() != null) {
			writer.setValue(param.getValue());
		}
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// A param without a name attribute is read with a null name.
		return new Param(reader.getAttribute("name"), reader.getValue());
	}
}
