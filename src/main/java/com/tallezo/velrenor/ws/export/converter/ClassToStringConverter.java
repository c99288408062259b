package com.tallezo.velrenor.ws.export.converter;

import com.tallezo.velrenor.ws.export.element.MediaElement;
import com.tallezo.velrenor.ws.export.element.TagElement;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Writes the export elements that stand for one value (media, tag) as the text of their element,
 * e.g. &lt;media&gt;file.png&lt;/media&gt;. Export only: nothing is read back.
 */
public class ClassToStringConverter implements Converter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == MediaElement.class || type == TagElement.class;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		String text = source.toString();
		writer.setValue(text == null ? "" : text);
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		throw new UnsupportedOperationException("export only");
	}
}
