package gateway.question.xml;

import gateway.question.xml.assignment.Asgmt;

import java.util.List;

import com.tallezo.velrenor.pm.dto.AssignmentDTO;

/**
 * The assignments of a course module split into those found in the class and those missing.
 */
public class AssignmentsSplit {

	private List<AssignmentDTO> foundAssignments;
	private List<Asgmt> missingAssignments;

	public AssignmentsSplit(List<AssignmentDTO> foundAssignments, List<Asgmt> missingAssignments) {
		this.foundAssignments = foundAssignments;
		this.missingAssignments = missingAssignments;
	}

	public List<AssignmentDTO> getFoundAssignments() {
		return foundAssignments;
	}

	public List<Asgmt> getMissingAssignments() {
		return missingAssignments;
	}
}
