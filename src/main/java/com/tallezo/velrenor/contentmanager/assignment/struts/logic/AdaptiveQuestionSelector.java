package com.tallezo.velrenor.contentmanager.assignment.struts.logic;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.contentmanager.adaptive.AdaptiveAssignmentBuilder;
import com.tallezo.velrenor.contentmanager.assignment.bean.InformationFieldBean;
import com.tallezo.velrenor.contentmanager.assignment.bean.QuestionBean;
import com.tallezo.velrenor.contentmanager.assignment.bean.QuestionGroupBean;
import com.tallezo.velrenor.contentmanager.assignment.bean.QuestionNode;
import com.tallezo.velrenor.contentmanager.assignment.bean.base.Node;
import com.tallezo.velrenor.contentmanager.assignment.struts.actionform.AssignmentEditForm;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.question.IQuestionServiceProvider;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.utilities.struts.ActionUtils;

import gateway.AdaptiveAssignment;
import gateway.AssignmentBranch;
import gateway.ClassConf;
import gateway.QuestionGroup;
import gateway.QuestionRef;
import gateway.question.Information;
import gateway.question.InformationField;
import gateway.question.Question;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.util.LabelValueBean;

/**
 * The session attribute "assignment" must hold an AdaptiveAssignment. Group indices and
 * sessionGroups positions both refer to groups within one branch and must change together.
 */
public class AdaptiveQuestionSelector extends QuestionSelector {

    public static final String HUMAN_GRADEABLE_REMOVED = "human_gradeable_removed";

    /**
     * fromBranch is set to currentBranch near the end, so the next submission saves into the
     * branch displayed now. The action is cleared so the next request runs none unless one is
     * posted.
     */
    public void prepare(HttpServletRequest req, AssignmentEditForm form) {
        HttpSession session = ActionUtils.getSession(req);
        ClassConf classConf = ActionUtils.getClassConf(req);

        // save the builder
        storeBuilder(session);
        // question bank list
        setQuestionBankList(req, form, classConf);
        // branch list
        setBranchList(req);

        // information search (depends on question tree)
        setInformationFields(req, session, form, classConf);
        // question tree
        setQuestionTree(req, session, form, classConf);
        // assignment questions (depends on question tree)
        setAssignmentQuestions(req, session, form, classConf);
        
        // start branch settings
        setBranchValues(req, form);
        // set the from branch
        form.setFromBranch(form.getCurrentBranch());
        // clear the action
        form.setActionID("None");
    }

    /**
     * Settings are read from the current branch, and saveAssignmentData writes them back to
     * fromBranch, which prepare sets to the same index.
     */
    protected void setBranchValues(HttpServletRequest req, AssignmentEditForm form) {
        AdaptiveAssignment assignment = (AdaptiveAssignment) req.getSession().getAttribute("assignment");
        AssignmentBranch branch = assignment.getBranch(form.getCurrentBranch());
        form.setBranchScrambled(branch.isScrambled());
        form.setRecycle(branch.isRecycle());
        form.setBranchWeight(branch.getWeight());
        // starting branch
        form.setStartingBranch(assignment.getStartingBranch());
    }

    protected void setBranchList(HttpServletRequest req) {
        AdaptiveAssignment assignment = (AdaptiveAssignment) req.getSession().getAttribute("assignment");
        req.setAttribute("branches", assignment.getBranches());
    }

