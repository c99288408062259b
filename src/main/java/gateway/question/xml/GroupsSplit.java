/*
 * Holds three lists for a course module's question groups and returns them through getters. The
 * constructor stores the lists it is given by reference and does not copy them.
 */
package gateway.question.xml;

import gateway.question.xml.questionGroup.Group;

import java.util.List;

import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;

/**
 * The groups of a course module: found top groups, found descendants of those, and missing ones.
 */
public class GroupsSplit {

	private List<QuestionGroupDTO> topGroups;
	private List<QuestionGroupDTO> descendantGroups;
	/**
	 * Missing groups are kept as XML Group objects, while found groups are kept as
	 * QuestionGroupDTO.
	 */
	private List<Group> missingGroups;

	public GroupsSplit(List<QuestionGroupDTO> topGroups, List<QuestionGroupDTO> descendantGroups, List<Group> missingGroups) {
		this.topGroups = topGroups;
		this.descendantGroups = descendantGroups;
		this.missingGroups = missingGroups;
	}

	public List<QuestionGroupDTO> getTopGroups() {
		return topGroups;
	}

	public List<QuestionGroupDTO> getDescendantGroups() {
		return descendantGroups;
	}

	public List<Group> getMissingGroups() {
		return missingGroups;
	}
}
