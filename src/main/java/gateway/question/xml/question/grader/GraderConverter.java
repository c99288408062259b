/*
 * Converts a Grader to and from a grader element. A list grader is written as a textMatch child.
 * An applet grader is written as a class child followed by one param child per parameter. On
 * reading, the presence of a class child decides which kind of grader is built.
 */
package gateway.question.xml.question.grader;

import gateway.question.xml.question.param.Param;

import java.util.Vector;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A list grader: &lt;grader&gt;&lt;textMatch&gt;exact&lt;/textMatch&gt;&lt;/grader&gt;; an applet grader:
 * &lt;grader&gt;&lt;class&gt;name&lt;/class&gt;&lt;param name=".."&gt;..&lt;/param&gt;*&lt;/grader&gt;.
 */
public class GraderConverter implements Converter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == Grader.class;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Grader grader = (Grader) source;
		if (grader.getTextMatch() != null) {
			writer.startNode("textMatch");
			writer.setValue(grader.getTextMatch());
			writer.endNode();
		}
		if (grader.getGraderClass() != null) {
			writer.startNode("class");
			writer.setValue(grader.getGraderClass());
			writer.endNode();
		}
		// Each Param gets its own param element, and its content is delegated to the context,
		// which uses the converter registered for Param.
		if (grader.getGraderParams() != null) {
			for (Param param : grader.getGraderParams()) {
				writer.startNode("param");
				context.convertAnother(param);
				writer.endNode();
			}
		}
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// params stays null unless at least one param child appears, so an applet with no params
		// gets a null list rather than an empty one.
		String textMatch = null, graderClass = null;
		Vector<Param> params = null;
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("textMatch".equals(reader.getNodeName())) {
				textMatch = reader.getValue();
			} else if ("class".equals(reader.getNodeName())) {
				graderClass = reader.getValue();
			} else if ("param".equals(reader.getNodeName())) {
				if (params == null) {
					params = new Vector<Param>();
				}
				params.add((Param) context.convertAnother(null, Param.class));
			}
			reader.moveUp();
		}
		// A class child makes the grader an applet grader, and any textMatch that was read is then
		// dropped. Without a class child, the params that were read are dropped instead.
		if (graderClass != null) {
			return new Grader("Applet", graderClass, params);
		}
		// An element with no children gives a list grader whose text match is null.
		return new Grader("List", textMatch);
	}
}