    private void addAssignmentQuestions(HttpServletRequest req, HttpSession session, AssignmentEditForm form, boolean addAsGroup) {
        AdaptiveAssignment assignment = (AdaptiveAssignment) req.getSession().getAttribute("assignment");

        // the node tree is required to determine the question
        // weighting
        LogicUtils.getSessionTopics(req, session, form);

        // group state
        ArrayList<Boolean> sessionGroups = LogicUtils.getSessionGroups(session, form);

        ArrayList<QuestionGroup> newGroupList = new ArrayList<QuestionGroup>();
        ArrayList<String> selectedList = new ArrayList<String>();
        int insertPosition = assignment.size();

        QuestionGroup newGroup = new QuestionGroup();
        if (addAsGroup) {
            newGroup.setName(form.getAddGroupName());
        }
        
        IQuestionServiceProvider service = ServiceFactory.questionService();

        // go through all of the selected questions
        for (String selectedQuestion : form.getSelectedQuestions()) {

            // look up the current revision of the question
            final UUID uid;
            final long id;
            Question question;
            try {
                QuestionDTO dto = service.getCurrentRevision(UUID.fromString(selectedQuestion));
                id = dto.getId();
                uid = dto.getUid();
            } catch (ServiceProviderException e) {
                // A question whose current revision cannot be loaded is skipped without notice.
                continue;
            }

            // add the question reference
            QuestionRef questionRef = new QuestionRef(id, uid);

            // check for human gradable questions. Remove these
            question = questionRef.getQuestion();
            // Human-gradable questions are never added; the request flag lets the page report that
            // some were dropped.
            if (question.isHumanGradable()) {
                req.setAttribute(HUMAN_GRADEABLE_REMOVED, true);
            } else {    // valid question, add it
                // initialize the question
                question.initialize(null);

                // add the question
                newGroup.add(questionRef);

                // In AddAsItems mode each accepted question is wrapped in its own single-question
                // group right away.
                if (!addAsGroup && (newGroup.size() > 0)) {
                    newGroupList.add(newGroup);
                    newGroup = new QuestionGroup();
                }
            }
        }

        // if we're making questions into a new group, add the group
        if (addAsGroup && (newGroup.size() > 0)) {
            newGroupList.add(newGroup);
        }

        // add the groups to the assignment and make them visible
        addAndSelectAssignmentGroups(form, session, assignment, sessionGroups, newGroupList, selectedList, insertPosition);
        
        // reset
        form.resetQuestionTree();
    }

    /**
     * New groups go after the last group of the from-branch, in list order. Each one gets a closed
     * (FALSE) flag inserted at the same position in sessionGroups. The selection is replaced by
     * their positions: a branch with 3 groups gaining 2 selects "3" and "4".
     */
    private void addAndSelectAssignmentGroups(AssignmentEditForm form, HttpSession session, AdaptiveAssignment assignment, ArrayList<Boolean> sessionGroups, ArrayList<QuestionGroup> newGroupList, ArrayList<String> selectedList, int insertPosition) {
        // add the group to the assignment and make
        // them visible and selected
        AssignmentBranch branch = assignment.getBranch(form.getFromBranch());
        int order = branch.size();
        for (QuestionGroup group : newGroupList) {
            assignment.addQuestionGroup(form.getFromBranch(), order, group);
            // New groups start closed.
            sessionGroups.add(order, Boolean.FALSE);
            selectedList.add(String.valueOf(order));
            insertPosition++;
            order++;
        }

        // set the selected groups
        form.resetGroupSelection();
        form.setSelectedAsgnGroups(selectedList.toArray(new String[0]));
    }

    private ArrayList<InformationFieldBean> getInformationFields(HttpServletRequest req, HttpSession session, AssignmentEditForm form, ClassConf classConf) {
        // get the backing list
        AdaptiveAssignmentBuilder builder = LogicUtils.getAssignmentBuilder(req);
        // Fields are cached per branch in the builder, and a cached list is returned as is without
        // rebuilding.
        ArrayList<InformationFieldBean> fields = (ArrayList<InformationFieldBean>) builder.getInformationFields(form.getCurrentBranch());
        if (fields != null) {
            req.setAttribute("informationFields", fields);
            return fields;
        }
        
        // create the field list
        fields = new ArrayList<InformationFieldBean>();
        // create the backing map
        HashMap<String, InformationFieldBean> fieldsMap = new HashMap<String, InformationFieldBean>();

        // a value of -1 indicates that no question bank is selected
        if (form.getQuestionGroupId() != -1) {
            // get the tree data
            List<Node> sessionTopics = LogicUtils.getSessionTopics(req, session, form);
            for (Node node : sessionTopics) {
                // only work with question nodes
                if (node.isLeaf()) {
                    Information information = ((QuestionNode) node).getInfo();
                    for (int k = 0; k < information.size(); k++) {
                        InformationField field = information.getInformationField(k);
                        String fieldName = field.getName();
                        String fieldValue = field.getValue();

                        // get the appropriate field entry
                        InformationFieldBean bean = fieldsMap.get(fieldName);
                        // Values from all questions are collected under one bean per field name,
                        // so a name that appears in many questions is listed once.
                        if (bean == null) {
                            // add a new entry
                            bean = new InformationFieldBean(fieldName);
                            fieldsMap.put(fieldName, bean);
                        }
                        // add the value
                        bean.addValue(fieldValue);
                    }
                }
            }
        }

        // copy the data from the map to the list
        fields.addAll(fieldsMap.values());
        // sort the fields
        Collections.sort(fields);
        // set the list in the request
        req.setAttribute("informationFields", fields);
        // cache the result for this branch
        builder.setInformationFields(form.getCurrentBranch(), fields);
        return fields;
    }

