package gateway.question.xml.questionGroup;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.assignment.IAssignmentServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.question.QuestionSearcher;
import com.tallezo.velrenor.persistence.service.questiongroup.IQuestionGroupServiceProvider;
import com.tallezo.velrenor.pm.Constants;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;

import gateway.question.xml.name.Name;
import gateway.question.xml.uid.UID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * Serializable tree of a question group: identity, text and member UIDs, with each subgroup nested
 * in groups. Member content is not held here.
 */
public class Group implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
     * The question group's UID.
     */
    public UID uid;

    public UID getUid() {
		return uid;
	}

	public void setUid(UID uid) {
		this.uid = uid;
	}

	/**
     * The last User who modified this QuestionGroup
     */
    public UID modifiedBy;

    /**
     * The question group's name as a plain string. 
     */
    public Name name;

    /**
     * The question group's description. 
     */
    public String description;

    /**
     * The privacy setting for the group.
     */
    public String privacy;

    /**
     * A list of questions that are a part of the group.
     */
    public Vector<UID> questionUids;

    /**
     * A list of assignments that are a part of the group.
     */
    public Vector<UID> assignmentUids;

    /**
     * A list of subgroups of this group.
     */
    public Vector<Group> groups;
    
    
    public Group() {}
    
    
    /**
     * Copies identity fields only. privacy, questionUids, assignmentUids and groups stay null.
     */
    public Group (QuestionGroupDTO groupDTO) throws ServiceProviderException {
    	if (groupDTO != null) {
    		this.uid = new UID(groupDTO.getUid());
        	this.name = new Name(groupDTO.getName());
        	this.description = groupDTO.getDescription();
        	
        	if (groupDTO.getModifiedBy() != null) {
        		this.modifiedBy = new UID(groupDTO.getModifiedBy());
        	}
    	}
    }
    

    /**
     * Passes a null maximum privacy, so subgroups of every privacy level are included.
     */
    public Group(QuestionGroupDTO groupDTO, Set<QuestionDTO> cmQuestionDTOs, Set<AssignmentDTO> cmAssignmentDTOs) throws ServiceProviderException {
    	this(groupDTO, cmQuestionDTOs, cmAssignmentDTOs, null);
    }
    /**
     * Builds the question group hierarchy with a preorder traversal. Each pass populates
     * a group with references to its questions and assignments (but not their content).
     * @param groupDTO The group that forms the basis of this entry in the XML
     * @param cmQuestionDTOs Used to collect the QuestionDTOs as each group is parsed
     * @param cmAssignmentDTOs Used to collect the AssignmentDTOs as each group is parsed; assignments are skipped when null
     * @param maximumPrivacy Highest privacy level of subgroups to include; all subgroups when null
     * @throws ServiceProviderException if a service call fails
     */
    public Group(QuestionGroupDTO groupDTO, Set<QuestionDTO> cmQuestionDTOs, 
    		Set<AssignmentDTO> cmAssignmentDTOs, 
    		Constants.PRIVACY_LEVEL maximumPrivacy) throws ServiceProviderException
    {
        if (groupDTO != null)
        {
            this.uid = new UID(groupDTO.getUid());
            this.name = new Name(groupDTO.getName());
            this.description = groupDTO.getDescription();
            // getPrivacy() must be non-null. Its numeric id is stored as a decimal string.
            this.privacy = Integer.toString(groupDTO.getPrivacy().id());
            
            if (groupDTO.getModifiedBy() != null) {
        		this.modifiedBy = new UID(groupDTO.getModifiedBy());
        	}
            
            List<QuestionDTO> grpQuestionDTOs = getGroupQuestionDTOs(groupDTO);

            // Extract the UUIDs of the questions, and then gather up this
            // group's questions
            if((grpQuestionDTOs != null) && (grpQuestionDTOs.size() > 0))
            {
            	// questionUids is left null, not empty, when the group has no questions.
            	// cmQuestionDTOs must be non-null whenever questions exist, since they are added
            	// to it.
            	List<UUID> grpQuestionUids = getQuestionUids(grpQuestionDTOs);
            	
            	this.questionUids = UID.toUIDs(grpQuestionUids);
            	
            	//place questionDTOs in a set
            	cmQuestionDTOs.addAll(grpQuestionDTOs);

            }
            
            // A null set leaves assignments out entirely, so assignmentUids stays null even for
            // groups that hold assignments.
            if(cmAssignmentDTOs != null) {
            	List<AssignmentDTO> grpAssignmentDTOs = getGroupAssignmentDTOs(groupDTO);
            
            	if((grpAssignmentDTOs != null) && (grpAssignmentDTOs.size() > 0))
            	{
            		List<UUID> grpAssignmentUids = getAssignmentUids(grpAssignmentDTOs);
            		
            		this.assignmentUids = UID.toUIDs(grpAssignmentUids);
            		
            		cmAssignmentDTOs.addAll(grpAssignmentDTOs);
            	}
            }  
            
            // The privacy filter applies at every level, so a child above the maximum is dropped
            // together with its whole subtree.
            List<QuestionGroupDTO> subGrpDTOs = getSubGroupDTOs(groupDTO, maximumPrivacy);
            if((subGrpDTOs != null) && (subGrpDTOs.size() > 0))
            {
            	int n = subGrpDTOs.size();
                this.groups = new Vector<Group>();
                // The vector is sized first so each child sits at the same index as its DTO,
                // keeping the service's order.
                this.groups.setSize(n);
                for (int i = 0; i < n; i++)
                {
                    // Depth-first recursion with the same two sets. A parent's questions are
                    // collected before its children's. Repeats across groups are left to the sets'
                    // own equality.
                    this.groups.setElementAt(new Group(subGrpDTOs.get(i), cmQuestionDTOs, cmAssignmentDTOs, maximumPrivacy), i);
                }
            }
            
        }
    }
    
	private List<UUID> getAssignmentUids(List<AssignmentDTO> assignmentDTOs) throws ServiceProviderException {
		List<UUID> aUids = new ArrayList<UUID>();
		
		for (AssignmentDTO aDTO : assignmentDTOs) {
			aUids.add(aDTO.getUid());
		}
		
		return aUids;
	}
    
    private static List<AssignmentDTO> getGroupAssignmentDTOs(QuestionGroupDTO group) throws ServiceProviderException {
        if (group != null)
        {
        	IAssignmentServiceProvider as = ServiceFactory.assignmentService();
        	
        	Long groupId = group.getId();
        	
        	List<AssignmentDTO> groupAstDTOs = as.getAssignmentsInGroup(groupId);
        	
        	return groupAstDTOs;
        }
		return null;
	}

	
    private List<UUID> getQuestionUids(List<QuestionDTO> questionDTOs) throws ServiceProviderException {
		List<UUID> qUids = new ArrayList<UUID>();
		
		for (QuestionDTO qDTO : questionDTOs) {
			qUids.add(qDTO.getUid());
		}
		
		return qUids;
	}


	/**
	 * Returns an empty list, not null, for an existing group with no questions. Headers without a
	 * current revision are skipped, so the result can be shorter than the search result.
	 */
	private static List<QuestionDTO> getGroupQuestionDTOs(QuestionGroupDTO group) throws ServiceProviderException {
        if (group != null)
        {
        	//get all the QuestionHeaderDTOs contained within this QuestionGroup
        	QuestionSearcher searcher = new QuestionSearcher();
        	searcher.setQuestionGroup(group);
        	List<QuestionHeaderDTO> headers = ServiceFactory.questionHeaderService().searchQuestions(searcher, null);
        	
        	//get the current version QuestionDTO for each QuestionHeaderDTO
    		List<QuestionDTO> questions = new ArrayList<QuestionDTO>();
        	for (QuestionHeaderDTO curHeader : headers) {
        		QuestionDTO question = curHeader.getCurrentRevision();
        		if (question != null) {
        			questions.add(question);
        		}
        	}
        	
        	return questions;
        }
		return null;
	}

    
    /**
     * Obtain the child groups of the given group, keeping only those whose
     * privacy does not exceed maximumPrivacy when one is given.
     * @param groupDTO
     * @param maximumPrivacy
     * @return the child groups, or null if groupDTO is null
     * @throws ServiceProviderException
     */
    public List<QuestionGroupDTO> getSubGroupDTOs(QuestionGroupDTO groupDTO, Constants.PRIVACY_LEVEL maximumPrivacy) throws ServiceProviderException
    {
        if (groupDTO != null)
        {
            IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();
            List<QuestionGroupDTO> allChildGroups = groupService.findGroupsByParent(groupDTO);
            if (maximumPrivacy == null) {
            	return allChildGroups;
            }
            
            List<QuestionGroupDTO> output = new ArrayList<QuestionGroupDTO>();
            for (QuestionGroupDTO curGroup : allChildGroups) {
            	// Ids are compared numerically. A child whose privacy equals the maximum is kept.
            	if (curGroup.getPrivacy().id() <= maximumPrivacy.id()) {
            		output.add(curGroup);
            	}
            }
            
            return output;
        }
        return null;
    }
    
    /*
     * Rewrites "ImportedGroups/<import uid>" folder references in the name
     * and description so that they point to the persisted uid.
     */
    public synchronized void updateUidFolderRefs(UUID persistedUid) {
    	//0. get the importUid in String form for use with replaceAll
    	String importUidStr = uid.getVal().toString();
    	
    	// 1. The persisted uid that the folder references should use
        String persistedUidStr = persistedUid.toString();

        // 2. Fix up the file names for the name and description
        String text;

        // 2.1. Patch up the name
        if (this.name != null && this.name.getText() != null
            && this.name.getText().trim().length() > 0)
        {
            // uid must already be set. The name is trimmed even when it holds no folder reference.
            text = this.name.getText().trim();
            // A UUID string holds only hex digits and hyphens. As a regex it matches itself
            // literally, and as a replacement it has no $ or backslash. Example:
            // "ImportedGroups/<import uid>/a.png" becomes "ImportedGroups/<persisted uid>/a.png".
            text = text.replaceAll(
                new StringBuilder("ImportedGroups/").append(importUidStr).toString(), 
                new StringBuilder("ImportedGroups/").append(persistedUidStr).toString());
            this.name.setText(text);
        }

        // 2.2. The description may contain references to file names.
        if (this.description != null && this.description.trim().length() > 0)
        {
            // Trimmed on every call, like the name.
            text = this.description.trim();
            text = text.replaceAll(
                new StringBuilder("ImportedGroups/").append(importUidStr).toString(),
                new StringBuilder("ImportedGroups/").append(persistedUidStr).toString());
            this.description = text;
        }
    }
    /**
     * Builds a group with fixed sample questions and subgroups.
     */
    public Group(String gUidStr)
    {
    	// gUidStr must parse as a UUID once trimmed. The untrimmed text is used in the name and
    	// description.
    	uid = new UID(UUID.fromString(gUidStr.trim()));
        
    	questionUids = new Vector<UID>();
    	questionUids.setSize(2);
    	questionUids.setElementAt(new UID(
    			UUID.fromString("7c9df25c-2907-45c7-87b9-9dfedf1989bd")), 0); 
    	questionUids.setElementAt(new UID(
    			UUID.fromString("9d94a62d-7bb8-496a-bd8d-060d5a3ce3df")), 1); 
        
        // Every group in this sample tree gets privacy "10". The second subgroup reuses all three
        // question UIDs, so one question can belong to several groups.
        name = new Name("Group " + gUidStr);
        description = "<b>Group " + gUidStr + " description</b>";
        privacy = "10";
        
        // Sub group
        Group gp1_1 = new Group();
        	gp1_1.uid = new UID(UUID.fromString("058bbb2b-c876-4abd-a335-feca4f3e324c"));
        	gp1_1.name = new Name("Group " + gp1_1.uid);
        	gp1_1.privacy = "10";
        	
    		// gp1_1 has no questions of its own, only this nested subgroup.
    		Group gp1_1_1 = new Group();
    		gp1_1_1.uid = new UID(UUID.fromString("0976061a-6b56-4d31-b5f6-d69a4df52050"));
        	
    		gp1_1_1.questionUids = new Vector<UID>();
    		gp1_1_1.questionUids.setSize(1);
        	gp1_1_1.questionUids.setElementAt(new UID(
        			UUID.fromString("3219d64d-c159-4b47-af5c-61530511f926")), 0); 
        	
        	gp1_1_1.name = new Name("Group " + gp1_1_1.uid);
        	gp1_1_1.privacy = "10";

        	gp1_1.groups = new Vector<Group>();
        	gp1_1.groups.setSize(1);
        	gp1_1.groups.setElementAt(gp1_1_1, 0);
        
        // Another sub group
        Group gp1_2 = new Group();
        	gp1_2.uid = new UID(UUID.fromString("5a5a3408-f091-4cff-99e0-5a13a0f2f424"));
        	
    		gp1_2.questionUids = new Vector<UID>();
    		gp1_2.questionUids.setSize(3);
        	gp1_2.questionUids.setElementAt(new UID(
        			UUID.fromString("7c9df25c-2907-45c7-87b9-9dfedf1989bd")), 0); 
        	gp1_2.questionUids.setElementAt(new UID(
        			UUID.fromString("9d94a62d-7bb8-496a-bd8d-060d5a3ce3df")), 1); 
        	gp1_2.questionUids.setElementAt(new UID(
        			UUID.fromString("3219d64d-c159-4b47-af5c-61530511f926")), 2); 
        	
        	gp1_2.name = new Name("Group " + gp1_2.uid);
        	gp1_2.privacy = "10";

        groups = new Vector<Group>();
        groups.setSize(2);
        groups.setElementAt(gp1_1, 0);
        groups.setElementAt(gp1_2, 1);
    }
}
