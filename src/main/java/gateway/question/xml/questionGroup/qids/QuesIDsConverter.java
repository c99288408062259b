package gateway.question.xml.questionGroup.qids;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * Writes QuesIDs as a comma separated list of question ids, e.g. "3,7".
 */
public class QuesIDsConverter extends AbstractSingleValueConverter {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type == QuesIDs.class;
	}

	public Object fromString(String str) {
		return new QuesIDs(str);
	}

	public String toString(Object obj) {
		return ((QuesIDs) obj).getValAsString();
	}
}