    private void setInformationFields(HttpServletRequest req, HttpSession session, AssignmentEditForm form, ClassConf classConf) {
        // reset the fields if we're doing a new search
        if ("NewSearch".equals(form.getActionID()) || "RefineSearch".equals(form.getActionID())) {
            form.resetInformationSearch();
        }

        // get the field list
        ArrayList<InformationFieldBean> informationFields = getInformationFields(req, session, form, classConf);

        // get the values
        ArrayList<String> informationValues = new ArrayList<String>();
        // The probe bean is built from the name alone, so the lookup finds an entry only if
        // InformationFieldBean equality compares by name. When the name is not found, the value
        // list stays empty.
        int index = informationFields.indexOf(new InformationFieldBean(form.getInformationField()));
        if (index != -1) {
            informationValues = informationFields.get(index).getValues();
        }

        // An empty field list also clears the stored search history.
        if (informationFields.isEmpty()) {
            // assignment has now been cleared
            LogicUtils.cleanupInformationSearchHistory(session);
        }

        // set the values in the request
        req.setAttribute("informationValues", informationValues);
    }

    private void setInformationSearchHistory(HttpServletRequest req, HttpSession session, AssignmentEditForm form, ClassConf classConf) {
        // information search history
        ArrayList<LabelValueBean> informationSearchHistory = null;
        AdaptiveAssignmentBuilder builder = LogicUtils.getAssignmentBuilder(req);
        // get the existing history (if one exists)
        if (!"NewSearch".equals(form.getActionID())) {
            informationSearchHistory = (ArrayList<LabelValueBean>) builder.getInformationSearchHistory(form.getCurrentBranch());
        }

        // if no history existed, create it
        if (informationSearchHistory == null) {
            informationSearchHistory = new ArrayList<LabelValueBean>();
        }

        // add to the history if things have changed
        if ("NewSearch".equals(form.getActionID()) || "RefineSearch".equals(form.getActionID())) {
            // add the new search option if one was specified
            informationSearchHistory.add(new LabelValueBean(form.getInformationField(), form.getInformationValue()));
            // The selection is recomputed from the whole history each time, not just from the
            // newest entry.
            setInformationSelection(req, session, form, classConf, informationSearchHistory);
        }

        // cache the result for this branch
        builder.setInformationSearchHistory(form.getCurrentBranch(), informationSearchHistory);
    }

    /**
     * A leaf question is selected only when every entry in the history matches its information,
     * and an empty history matches every leaf. The selection holds the questions' uids, as the add
     * reads them. The form switches to view 1 whenever the tree is non-empty.
     */
    private void setInformationSelection(HttpServletRequest req, HttpSession session, AssignmentEditForm form, ClassConf classConf, ArrayList<LabelValueBean> informationSearchHistory) {
        form.resetQuestionTree();
        List<Node> questionTree = LogicUtils.getSessionTopics(req, session, form);

        // clear current selection
        List<String> selectedQuestions = new ArrayList<String>();

        if (!questionTree.isEmpty()) {
            // go through all of the questions
            for (int i = 0; i < questionTree.size(); i++) {
                Node node = questionTree.get(i);
                // only consider leaves
                if (node.isLeaf()) {
                    QuestionNode leaf = (QuestionNode) node;

                    // verify that all items in the information
                    // search history match
                    boolean match = true;
                    for (LabelValueBean infoBean : informationSearchHistory) {
                        if (!this.informationMatches(leaf.getInfo(), infoBean.getLabel(), infoBean.getValue())) {
                            match = false;
                            break;
                        }
                    }

                    // all items match, add it to the selection
                    if (match) {
                        selectedQuestions.add(String.valueOf(leaf.getUid()));
                    }
                }
                form.setSelectedQuestions(selectedQuestions.toArray(new String[0]));
                form.setView(1);
            }
        }
    }

    /**
     * Returns true when any single field has exactly this name and value. The comparison is
     * case-sensitive, a null name or value passed in never matches, and an empty Information
     * returns false.
     */
    public boolean informationMatches(Information info, String name, String value) {
        boolean match = false;

        for (int i = 0; i < info.size(); i++) {
            InformationField inf = info.getInformationField(i);

            if (inf.getName().equals(name) && inf.getValue().equals(value)) {
                match = true;
                break;
            }
        }

        return match;
    }

    protected void setQuestionTree(HttpServletRequest req, HttpSession session, AssignmentEditForm form, ClassConf classConf) {
        // question tree
        req.setAttribute("questionTopics", LogicUtils.getSessionTopics(req, session, form));
    }

