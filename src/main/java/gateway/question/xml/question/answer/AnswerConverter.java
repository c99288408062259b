/*
 * Converts an Answer to and from the answer element. A numeric answer becomes num and units child
 * elements, and a regular answer becomes the element text. On reading, the presence of child
 * elements decides which kind of answer is built.
 */
package gateway.question.xml.question.answer;

import java.util.Vector;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A regular answer is written as its text, &lt;answer&gt;text&lt;/answer&gt;; a numeric one as
 * &lt;answer&gt;&lt;num&gt;..&lt;/num&gt;&lt;units&gt;..&lt;/units&gt;&lt;/answer&gt;.
 */
public class AnswerConverter implements Converter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == Answer.class;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Answer answer = (Answer) source;
		// A numeric component takes precedence, so the regular answer is not written when both are
		// set; units are written only together with num.
		if (answer.getNumericComponent() != null) {
			writer.startNode("num");
			writer.setValue(answer.getNumericComponent());
			writer.endNode();
			if (answer.getUnitsComponent() != null) {
				writer.startNode("units");
				writer.setValue(answer.getUnitsComponent());
				writer.endNode();
			}
		} else if (answer.getRegularAnswer() != null) {
			writer.setValue(answer.getRegularAnswer());
		}
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// An element with no children is read as a regular text answer.
		if (!reader.hasMoreChildren()) {
			return new Answer(reader.getValue());
		}
		Vector<Object> components = new Vector<Object>();
		String num = null, units = null;
		// Children other than num and units are skipped, and if an element repeats, its last
		// occurrence wins.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("num".equals(reader.getNodeName())) {
				num = reader.getValue();
			} else if ("units".equals(reader.getNodeName())) {
				units = reader.getValue();
			}
			reader.moveUp();
		}
		// num is always the first component, even when it is null; units follow only if they were
		// present, so the vector holds one or two entries.
		components.add(num);
		if (units != null) {
			components.add(units);
		}
		return new Answer("Numeric", components);
	}
}
