/*
 * Converts a Blank to and from a blank element. The grader becomes an attribute and the text
 * becomes the element value. Each is written only when it is non-null.
 */
package gateway.question.xml.question.blank;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * &lt;blank grader="menu"&gt;fox, coyote&lt;/blank&gt;
 */
public class BlankConverter implements Converter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == Blank.class;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Blank blank = (Blank) source;
		if (blank.getGrader() != null) {
			writer.addAttribute("grader", blank.getGrader());
		}
		if (blank.getText() != null) {
			writer.setValue(blank.getText());
		}
	}

	/**
	 * A blank without a grader attribute is built with a null grader.
	 */
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String grader = reader.getAttribute("grader");
		return new Blank(reader.getValue(), grader);
	}
}