    public void process(HttpServletRequest req, AssignmentEditForm form) {
        HttpSession session = ActionUtils.getSession(req);
        ClassConf classConf = ActionUtils.getClassConf(req);

        // Search actions build the search history instead of saving the topic selection; every
        // other action takes the first path.
        if (!("NewSearch".equals(form.getActionID()) || "RefineSearch".equals(form.getActionID()))) {
            // save the existing selected topics (if any)
            saveTopicSelection(req, session, form);
        } else {
            // create information search history
            setInformationSearchHistory(req, session, form, classConf);
        }

        // forward the assignment content and data
        saveAssignmentData(session, req, form);

        // process the assignment tree actions
        if ("QBSelect".equals(form.getActionID())) {
            // clear the search information
            LogicUtils.cleanupInformationSearch(session);
            // Selecting a question bank drops the search fields, the search history and the tree
            // state, so nothing from the previous bank carries over.
            LogicUtils.cleanupInformationSearchHistory(session);
            // cleanup the question selection state
            form.resetInformationSearch();
            LogicUtils.resetQuestionTree(session, form);
        }

        if ("OpenTopic".equals(form.getActionID())) {
            this.openTopic(req, session, form, form.getTopic());
        }
        if ("CloseTopic".equals(form.getActionID())) {
            this.closeTopic(req, session, form, form.getTopic());
        }
        if ("AddAsGroup".equals(form.getActionID())) {
            this.addAssignmentQuestions(req, session, form, true);
        }
        if ("AddAsItems".equals(form.getActionID())) {
            this.addAssignmentQuestions(req, session, form, false);
        }
        if ("OpenGroup".equals(form.getActionID())) {
            this.openGroup(session, form);
        }

        if ("CloseGroup".equals(form.getActionID())) {
            this.closeGroup(session, form);
        }
        if ("MoveGroup".equals(form.getActionID())) {
            this.moveGroup(session, form);
        }

        if ("MoveBranch".equals(form.getActionID())) {
            this.moveBranch(session, form);
        }

        if ("MergeQuestions".equals(form.getActionID())) {
            this.mergeQuestions(session, form);
        }
        if ("UnmergeQuestions".equals(form.getActionID())) {
            this.unmergeQuestions(session, form);
        }
        if ("DeleteQuestions".equals(form.getActionID())) {
            this.deleteQuestions(session, form);
        }
        if ("AddBranch".equals(form.getActionID())) {
            this.createBranch(session, req, form);
        }
        if ("ChangeBranch".equals(form.getActionID())) {
            this.changeBranch(form);
        }

        if ("DeleteBranch".equals(form.getActionID())) {
            this.deleteBranch(session, form);
        }

        // This runs after the actions so it sees the assignment as changed by this request.
        this.verifyTimeLimit(session, req);
        this.cleanup(session, form);
    }

    /**
     * All per-branch view state is cleared. Stored selections and tree positions are indices into
     * the old branch and would point at the wrong groups in the new one.
     */
    private void changeBranch(AssignmentEditForm form) {
        form.resetAssignmentTree();
        form.resetGroupSelection();
        form.resetInformationSearch();
        form.resetQuestionGroupID();
        form.resetQuestionTree();
        form.resetQuestionTreeHeader();
    }

    private void createBranch(HttpSession session, HttpServletRequest req, AssignmentEditForm form) {
        // create a new branch
        AdaptiveAssignment assignment = (AdaptiveAssignment) session.getAttribute("assignment");
        // test the number of branches before creating a new
        // one if we're not on the type page
        if (form.getSelectedTab() != 0) {
            // At most 15 branches may exist when adding from any tab other than 0. At the limit an
            // alert is set and no branch is created. On tab 0 the cap is not checked.
            if (assignment.getBranches().size() >= 15) {
                ActionUtils.setAlert(req, MessageUtils.getMessage("AssignmentEditorQuestions.MaxNumberBranches"));;
                form.setSelectedTab(10);
                return;
            }
        }
        assignment.newBranch(form.getAddBranchName(), form.getBranchWeight());
    }

    private void deleteBranch(HttpSession session, AssignmentEditForm form) {
        // remove the branch
        AdaptiveAssignment assignment = (AdaptiveAssignment) session.getAttribute("assignment");
        assignment.removeBranch(form.getMoveFrom());

        // =- adjust the branch index
        // get the total number of branches
        int size = assignment.getBranches().size();
        // if we are looking at a branch that is beyond the scope of the current
        // branches then move to the last branch
        if (form.getCurrentBranch() >= size) {
            form.setCurrentBranch(size - 1);
        }
    }

