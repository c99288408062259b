package com.tallezo.velrenor.utilities.users;

/**
 * Keeps the users of whom any name, the login or the student id starts with the given text.
 */
public class AnyAttributeStartsWithUserFilter extends UserFilter {

	private final String filterText;

	public AnyAttributeStartsWithUserFilter(String filterText) {
		this.filterText = filterText == null ? "" : filterText.trim();
	}

	public String getFilterText() {
		return filterText;
	}

	@Override
	public boolean isEmpty() {
		return filterText.length() == 0;
	}

	/**
	 * Returns the text, its LIKE wildcards escaped, followed by %.
	 */
	@Override
	public String getSqlLikeValue() {
		return filterText.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
	}
}
