/*
 * Converts Axes to and from an axes element. The labeled and background values become attributes
 * and the axis text becomes the element value. Each of the three is written only when it is
 * non-null.
 */
package gateway.question.xml.question.axes;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * &lt;axes labeled="true" background="img.png"&gt;-6,6,-4,4&lt;/axes&gt;
 */
public class AxesConverter implements Converter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == Axes.class;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Axes axes = (Axes) source;
		if (axes.getLabeled() != null) {
			writer.addAttribute("labeled", axes.getLabeled());
		}
		if (axes.getBackground() != null) {
			writer.addAttribute("background", axes.getBackground());
		}
		if (axes.getText() != null) {
			writer.setValue(axes.getText());
		}
	}

	/**
	 * Attributes that are absent are read as null and passed through unchanged to the constructor.
	 */
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String labeled = reader.getAttribute("labeled");
		String background = reader.getAttribute("background");
		return new Axes(reader.getValue(), labeled, background);
	}
}