    private void moveBranch(HttpSession session, AssignmentEditForm form) {
        int from = form.getMoveFrom();
        int to = form.getMoveTo();

        AdaptiveAssignment assignment = (AdaptiveAssignment) session.getAttribute("assignment");

        // This removes and then reinserts, so "to" counts positions after the branch has been
        // taken out. For example, [A, B, C] with from 0 and to 2 gives [B, C, A].
        assignment.addBranch(to, assignment.removeBranch(from));
    }

    private void cleanup(HttpSession session, AssignmentEditForm form) {
        form.resetQuestionTreeHeader();
    }

    protected void saveAssignmentData(HttpSession session, HttpServletRequest req, AssignmentEditForm form) {
        // get the assignment associated to the session
        AdaptiveAssignment assignment = (AdaptiveAssignment) session.getAttribute("assignment");
        
        // Values are written into fromBranch, the branch the page displayed (prepare sets it to
        // currentBranch). Edits therefore land in that branch even when currentBranch changes in
        // the same request.
        int fromBranch = form.getFromBranch();
        // save branch data
        AssignmentBranch branch = assignment.getBranch(fromBranch);
        branch.setWeight(form.getBranchWeight());
        branch.setScrambled(form.isBranchScrambled());
        branch.setRecycle(form.isRecycle());
        // starting branch
        assignment.updateStartingBranch(form.getStartingBranch());

        // Branch settings above are saved even for inherited or active assignments; only the
        // per-group fields below are skipped.
        if (form.isInherited() || form.isActive()) {
            return;            // not accessible
        }
        // go through the request's parameters and update the associated questiongroups
        for (int k = 0; k < branch.size(); k++) {
            // update the properties
            QuestionGroup questionGroup = branch.getQuestionGroup(k);
            // get the weighting
            String weightingString = req.getParameter("weighting." + k);
            // A missing or non-decimal weighting or choose parameter sets the value back to 1.
            questionGroup.setWeighting((weightingString == null) ? 1 : parseDecimal(weightingString));

            // get the choose
            String chooseString = req.getParameter("choose." + k);
            questionGroup.setSelect((chooseString == null) ? 1 : parseDecimal(chooseString));

            // update the group name if not null
            String groupName = req.getParameter("groupname.org." + k);
            // The name is only overwritten when the parameter was posted; an empty string still
            // overwrites it.
            if (groupName != null) {
                questionGroup.setName(groupName);
            }

            // get the adjusted short name.
            // if null, no update occurred
            String groupShortName = req.getParameter("group_shortname.org." + k);
            if (groupShortName != null) {
                questionGroup.setShortName(groupShortName);
            }
        }
    }

    private void deleteQuestions(HttpSession session, AssignmentEditForm form) {
        // remove the selected question groups
        // get the assignment associated to the session
        AdaptiveAssignment assignment = (AdaptiveAssignment) session.getAttribute("assignment");
        AssignmentBranch branch = assignment.getBranch(form.getFromBranch());

        // group state
        ArrayList<Boolean> sessionGroups = LogicUtils.getSessionGroups(session, form);

        // handle removing an entire question group
        if (form.getSelectedAsgnGroups() != null && (form.getSelectedAsgnGroups().length > 0)) {
            deleteAssignmentGroups(form, assignment, branch, sessionGroups);
        }

        // handle removing individual questions from the question group
        if (form.getSelectedAsgnQuestions() != null && (form.getSelectedAsgnQuestions().length > 0)) {
            deleteAssignmentQuestions(form, assignment, branch, sessionGroups);
        }

        // reset the selected question groups
        form.resetGroupSelection();
    }

