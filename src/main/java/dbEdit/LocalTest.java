package dbEdit;

import gateway.Test;

/**
 * The question bank being edited in the module editor, held in the session. It remembers whether
 * it was changed since it was loaded.
 */
public class LocalTest extends Test {

	private static final long serialVersionUID = 1L;

	private boolean qbModified = false;

	public LocalTest() {
		super();
	}

	public boolean isQBModified() {
		return qbModified;
	}

	public void setQBModified(boolean qbModified) {
		this.qbModified = qbModified;
	}
}
