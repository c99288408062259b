package gateway.question.xml.assignment;

import com.tallezo.velrenor.gateway.system.ClassRelationshipManager;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.thoughtworks.xstream.XStream;

import gateway.Assignment;
import gateway.ClassConf;
import gateway.question.xml.CMUtils;
import gateway.question.xml.assignment.assignmentAdaptivePolicies.AsgmtAdaptivePoliciesBasic;
import gateway.question.xml.assignment.assignmentBranch.AsgmtBranch;
import gateway.question.xml.assignment.assignmentPolicies.AsgmtPolicies;
import gateway.question.xml.assignment.assignmentQuestionGroup.AsgmtQuesGroup;
import gateway.question.xml.name.Name;
import gateway.question.xml.uid.UID;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * A class to hold an assignment. This is tailored for XML persistence using
 * Java serialization and XStream. In particular, DTOs are avoided.
 */
public class Asgmt implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public UID uid;
	public Name name;
	public String shortName;
	public String description;
	public UID modifiedBy;
	public String adaptive;
	/**
	 * For the legacy assignment.
	 */
	public Vector<AsgmtQuesGroup> questionGroups;
	/** For adaptive assignment */
	public Vector<AsgmtBranch> branches;
	public AsgmtAdaptivePoliciesBasic adaptivePoliciesBasic;
	/** Assignment policies */
	public AsgmtPolicies policies;

	public Asgmt() {
		super();
	}

	/**
	 * Copies only identity fields from the DTO. A null DTO leaves every field null, and modifiedBy
	 * stays null when the DTO has none.
	 */
	public Asgmt(AssignmentDTO assignmentDTO) throws ServiceProviderException {
		super();
		if (assignmentDTO != null) {
			this.uid = new UID(assignmentDTO.getUid());
			this.name = new Name(assignmentDTO.getName());
			this.shortName = assignmentDTO.getShortName();
			this.description = assignmentDTO.getDescription();
			if (assignmentDTO.getModifiedBy() != null) {
				this.modifiedBy = new UID(assignmentDTO.getModifiedBy());
			}
		}
	}
	
	/**
	 * The uid is always wrapped. A null name or description leaves that field null; otherwise it
	 * is stored trimmed.
	 */
	public Asgmt(UUID uid, String name, String description) {
		super();
		this.uid = new UID(uid);
		if (name != null) {
			this.name = new Name(name.trim());
		}
		if (description != null) {
			this.description = description.trim();
		}
	}
	
	/**
	 * Create a new assignment. This will also take any question DTOs owned by the assignment
	 * and make them children of the Content Module. They'll then be handled as if they came
	 * from cmQuestionDTOs from the import.
	 * @param assignmentDTO the assignment
	 * @param cmQuestionDTOs all questions for the Content Module
	 */
	public Asgmt(AssignmentDTO assignmentDTO, Set<QuestionDTO> cmQuestionDTOs) throws ServiceProviderException {
		super();
		if (assignmentDTO != null) {
			this.uid = new UID(assignmentDTO.getUid());
			this.name = new Name(assignmentDTO.getName());
			this.description = assignmentDTO.getDescription();
			if (assignmentDTO.getModifiedBy() != null) {
				this.modifiedBy = new UID(assignmentDTO.getModifiedBy());
			}
			
			ClassConf cc = ClassRelationshipManager.getClassConf(Long.valueOf(assignmentDTO.getClassId()));	
			Assignment assignment = cc.getAssignment(assignmentDTO);
			assignment.saveTo(this);
			
			// The assignment's own question DTOs are added to the caller's set, so cmQuestionDTOs
			// must be a mutable, non-null set whenever assignmentDTO is non-null.
			List<QuestionDTO> astQuestionDTOs = assignment.getQuestionDTOs();
			/* The Content Module assumes all questions were included */
			if (astQuestionDTOs != null && astQuestionDTOs.size() > 0) {
				cmQuestionDTOs.addAll(astQuestionDTOs);
			}
		}
	}

	/** These UID folder references must be updated after the Assignment is persisted. */
	public synchronized void updateUidFolderRefs(UUID persistedUid) {
		// Requires uid to be set; a null uid throws here.
		final String importUidStr = this.uid.getVal().toString();
		final String persistedUidStr = persistedUid.toString();
		final XStream xstream = CMUtils.createCMXStream();
		String asgmtXml = xstream.toXML(this);
		// replaceAll takes a regex, but the UUID strings hold only hex digits and hyphens, so they
		// match literally. Serializing to XML rewrites every nested path in one pass, e.g.
		// "ImportedAssignments/<import uid>/a.png" becomes "ImportedAssignments/<persisted
		// uid>/a.png".
		asgmtXml = asgmtXml.replaceAll("ImportedAssignments/" + importUidStr, "ImportedAssignments/" + persistedUidStr);
		final Asgmt asgmtNew = (Asgmt) xstream.fromXML(asgmtXml);
		// Only these five fields are taken from the rewritten copy; uid, shortName, modifiedBy,
		// adaptive and adaptivePoliciesBasic keep their current values.
		this.name = asgmtNew.name;
		this.description = asgmtNew.description;
		this.questionGroups = asgmtNew.questionGroups;
		this.branches = asgmtNew.branches;
		this.policies = asgmtNew.policies;
	}
	
	/**
	 * Sets up a placeholder assignment with default branches or question groups.
	 */
	public Asgmt(String adaptive, String aUidStr) {
		// aUidStr must be non-null and a valid UUID once trimmed, or UUID.fromString throws
		// IllegalArgumentException. The name uses the untrimmed string.
		this.uid = new UID(UUID.fromString(aUidStr.trim()));
		this.name = new Name("Assignment " + aUidStr);
		this.adaptive = adaptive;
		// Boolean.valueOf is true only for "true" in any case; null or any other text builds
		// question groups instead of branches.
		if (Boolean.valueOf(adaptive)) {
			branches = new Vector<AsgmtBranch>();
			// setSize(2) fills with nulls so that setElementAt can address indexes 0 and 1 without
			// throwing.
			branches.setSize(2);
			branches.setElementAt(new AsgmtBranch(), 0);
			/* Create defaults */
			branches.setElementAt(new AsgmtBranch("Assignment Branch 0", true), 0);
			// Only branch 0 is marked as the starting branch.
			branches.setElementAt(new AsgmtBranch("Assignment Branch 1", false), 1);
			adaptivePoliciesBasic = new AsgmtAdaptivePoliciesBasic("adaptive algorithm goes here");
		}
		else {
			questionGroups  = new Vector<AsgmtQuesGroup>();
			questionGroups.setSize(2);
			questionGroups.setElementAt(new AsgmtQuesGroup("Assignment Question Group 0", "5"), 0);
			questionGroups.setElementAt(new AsgmtQuesGroup("Assignment Question Group 1", "10"), 1);
		}
	}

}