    private void deleteAssignmentQuestions(AssignmentEditForm form, AdaptiveAssignment assignment, AssignmentBranch branch, ArrayList<Boolean> sessionGroups) {
        // used to group the removal operations
        HashMap<Integer, ArrayList<Integer>> groupMap = new HashMap<Integer, ArrayList<Integer>>();
        ArrayList<Integer> questionList = null;    // the question list associated to a group
        ArrayList<Integer> groupList = new ArrayList<Integer>();

        // the format for a selected question is: groupIndex.questionIndex
        // group and organize the question index addresses
        for (int k = 0; k < form.getSelectedAsgnQuestions().length; k++) {
            String value = form.getSelectedAsgnQuestions()[k];
            // "[.]" is a regex for a literal dot. A bare "." would match every character and leave
            // an empty array, so every entry would be skipped. Entries that do not split into
            // exactly two parts are ignored.
            String[] values = value.split("[.]");
            if (values.length == 2) {
                // values are in the format: groupIndex.questionIndex
                int groupId = Integer.decode(values[0]);
                int questionId = Integer.decode(values[1]);

                // add the question index
                if (!groupMap.containsKey(groupId)) {
                    questionList = new ArrayList<Integer>();
                    groupMap.put(groupId, questionList);
                    groupList.add(groupId);
                }

                groupMap.get(groupId).add(questionId);
            }
        }

        // sort the groups in descending order
        // this is to ensure that any operations
        // will not affect the order
        Collections.sort(groupList, Collections.reverseOrder());

        for (Integer groupObj : groupList) {
            // get the group id
            int groupId = groupObj.intValue();
            QuestionGroup group = assignment.getQuestionGroup(groupId);

            // the question list is the associated values
            // in the map to the corresponding group index
            questionList = groupMap.get(groupId);
            if (questionList == null) {
                continue;
            }

            // sort the list in descending order
            // to preserve order with removal operations
            Collections.sort(questionList, Collections.reverseOrder());

            for (Integer questionObj : questionList) {
                int questionId = questionObj.intValue();

                // remove the item
                if (group != null) {
                    group.remove(questionId);

                    // remove the group when no questions are left
                    // use the assignment structure to ensure that
                    // both states (index in branch vs. index in assignment) work
                    if (group.size() == 0) {
                        // Once the last question is gone, the group and its open flag are removed.
                        removeQuestionGroup(groupId, assignment, branch, sessionGroups);
                    }
                }
            }
        }
    }

    /**
     * Selected entries are group indices, removed highest first so each removal leaves the lower
     * ones in place. Indices below 0, or not below assignment.size(), are skipped.
     */
    private void deleteAssignmentGroups(AssignmentEditForm form, AdaptiveAssignment assignment, AssignmentBranch branch, ArrayList<Boolean> sessionGroups) {
        // create a list of the index values
        ArrayList<Integer> groupIds = new ArrayList<Integer>();
        for (int k = 0; k < form.getSelectedAsgnGroups().length; k++) {
            groupIds.add(Integer.decode(form.getSelectedAsgnGroups()[k]));
        }

        // sort the indeces in descending order (to avoid any issues with removal)
        Collections.sort(groupIds, Collections.reverseOrder());

        for (Integer groupObj : groupIds) {
            int groupId = groupObj.intValue();
            // verify the bounds
            if ((groupId >= 0) && (assignment.size() > groupId)) {
                removeQuestionGroup(groupId, assignment, branch, sessionGroups);
            }
        }
    }

    /**
     * Questions from the selected groups are concatenated in the order their indices appear in the
     * selection, and the source groups are removed highest index first. The combined group is
     * appended at the end and becomes the only selection. Indices for which the branch returns
     * null are skipped.
     */
    private void mergeQuestions(HttpSession session, AssignmentEditForm form) {
        // get the assignment associated to the session
        AdaptiveAssignment assignment = (AdaptiveAssignment) session.getAttribute("assignment");
        AssignmentBranch branch = assignment.getBranch(form.getFromBranch());

        // group state
        ArrayList<Boolean> sessionGroups = LogicUtils.getSessionGroups(session, form);

        QuestionGroup newGroup = new QuestionGroup();

        // remove the selected question groups and merge the questions
        ArrayList<Integer> groupIds = new ArrayList<Integer>();
        for (int k = 0; form.getSelectedAsgnGroups() != null && (k < form.getSelectedAsgnGroups().length); k++) {
            // verify whether or not this question group is valid
            Integer groupId = Integer.decode(form.getSelectedAsgnGroups()[k]);
            QuestionGroup group = branch.getQuestionGroup(groupId);
            if (group != null) {
                groupIds.add(groupId);
                // group the questions
                newGroup.addAll(assignment.getQuestionGroup(groupId).getQuestions());
            }
        }

        // sort in descending mode for removal operations
        Collections.sort(groupIds, Collections.reverseOrder());
        for (Integer groupObj : groupIds) {
            int groupId = groupObj.intValue();
            // remove the groups
            removeQuestionGroup(groupId, assignment, branch, sessionGroups);
        }

        // add the new group
        branch.addQuestionGroup(branch.size(), newGroup);
        assignment.addQuestionGroup(assignment.size(), newGroup);
        // The merged group starts closed, like other newly added groups.
        sessionGroups.add(Boolean.FALSE);

        // select the group
        this.selectAssignmentGroup(assignment.size() - 1, form);
    }

