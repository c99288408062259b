/*
 * Holds an ordered list of question ids as Longs, built from a comma-separated string or from a
 * list, and joined back into a comma-separated string.
 */
package gateway.question.xml.questionGroup.qids;

import java.io.Serializable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class QuesIDs implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private Vector<Long> val;
	
	public QuesIDs(String qids) {
		StringTokenizer st = new StringTokenizer(qids, ",");
		this.val = new Vector<Long>();
		// Presized to the token count, then cut to the count actually filled, so blank tokens drop
		// out: "1, ,3" gives three tokens but ends as [1, 3].
		this.val.setSize(st.countTokens());
		
		int i = 0;
		while (st.hasMoreElements()) {
			String token = ((String) st.nextElement()).trim();
			if (token.length() > 0) {
				val.setElementAt(Long.valueOf(token), i++);
			}
		}
		val.setSize(i);
	}
	
	public QuesIDs(List<Long> questionIds) {
		this.val = new Vector<Long>(questionIds);
	}

	public String getValAsString() {
		return StringUtils.join(val, ",");
	}
	
	public Vector<Long> getVal() {
		return val;
	}
}
