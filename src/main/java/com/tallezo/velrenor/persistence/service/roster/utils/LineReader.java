/*
 * Maps column names in a roster header row to their positions. Each recognised name, matched after
 * trimming and ignoring case, stores its index in a public field and, except for login, also sets
 * a flag. Every other column is kept in a map under its trimmed name. Callers run readHeaders on
 * the header row, then read the public fields to pick values out of each data row.
 */
package com.tallezo.velrenor.persistence.service.roster.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the header line of a roster file: where each known column stands (the names login,
 * first, last, middle, email, student_id, password, role and validate, in any case) and which
 * other columns carry extra user fields.
 */
public class LineReader {

	/**
	 * Count of all header cells, including empty and unrecognised ones.
	 */
	public int columns;

	/**
	 * Stays -1 until a login column is read. It has no matching flag, so hasLogin tests the index
	 * instead.
	 */
	public int LOGIN_INDEX = -1;
	public int FIRST_INDEX = -1;
	public int LAST_INDEX = -1;
	public int MIDDLE_INDEX = -1;
	public int EMAIL_INDEX = -1;
	public int STUDENT_ID_INDEX = -1;
	public int PASSWORD_INDEX = -1;
	public int ROLE_INDEX = -1;
	public int VALIDATE_INDEX = -1;

	public boolean FIRST_SET;
	public boolean LAST_SET;
	public boolean MIDDLE_SET;
	public boolean EMAIL_SET;
	public boolean STUDENT_ID_SET;
	public boolean PASSWORD_SET;
	public boolean ROLE_SET;
	public boolean VALIDATE_SET;

	private final Map<String, Integer> extraFields = new HashMap<String, Integer>();

	/**
	 * For example, {" Login ", "FIRST", "Grade"} gives LOGIN_INDEX 0, FIRST_INDEX 1 with FIRST_SET
	 * true, extra fields {Grade=2}, and columns 3.
	 */
	public void readHeaders(String[] headers) {
		columns = headers.length;
		for (int i = 0; i < headers.length; i++) {
			String header = headers[i].trim();
			String name = header.toLowerCase();
			if (name.equals("login")) {
				// A repeated known header overwrites the earlier index, so the last such column
				// wins.
				LOGIN_INDEX = i;
			} else if (name.equals("first")) {
				FIRST_INDEX = i;
				FIRST_SET = true;
			} else if (name.equals("last")) {
				LAST_INDEX = i;
				LAST_SET = true;
			} else if (name.equals("middle")) {
				MIDDLE_INDEX = i;
				MIDDLE_SET = true;
			} else if (name.equals("email")) {
				EMAIL_INDEX = i;
				EMAIL_SET = true;
			} else if (name.equals("student_id")) {
				STUDENT_ID_INDEX = i;
				STUDENT_ID_SET = true;
			} else if (name.equals("password")) {
				PASSWORD_INDEX = i;
				PASSWORD_SET = true;
			} else if (name.equals("role")) {
				ROLE_INDEX = i;
				ROLE_SET = true;
			} else if (name.equals("validate")) {
				VALIDATE_INDEX = i;
				VALIDATE_SET = true;
			} else {
				// Keeps the original case. Names that trim to the same key keep only the last
				// index, so {"Grade", " Grade"} stores Grade=1.
				extraFields.put(header, i);
			}
		}
	}

	public boolean hasLogin() {
		return LOGIN_INDEX >= 0;
	}

	/**
	 * Returns the map itself, not a copy, so a caller's changes alter this reader's state.
	 */
	public Map<String, Integer> getExtraFields() {
		return extraFields;
	}
}