    private void selectAssignmentGroup(int selectPosition, AssignmentEditForm form) {
        // clear
        form.resetGroupSelection();

        // add a single item to the selected list
        String newSelection[] = new String[1];
        newSelection[0] = String.valueOf(selectPosition);
        form.setSelectedAsgnGroups(newSelection);
    }

    /**
     * Each selected question is taken out of its group and becomes a group of its own. Groups and
     * questions are walked in descending order, and each new group is inserted at the front of
     * newGroupList, so the final list comes out in ascending order. For example, picking "2.1" and
     * "2.3" handles question 3 first and then question 1, giving [q1, q3]. Groups left empty are
     * removed, and the new groups are appended to the end of the from-branch and selected.
     */
    private void unmergeQuestions(HttpSession session, AssignmentEditForm form) {
        // get the assignment associated to the session
        AdaptiveAssignment assignment = (AdaptiveAssignment) session.getAttribute("assignment");
        AssignmentBranch branch = assignment.getBranch(form.getFromBranch());

        // group state
        ArrayList<Boolean> sessionGroups = LogicUtils.getSessionGroups(session, form);

        // used to group the removal operations
        HashMap<Integer, ArrayList<Integer>> groupMap = new HashMap<Integer, ArrayList<Integer>>();
        ArrayList<Integer> questionList = null;    // the question list associated to a group
        ArrayList<Integer> groupList = new ArrayList<Integer>();
        // the new groups
        ArrayList<QuestionGroup> newGroupList = new ArrayList<QuestionGroup>();
        ArrayList<String> selectedList = new ArrayList<String>();

        // the format for a selected question is: groupIndex.questionIndex
        // 1. group and organize the question index addresses
        for (int k = 0; k < form.getSelectedAsgnQuestions().length; k++) {
            String value = form.getSelectedAsgnQuestions()[k];
            String[] values = value.split("[.]");
            if (values.length == 2) {
                // values are in the format: groupIndex.questionIndex
                int groupId = Integer.decode(values[0]);
                int questionId = Integer.decode(values[1]);

                // add the question index
                if (!groupMap.containsKey(groupId)) {
                    questionList = new ArrayList<Integer>();
                    groupMap.put(groupId, questionList);
                    groupList.add(groupId);
                }

                groupMap.get(groupId).add(questionId);
            }
        }

        // sort the groups in descending order
        // this is to ensure that any operations
        // will not affect the order
        Collections.sort(groupList, Collections.reverseOrder());
        for (Integer groupObj : groupList) {
            // get the group id
            int groupId = groupObj.intValue();
            QuestionGroup group = branch.getQuestionGroup(groupId);

            // the question list is the associated values
            // in the map to the corresponding group index
            questionList = groupMap.get(groupId);
            if (questionList == null) {
                continue;
            }

            // sort the list in descending order
            // to preserve order with removal operations
            Collections.sort(questionList, Collections.reverseOrder());

            for (Integer questionObj : questionList) {
                int questionId = questionObj.intValue();
                // verify the bounds
                if (group != null) {
                    QuestionRef questionRef = group.get(questionId);

                    // remove from the current group
                    group.remove(questionId);
                    // create a new group
                    QuestionGroup newGroup = new QuestionGroup();
                    // add the item
                    newGroup.add(questionRef);
                    // add the group to the new list
                    newGroupList.add(0, newGroup);

                    // remove the group when no questions are left
                    // use the assignment structure to ensure that
                    // both states (index in branch vs. index in assignment) work
                    if (group.size() == 0) {
                        removeQuestionGroup(groupId, assignment, branch, sessionGroups);
                    }
                }
            }
        }

        // add the unmerged groups to the assignment and make them selected
        int insertPosition = assignment.size();
        addAndSelectAssignmentGroups(form, session, assignment, sessionGroups, newGroupList, selectedList, insertPosition);
    }

    /**
     * groupId is a primitive int, so sessionGroups.remove uses the remove-by-index overload.
     * Passing an Integer would call remove(Object) instead, which finds no Integer in a Boolean
     * list and removes nothing. This keeps the open/closed flags aligned with group positions.
     */
    private void removeQuestionGroup(int groupId, AdaptiveAssignment assignment, AssignmentBranch branch, ArrayList<Boolean> sessionGroups) {
        // remove the group
        assignment.removeQuestionGroup(branch.getOrderId(), groupId);
        // remove this group from the list of state values
        sessionGroups.remove(groupId);
    }

    /**
     * The group is removed and then reinserted, so "to" is an index in the list after removal. The
     * open/closed flag moves the same way. Every selected group index and "group.question" address
     * is passed through getAdjustedGroupId with the same from and to.
     */
    protected void moveGroup(HttpSession session, AssignmentEditForm form) {
        int from = form.getMoveFrom();
        int to = form.getMoveTo();

        AdaptiveAssignment assignment = (AdaptiveAssignment) session.getAttribute("assignment");
        assignment.addQuestionGroup(form.getFromBranch(), to, assignment.removeQuestionGroup(form.getFromBranch(), from));
        // update all of the selected items in the list
        ArrayList<Boolean> sessionGroups = LogicUtils.getSessionGroups(session, form);
        // group state
        sessionGroups.add(to, sessionGroups.remove(from));

        // adjust all of the group ids
        for (int k = 0; k < form.getSelectedAsgnGroups().length; k++) {
            int groupId = Integer.decode(form.getSelectedAsgnGroups()[k]);
            // get the adjusted id
            form.getSelectedAsgnGroups()[k] = String.valueOf(getAdjustedGroupId(groupId, from, to));
        }

        // adjust all of the question addresses
        for (int k = 0; k < form.getSelectedAsgnQuestions().length; k++) {
            String value = form.getSelectedAsgnQuestions()[k];
            String[] values = value.split("[.]");
            if (values.length == 2) {
                // values are in the format: groupIndex.questionIndex
                int groupId = Integer.decode(values[0]);
                // get the adjusted id
                form.getSelectedAsgnQuestions()[k] = String.valueOf(getAdjustedGroupId(groupId, from, to)) + "." + values[1];
            }
        }

        form.resetMoveGroup();
    }

    private void saveTopicSelection(HttpServletRequest req, HttpSession session, AssignmentEditForm form) {
    }

    /**
     * Builds the view beans for the current branch. The request attributes are set before the
     * empty check, so the page always gets both lists, which are empty for an empty branch.
     */
    public void setAssignmentQuestions(HttpServletRequest req, HttpSession session, AssignmentEditForm form, ClassConf classConf) {
        // get the assignment associated to the session
        AdaptiveAssignment assignment = (AdaptiveAssignment) session.getAttribute("assignment");
        // get the selected branch
        int currentBranch = form.getCurrentBranch();
        AssignmentBranch branch = assignment.getBranch(currentBranch);
        // create the beans
        ArrayList<QuestionGroupBean> assignmentQuestions = new ArrayList<QuestionGroupBean>();
        ArrayList<Integer> questionGroupIndexes = new ArrayList<Integer>(branch.size());

        // group state
        ArrayList<Boolean> sessionGroups = LogicUtils.getSessionGroups(session, form);
        // sessionGroups is read by group position below, so it is passed to verifySessionGroups
        // with the branch size first.
        verifySessionGroups(sessionGroups, branch.size());

        req.setAttribute("assignmentGroups", assignmentQuestions);
        req.setAttribute("questionsGroupIndexes", questionGroupIndexes);
        form.setTotalPoints(0);
        form.setTotalQuestions(0);
        if (branch.size() == 0) {
            return;
        }

        // fill in the beans with the questions
        for (int k = 0; k < branch.size(); k++) {
            QuestionGroup questionGroup = branch.getQuestionGroup(k);

            // store the index of the group
            questionGroupIndexes.add(Integer.valueOf(k));
            QuestionGroupBean questionGroupBean = null;

            // create the bean
            // check the number of questions (if 1 -> no group)
            if (questionGroup.size() == 1) {
                questionGroupBean = new QuestionGroupBean(questionGroup, 0);
            } else {
                questionGroupBean = new QuestionGroupBean(questionGroup, -1);
                if (sessionGroups.get(k).booleanValue()) {
                    questionGroupBean.setOpen(true);
                } else {
                    questionGroupBean.setOpen(false);
                }

                // check if the group is open and add the questions
                if (questionGroupBean.isOpen()) {
                    for (int i = 0; i < questionGroup.size(); i++) {
                        QuestionBean questionBean = new QuestionBean(questionGroup, i);
                        questionGroupBean.add(questionBean);
                    }
                }
            }

            // update the assignment values
            form.addTotalPoints(questionGroupBean.getWeighting() * questionGroupBean.getSelect());
            form.addTotalQuestions(questionGroupBean.getSelect());

            // add the group
            assignmentQuestions.add(questionGroupBean);
        }
    }
}
