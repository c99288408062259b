package com.tallezo.velrenor.contentmanager.assignment.struts.logic;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.contentmanager.adaptive.AdaptiveAssignmentBuilder;
import com.tallezo.velrenor.contentmanager.assignment.bean.InformationFieldBean;
import com.tallezo.velrenor.contentmanager.assignment.bean.QuestionBean;
import com.tallezo.velrenor.contentmanager.assignment.bean.QuestionGroupBean;
import com.tallezo.velrenor.contentmanager.assignment.bean.QuestionNode;
import com.tallezo.velrenor.contentmanager.assignment.bean.base.Node;
import com.tallezo.velrenor.contentmanager.assignment.struts.actionform.AssignmentEditForm;
import com.tallezo.velrenor.contentmanager.assignment.struts.logic.base.DefaultProcessor;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.question.IQuestionServiceProvider;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.misc.IdNameDTO;
import com.tallezo.velrenor.utilities.struts.ActionUtils;

import gateway.Assignment;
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
 * Processor for the question selection step of the assignment editor. Lets the
 * user pick questions from question banks and arrange them into the groups of
 * the assignment.
 */
public class QuestionSelector extends DefaultProcessor {

    /**
     * This is a regex for String.split. The character class makes the period literal rather than
     * "any character", so "2.5" splits into {"2", "5"}.
     */
    static final String SCREEN_NAME_SEPARATOR = "[.]";
    public static final String TIME_LIMIT_RESET = "time_limit_reset";
    static final String REQUEST_PARAM_PREFIX_GROUPNAME_ORG = "groupname.org.";
    static final String REQUEST_PARAM_PREFIX_GROUP_SHORTNAME_ORG = "group_shortname.org.";
    static final String REQUEST_PARAM_PREFIX_WEIGHTING = "weighting.";
    static final String REQUEST_PARAM_PREFIX_CHOOSE = "choose.";

    public void prepare(HttpServletRequest request, AssignmentEditForm theForm) {
        HttpSession session = ActionUtils.getSession(request);
        ClassConf classConf = ActionUtils.getClassConf(request);

        storeBuilder(session);
        setQuestionBankList(request, theForm, classConf);
        setInformationFields(request, session, theForm, classConf);
        setQuestionTree(request, session, theForm, classConf);
        setAssignmentQuestions(request, session, theForm, classConf);

        // clear the action id
        theForm.setActionID("None");
    }

    /**
     * Gets the question bank list from the session.
     *
     * @param request
     * @param theForm
     * @return ArrayList<LabelValueBean> of the question bank names
     */
    ArrayList<LabelValueBean> getQuestionBankList(HttpServletRequest request,
            AssignmentEditForm theForm) {
        HttpSession session = ActionUtils.getSession(request);
        return (ArrayList<LabelValueBean>) session
                .getAttribute("questionBankNames");
    }

    /**
     * Saves the question bank list in the session.
     *
     * @param questionBankNames
     * @param request
     * @param theForm
     */
    void storeQuestionBankList(ArrayList<LabelValueBean> questionBankNames,
            HttpServletRequest request, AssignmentEditForm theForm) {
        HttpSession session = ActionUtils.getSession(request);
        session.setAttribute("questionBankNames", questionBankNames);
    }

    /**
     * Sets the list of available Question Banks. This list is stored in the
     * session
     *
     * @param request
     * @param theForm
     * @param classConf
     */
    void setQuestionBankList(HttpServletRequest request,
            AssignmentEditForm theForm, ClassConf classConf) {
        // The bank list is built once per session and reused afterwards once it holds banks. The
        // default entry carries -1, the same value getQuestionGroupId() is compared against when
        // no bank is chosen.
        ArrayList<LabelValueBean> storedNames = getQuestionBankList(request, theForm);
        if (storedNames == null || storedNames.size() <= 1) {
            // add the default item
            ArrayList<LabelValueBean> questionBankNames = new ArrayList<LabelValueBean>();
            questionBankNames.add(new LabelValueBean(MessageUtils
                    .getMessage("AssignmentEditorQuestions.questionbankName.Default"), String.valueOf(-1)));

            List<IdNameDTO> names;
            try {
                names = ServiceFactory.questionGroupService()
                        .getTopGroupNamesByCreator(SystemConf.getClassAncestorIds(classConf.getClassDTO()));
            } catch (ServiceProviderException e) {
                e.printStackTrace();
                names = new ArrayList<IdNameDTO>();
            }
            for (IdNameDTO dto : names) {
                questionBankNames.add(new LabelValueBean(dto.getName(), String.valueOf(dto.getId())));
            }

            storeQuestionBankList(questionBankNames, request, theForm);
        }
    }

    /**
     * Gets the builder reference from the session and stores it back for
     * future use.
     *
     * @param session
     */
    void storeBuilder(HttpSession session) {
        // Storing the builder back keeps it in the session for later steps of the editor.
        AdaptiveAssignmentBuilder builder = LogicUtils.getAssignmentBuilder(session);
        LogicUtils.storeAssignmentBuilder(session, builder);
    }

    /**
     * Adds questions to the assignment. Questions are added as a new group if
     * <code>addAsGroup</code> is true. Otherwise each question is added to
     * its own group
     *
     * @param request
     * @param session
     * @param theForm
     * @param addAsGroup
     *            determines if the questions should be added as a group or as
     *            individual items
     */
    private void addAssignmentQuestions(HttpServletRequest request,
            HttpSession session, AssignmentEditForm theForm, boolean addAsGroup) {
        // get the body
        Assignment assignment = (Assignment) session
                .getAttribute("assignment");
        ArrayList<Boolean> sessionGroups = LogicUtils.getSessionGroups(session,
                theForm);
        ArrayList<QuestionGroup> newGroupList = new ArrayList<QuestionGroup>();
        ArrayList<String> selectedList = new ArrayList<String>();
        int insertPosition = 0;

        // The first selected assignment group decides where the new groups are placed. With no
        // selection they start at index 0.
        if (theForm.getSelectedAsgnGroups().length > 0) {
            insertPosition = Integer.decode(theForm.getSelectedAsgnGroups()[0]);
        }

        // add each selected question, merging into a single group if addAsGroup
        // is true
        QuestionGroup newGroup = new QuestionGroup();
        if (addAsGroup) {
            newGroup.setName(theForm.getAddGroupName());
        }
        IQuestionServiceProvider service = ServiceFactory.questionService();
        for (String selectedQuestion : theForm.getSelectedQuestions()) {
            // look up the current revision of the selected question
            long questionId;
            UUID questionUid;
            try {
                // Only a failed lookup skips the question. The selected values are parsed as UUID
                // strings, and the current revision's id and uid are used, not a stored one.
                QuestionDTO question = service
                        .getCurrentRevision(UUID.fromString(selectedQuestion));
                questionId = question.getId();
                questionUid = question.getUid();
            } catch (ServiceProviderException e) {
                // skip this question
                continue;
            }

            // build the new question ref from the selected name, and
            // initialize a question to make sure it has a name
            QuestionRef questionRef = new QuestionRef(questionId,
                    questionUid);
            Question qu = questionRef.getQuestion();
            // Initializing the question makes sure it has a name before the reference is placed in
            // a group.
            qu.initialize(null);

            // add the question to the list
            newGroup.add(questionRef);

            // In item mode, each question closes its group right after being added, giving one
            // group per question.
            if (!addAsGroup && newGroup.size() > 0) {
                newGroupList.add(newGroup);
                newGroup = new QuestionGroup();
            }
        }
        // In group mode, a group is added only if at least one question was resolved, so selecting
        // nothing adds no empty group.
        if (addAsGroup && newGroup.size() > 0) {
            newGroupList.add(newGroup);
        }

        addAndSelectAssignmentGroups(theForm, assignment, sessionGroups,
                newGroupList, selectedList, insertPosition);

        // clean up the question bank selections so as not to add the questions
        // again
        theForm.resetQuestionTree();
    }

    /**
     * Verify that adding mathapplet questions and the time limit does not mix
     * on the same assignment. If they do, then reset the assignment time limit
     * to -1
     *
     * @param session
     * @param request
     */
    void verifyTimeLimit(HttpSession session, HttpServletRequest request) {
        // get the body
        Assignment assignment = (Assignment) session
                .getAttribute("assignment");

        // A time limit cannot coexist with mathapplet questions. The limit is set to -1, and the
        // request flag lets the page report the reset.
        if (assignment.containsMathAppQuestion()
                && assignment.getTimeLimit() > 0) {
            request.setAttribute(TIME_LIMIT_RESET, true);
            assignment.setTimeLimit(-1);
        }
    }

    /**
     * Adds a set of QuestionGroups to the assignment and selects them in the
     * form After adding, this code selects the newly added QuestionGroups
     *
     * @param theForm
     * @param assignment
     * @param sessionGroups
     * @param newGroupList
     * @param selectedList
     * @param insertPosition
     */
    private void addAndSelectAssignmentGroups(AssignmentEditForm theForm,
            Assignment assignment, ArrayList<Boolean> sessionGroups,
            ArrayList<QuestionGroup> newGroupList, ArrayList<String> selectedList,
            int insertPosition) {
         // Add them to the assignment and record the position for selection
         // afterwards
        for (QuestionGroup group : newGroupList) {
            // Each new group goes in at the running position, so the groups keep the order of
            // newGroupList. The matching session flag is inserted at the same index so open flags
            // stay aligned, and every new group starts closed.
            assignment.addQuestionGroup(insertPosition, group);
            sessionGroups.add(insertPosition, false);
            // Each new index is recorded so the added groups become the selection. With
            // insertPosition 2 and three groups, the groups at 2, 3 and 4 are selected.
            selectedList.add(String.valueOf(insertPosition));
            insertPosition++;
         }

        // after adding the questions to the body, reset the form and select
        // these questions
        theForm.resetGroupSelection();
        theForm.setSelectedAsgnGroups(selectedList.toArray(new String[] {}));
     }

    /**
     * Get the information fields of the questions in the selected question
     * bank. A list stored in the session is returned as is.
     *
     * @param request
     * @param session
     * @param theForm
     * @param classConf
     * @return the sorted list of information fields with their values
     */
    private ArrayList<InformationFieldBean> getInformationFields(HttpServletRequest request,
            HttpSession session, AssignmentEditForm theForm,
            ClassConf classConf) {
        ArrayList<InformationFieldBean> fields = (ArrayList<InformationFieldBean>) session
                .getAttribute("informationFields");
        // A list already in the session is returned unchanged. It is rebuilt only after the
        // session attribute is cleared.
        if (fields != null) {
            return fields;
        }

        fields = new ArrayList<InformationFieldBean>();
        HashMap<String, InformationFieldBean> fieldsMap = new HashMap<String, InformationFieldBean>();

        // get the selected question bank
        if (theForm.getQuestionGroupId() != -1L) {
            List<Node> sessionTopics = LogicUtils.getSessionTopics(request, session,
                    theForm);
            for (Node node : sessionTopics) {
                if (node.isLeaf()) {
                    // Leaves are treated as QuestionNode. A leaf of another type would throw
                    // ClassCastException.
                    QuestionNode leaf = (QuestionNode) (Object) node;
                    Information information = leaf.getInfo();
                    for (int informationFieldIndex = 0; informationFieldIndex < information
                            .size(); informationFieldIndex++) {
                        InformationField field = information
                                .getInformationField(informationFieldIndex);
                        String fieldName = field.getName();
                        String fieldValue = field.getValue();

                        // Values are collected per field name across all leaves, so one bean holds
                        // every value a field takes in the bank.
                        InformationFieldBean bean = fieldsMap.get(fieldName);
                        if (bean == null) {
                            bean = new InformationFieldBean(fieldName);
                            fieldsMap.put(fieldName, bean);
                        }
                        bean.addValue(fieldValue);
                    }
                }
            }
        }
        fields.addAll(fieldsMap.values());
        // HashMap iteration order is undefined, so the beans are sorted with their natural
        // ordering for a stable display.
        Collections.sort(fields);
        request.setAttribute("informationFields", fields);

        return fields;
    }

    /**
     * Sets the information fields and the values of the currently selected
     * field to display to the user.
     *
     * @param request
     * @param session
     * @param theForm
     */
    private void setInformationFields(HttpServletRequest request,
            HttpSession session, AssignmentEditForm theForm,
            ClassConf classConf) {
        // Both search actions clear the form's search inputs before the field list is loaded for
        // display.
        if ("NewSearch".equals(theForm.getActionID())
                || "RefineSearch".equals(theForm.getActionID())) {
            theForm.resetInformationSearch();
        }

        ArrayList<InformationFieldBean> informationFields = getInformationFields(request, session, theForm, classConf);

        ArrayList<String> informationValues = new ArrayList<String>();
        // The lookup uses a new bean holding only the selected field name. When it is not found,
        // the value list stays empty.
        int index = informationFields.indexOf(new InformationFieldBean(theForm.getInformationField()));
        if (index != -1) {
            informationValues = informationFields.get(index).getValues();
        }

        // clean up if the questions were removed
        if (informationFields.isEmpty()) {
            LogicUtils.cleanupInformationSearchHistory(session);
        }

        session.setAttribute("informationFields", informationFields);
        request.setAttribute("informationValues", informationValues);
    }

    /**
     * Fills in the Information Search History from this time and the stored one
     * @param request
     * @param session
     * @param theForm
     */
    @SuppressWarnings("unchecked")
    private void setInformationSearchHistory(HttpServletRequest request,
            HttpSession session, AssignmentEditForm theForm,
            ClassConf classConf) {
        ArrayList<LabelValueBean> informationSearchHistory = null;

        // get the previous information history and append the new information
        // search
        if (!"NewSearch".equals(theForm.getActionID())) {
            informationSearchHistory = (ArrayList<LabelValueBean>) session
                    .getAttribute("informationSearchHistory");
        }
        if (informationSearchHistory == null) {
            informationSearchHistory = new ArrayList<LabelValueBean>();
        }

        if ("NewSearch".equals(theForm.getActionID())
                || "RefineSearch".equals(theForm.getActionID())) {
            informationSearchHistory.add(new LabelValueBean(
                    theForm.getInformationField(), theForm.getInformationValue()));

            setInformationSelection(request, session, theForm, classConf,
                    informationSearchHistory);
        }

        session.setAttribute("informationSearchHistory",
                informationSearchHistory);
    }

    /**
     * Sets the list question topic tree so that it appropriately reflects the
     * Information Search.
     *
     * @param request
     * @param session
     * @param theForm
     * @param informationSearchHistory
     */
    private void setInformationSelection(HttpServletRequest request,
            HttpSession session, AssignmentEditForm theForm,
            ClassConf classConf,
            ArrayList<LabelValueBean> informationSearchHistory) {
        // clean up the list
        theForm.resetQuestionTree();

        // get the question tree and fill out the selection using the
        // informationSearchHistory
        List<Node> questionTree = LogicUtils.getSessionTopics(request, session,
                theForm);
        List<String> selectedQuestions = new ArrayList<String>();
        for (int nodeIndex = 0; nodeIndex < questionTree.size(); nodeIndex++) {
            Node node = questionTree.get(nodeIndex);
            if (node.isLeaf()) {
                QuestionNode leaf = (QuestionNode) (Object) node;

                boolean match = true;
                // A question is selected only if it matches every entry in the history, so each
                // refinement can only shrink the selection.
                for (LabelValueBean infoBean : informationSearchHistory) {
                    if (!informationMatches(leaf.getInfo(), infoBean.getLabel(),
                            infoBean.getValue())) {
                        match = false;
                        break;
                    }
                }

                if (match) {
                    // Selections are question uids, as the page's boxes post them and the add reads them.
                    selectedQuestions.add(String.valueOf(leaf.getUid()));
                }
            }
            theForm.setSelectedQuestions(selectedQuestions
                    .toArray(new String[] {}));
            theForm.setView(1);
        }
    }

    /**
     * Returns true if the information (from the leaf) contains a field with
     * the given name and value.
     *
     * @param info
     * @param name
     * @param value
     * @return
     */
    public boolean informationMatches(Information info, String name,
            String value) {
        for (int i = 0; i < info.size(); i++) {
            InformationField inf = info.getInformationField(i);
            // Name and value must both match exactly, case-sensitively, on the same field.
            if (inf.getName().equals(name) && inf.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the question tree into the jsp
     *
     * @param request
     * @param session
     * @param theForm
     */
    private void setQuestionTree(HttpServletRequest request,
            HttpSession session, AssignmentEditForm theForm,
            ClassConf classConf) {
        request.setAttribute("questionTopics", LogicUtils
                .getSessionTopics(request, session, theForm));
    }

    public void process(HttpServletRequest request,
            AssignmentEditForm theForm) {
        HttpSession session = ActionUtils.getSession(request);

        ClassConf classConf = ActionUtils.getClassConf(request);

        if (!"NewSearch".equals(theForm.getActionID())
                && !"RefineSearch".equals(theForm.getActionID())) {
            saveTopicSelection(request, session, theForm);
        } else {
            setInformationSearchHistory(request, session, theForm, classConf);
        }
        // Weighting, choose and name parameters are keyed by the group's current index. They are
        // therefore read before any action below moves, merges or deletes groups and changes those
        // indexes.
        saveAssignmentData(session, request, theForm);

        // Picking another bank discards the search state and the topic tree, which belonged to the
        // previous bank.
        if ("QBSelect".equals(theForm.getActionID())) {
            // info search
            LogicUtils.cleanupInformationSearch(session);
            LogicUtils.cleanupInformationSearchHistory(session);
            theForm.resetInformationSearch();

            // question tree
            LogicUtils.resetQuestionTree(session, theForm);
        }

        if ("OpenTopic".equals(theForm.getActionID())) {
            openTopic(request, session, theForm, theForm.getTopic());
        }

        if ("CloseTopic".equals(theForm.getActionID())) {
            closeTopic(request, session, theForm, theForm.getTopic());
        }

        if ("AddAsGroup".equals(theForm.getActionID())) {
            addAssignmentQuestions(request, session, theForm, true);
        }

        if ("AddAsItems".equals(theForm.getActionID())) {
            addAssignmentQuestions(request, session, theForm, false);
        }

        if ("OpenGroup".equals(theForm.getActionID())) {
            openGroup(session, theForm);
        }

        if ("CloseGroup".equals(theForm.getActionID())) {
            closeGroup(session, theForm);
        }

        if ("MoveGroup".equals(theForm.getActionID())) {
            moveGroup(session, theForm);
        }

        if ("MoveGroupQuestion".equals(theForm.getActionID())) {
            moveGroupQuestion(session, theForm);
        }

        if ("MergeQuestions".equals(theForm.getActionID())) {
            mergeQuestions(session, theForm);
        }

        if ("UnmergeQuestions".equals(theForm.getActionID())) {
            unmergeQuestions(session, theForm);
        }

        if ("DeleteQuestions".equals(theForm.getActionID())) {
            deleteQuestions(session, theForm);
        }

        // This runs after every action, since adding or merging questions can bring a mathapplet
        // question into an assignment that has a time limit.
        verifyTimeLimit(session, request);

        cleanup(session, theForm);
     }

    /**
     * Does any needed cleanup on the form
     *
     * @param session
     * @param theForm
     */
    private void cleanup(HttpSession session, AssignmentEditForm theForm) {
        theForm.resetQuestionTreeHeader();
     }

    /**
     * Saves data about the assignment being currently edited. The group
     * weighting, choose and name values are only saved if the assignment is
     * neither inherited nor active.
     *
     * Also saves whether the assignment was scrambled or not.
     *
     * @param session
     * @param request
     * @param theForm
     */
    private void saveAssignmentData(HttpSession session,
            HttpServletRequest request, AssignmentEditForm theForm) {
        // get the body
        Assignment assignment = (Assignment) session
                .getAttribute("assignment");

        // Scramble settings are saved for any assignment that is not active, while the group
        // settings below also require it not to be inherited.
        if (!theForm.isActive()) {
            // set scrambled and scramble values
            assignment.setScrambled(theForm.isScrambled());
            assignment.setScramble(theForm.getScramble());
        }

        // verify if values may be set on the body
        if (theForm.isInherited() || theForm.isActive()) {
            return;
        }

        for (int questionGroupIndex = 0; questionGroupIndex < assignment
                .size(); questionGroupIndex++) {
            QuestionGroup questionGroup = assignment
                    .getQuestionGroup(questionGroupIndex);

            // weighting
            String weightingString = request
                    .getParameter(REQUEST_PARAM_PREFIX_WEIGHTING + questionGroupIndex);
            // When the parameter is absent or not a decimal number, the weighting is set back to 1.
            questionGroup.setWeighting((weightingString == null) ? 1
                    : parseDecimal(weightingString));

            // choose
            String chooseString = request
                    .getParameter(REQUEST_PARAM_PREFIX_CHOOSE + questionGroupIndex);
            // An absent choose value sets the group to select one question.
            questionGroup.setSelect((chooseString == null) ? 1 : parseDecimal(chooseString));

            String groupName = request
                    .getParameter(REQUEST_PARAM_PREFIX_GROUPNAME_ORG + questionGroupIndex);
            // Names are changed only when posted, so an absent field keeps the existing name.
            if (groupName != null) {
                questionGroup.setName(groupName);
            }

            String groupShortName = request
                    .getParameter(REQUEST_PARAM_PREFIX_GROUP_SHORTNAME_ORG + questionGroupIndex);
            if (groupShortName != null) {
                questionGroup.setShortName(groupShortName);
            }
        }
     }

    /**
     * Reads a decimal number, giving 1 when the text is not a number.
     */
    static int parseDecimal(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Deletes the currently selected groups and question(s) from the body.
     * Selected questions are given as group and question numbers
     * {group, question} separated by a period(.)
     *
     * @param session
     * @param theForm
     */
    private void deleteQuestions(HttpSession session, AssignmentEditForm theForm) {
        // gets the body
        Assignment assignment = (Assignment) session
                .getAttribute("assignment");
        ArrayList<Boolean> sessionGroups = LogicUtils.getSessionGroups(session,
                theForm);

        // first check that there are some groups selected
        if (theForm.getSelectedAsgnGroups() != null
                && theForm.getSelectedAsgnGroups().length > 0) {
            deleteAssignmentGroups(theForm, assignment, sessionGroups);
        }

        // then check if there are some questions selected
        if (theForm.getSelectedAsgnQuestions() != null
                && theForm.getSelectedAsgnQuestions().length > 0) {
            deleteAssignmentQuestions(theForm, assignment, sessionGroups);
        }

        theForm.resetGroupSelection();
    }

    /**
     * Delete each selected question from the assignment. A group is also
     * removed once it has no questions left.
     *
     * @param theForm
     * @param assignment
     * @param sessionGroups
     */
    private void deleteAssignmentQuestions(AssignmentEditForm theForm,
            Assignment assignment, ArrayList<Boolean> sessionGroups) {
        HashMap<Integer, ArrayList<Integer>> groupMap = new HashMap<Integer, ArrayList<Integer>>();
        ArrayList<Integer> questionList = null;
        ArrayList<Integer> groupList = new ArrayList<Integer>();

        /**
         * Edge Case: when you delete a group in the middle of a Question List
         * and there is another selected row in that group, the last selected,
         * will get indx - 1, and now you are selecting the wrong row , but the
         * Q group is still accurate.
         */
        for (int questionIndex = 0; questionIndex < theForm
                .getSelectedAsgnQuestions().length; questionIndex++) {
            String value = theForm.getSelectedAsgnQuestions()[questionIndex];

            String[] values = value.split(SCREEN_NAME_SEPARATOR);
            if (values.length != 2) {
                // not a valid question
                continue;
            }
            int groupId = Integer.decode(values[0]);
            int questionId = Integer.decode(values[1]);
            if (!groupMap.containsKey(groupId)) {
                questionList = new ArrayList<Integer>();
                groupMap.put(groupId, questionList);
                groupList.add(groupId);

            }
            groupMap.get(groupId).add(questionId);
        }
        // sort in descending order
        Collections.sort(groupList, Collections.reverseOrder());

        for (int groupId : groupList) {
            QuestionGroup group = assignment.getQuestionGroup(groupId);
            questionList = groupMap.get(groupId);
            if (questionList != null) {
                // Questions are removed from the highest index down for the same reason. With
                // questions 1 and 4 selected, removing 4 first keeps index 1 pointing at the right
                // question.
                Collections.sort(questionList, Collections.reverseOrder());
                for (int questionId : questionList) {
                    if (group != null) {
                        group.remove(questionId);

                        // if this was the last question removed, then remove
                        // the group also
                        if (group.size() == 0) {
                            removeQuestionGroup(groupId, assignment,
                                    sessionGroups);
                        }
                    }
                }
            }
        }
    }

    /**
     * Delete each selected group from the assignment. Groups are deleted from
     * the highest to the lowest index.
     *
     * @param theForm
     * @param assignment
     * @param sessionGroups
     */
    private void deleteAssignmentGroups(AssignmentEditForm theForm,
            Assignment assignment, ArrayList<Boolean> sessionGroups) {
        ArrayList<Integer> groupIds = new ArrayList<Integer>();

        for (int groupIndex = 0; groupIndex < theForm.getSelectedAsgnGroups().length; groupIndex++) {
            groupIds.add(Integer.decode(theForm.getSelectedAsgnGroups()[groupIndex]));
        }

        // sort in descending order
        Collections.sort(groupIds, Collections.reverseOrder());
        for (int groupId : groupIds) {
            // Indexes outside the current group range are ignored rather than removed.
            if (groupId >= 0 && assignment.size() > groupId) {
                removeQuestionGroup(groupId, assignment, sessionGroups);
            }
        }
    }

    /**
     * Merges the selected Question Groups in the assignment into a new group
     * that is added at the end of the assignment and selected.
     *
     * @param session
     * @param theForm
     */
    private void mergeQuestions(HttpSession session, AssignmentEditForm theForm) {
        // gets the body
        Assignment assignment = (Assignment) session
                .getAttribute("assignment");

        ArrayList<Boolean> sessionGroups = LogicUtils.getSessionGroups(session,
                theForm);

        // merge all of the questions within the selected groups
        QuestionGroup newGroup = new QuestionGroup();
        ArrayList<Integer> groupIds = new ArrayList<Integer>();
        // A null selection simply ends the loop, so merging with nothing selected adds an empty
        // group at the end.
        for (int groupIndex = 0; theForm.getSelectedAsgnGroups() != null
                && groupIndex < theForm.getSelectedAsgnGroups().length; groupIndex++) {
            Integer groupId = Integer.decode(theForm.getSelectedAsgnGroups()[groupIndex]);
            QuestionGroup group = assignment.getQuestionGroup(groupId);
            if (group != null) {
                // item exists so add it to the list
                groupIds.add(groupId);
                // Questions are appended in the order the groups were selected. A selected index
                // with no group contributes nothing.
                newGroup.addAll(assignment.getQuestionGroup(groupId).getQuestions());
            }
        }

        // sort in descending order
        Collections.sort(groupIds, Collections.reverseOrder());
        // Merged groups are removed from the highest index down, so the remaining selected indexes
        // stay valid.
        for (int groupId : groupIds) {
            removeQuestionGroup(groupId, assignment, sessionGroups);
        }
        // merge new group as last group
        assignment.addQuestionGroup(assignment.size(), newGroup);
        sessionGroups.add(false);

        // select the new group
        selectAssignmentGroup(assignment.size() - 1, theForm);
    }

    /**
     * Selects an assignment group in the form
     *
     * @param selectPosition
     * @param theForm
     */
    private void selectAssignmentGroup(int selectPosition,
            AssignmentEditForm theForm) {
        theForm.resetGroupSelection();
        String[] newSelection = { String.valueOf(selectPosition) };
        theForm.setSelectedAsgnGroups(newSelection);
    }

    /**
     * Splits the selected Questions into their own groups. The groups are added
     * in order to the end of the body and then selected in the GUI
     *
     * @param session
     * @param theForm
     */
    private void unmergeQuestions(HttpSession session, AssignmentEditForm theForm) {
        // gets the body
        Assignment assignment = (Assignment) session
                .getAttribute("assignment");

        ArrayList<Boolean> sessionGroups = LogicUtils.getSessionGroups(session,
                theForm);

        // Get the selected Questions.
        HashMap<Integer, ArrayList<Integer>> groupMap = new HashMap<Integer, ArrayList<Integer>>();
        ArrayList<Integer> questionList = null;
        ArrayList<Integer> groupList = new ArrayList<Integer>();

        ArrayList<QuestionGroup> newGroupList = new ArrayList<QuestionGroup>();
        ArrayList<String> selectedList = new ArrayList<String>();

        /**
         * Edge Case: when you delete a group in the middle of a Question List
         * and there is another selected row in that group, the last selected,
         * will get indx - 1, and now you are selecting the wrong row , but the
         * Q group is still accurate.
         */
        for (int questionIndex = 0; questionIndex < theForm
                .getSelectedAsgnQuestions().length; questionIndex++) {
            String value = theForm.getSelectedAsgnQuestions()[questionIndex];

            String[] values = value.split(SCREEN_NAME_SEPARATOR);
            if (values.length != 2) {
                // not a valid question
                continue;
            }
            int groupId = Integer.decode(values[0]);
            int questionId = Integer.decode(values[1]);
            if (!groupMap.containsKey(groupId)) {
                questionList = new ArrayList<Integer>();
                groupMap.put(groupId, questionList);
                groupList.add(groupId);
            }
            groupMap.get(groupId).add(questionId);
        }
        // sort in descending order
        Collections.sort(groupList, Collections.reverseOrder());

        for (int groupId : groupList) {
            QuestionGroup group = assignment.getQuestionGroup(groupId);
            questionList = groupMap.get(groupId);
            if (questionList != null) {
                Collections.sort(questionList, Collections.reverseOrder());
                for (int questionId : questionList) {
                    if (group != null) {
                        QuestionRef questionRef = group.get(questionId);

                        // remove the item from the group
                        group.remove(questionId);

                        QuestionGroup newGroup = new QuestionGroup();
                        newGroup.add(questionRef);
                        // Prepending reverses the descending traversal, so the new groups come out
                        // in ascending screen order. For selections 0.1, 2.0 and 2.3, the
                        // traversal visits 2.3, 2.0, 0.1, and the list ends as [0.1, 2.0, 2.3].
                        newGroupList.add(0, newGroup);

                        // if this was the last question removed, then remove
                        // the group also
                        if (group.size() == 0) {
                            removeQuestionGroup(groupId, assignment,
                                    sessionGroups);
                        }
                    }
                }
            }
        }

        // The position is read after all removals, so the split-off groups are appended after the
        // groups that remain.
        int insertPosition = assignment.size();

        addAndSelectAssignmentGroups(theForm, assignment, sessionGroups,
                newGroupList, selectedList, insertPosition);
    }

    /**
     * Removes a question group from the assignment and from the list of session
     * groups
     *
     * @param groupId
     * @param assignment
     * @param sessionGroups
     */
    private void removeQuestionGroup(int groupId, Assignment assignment,
            ArrayList<Boolean> sessionGroups) {
        assignment.removeQuestionGroup(groupId);
        // The primitive int selects List.remove(int), which removes by position. Passing an
        // Integer would call remove(Object) instead and drop the first equal Boolean, which would
        // break the rule that open flags stay parallel to the assignment's groups.
        sessionGroups.remove(groupId);
     }

    /**
     * Moves a Question Group in the assignment body given the form's
     * "MoveFrom" and "MoveTo" values, and adjusts the current selection.
     *
     * @param session
     * @param theForm
     */
    private void moveGroup(HttpSession session, AssignmentEditForm theForm) {
        int from = theForm.getMoveFrom();
        int to = theForm.getMoveTo();
        Assignment assignment = (Assignment) session
                .getAttribute("assignment");

        // move the question group
        assignment.addQuestionGroup(to, assignment.removeQuestionGroup(from));

        // adjust session group list
        ArrayList<Boolean> sessionGroups = LogicUtils.getSessionGroups(session,
                theForm);
        // remove(int) returns the moved flag. Index "to" counts positions after that removal,
        // matching the move of the group itself.
        sessionGroups.add(to, sessionGroups.remove(from));

        // adjust selected groups
        for (int groupIndex = 0; groupIndex < theForm.getSelectedAsgnGroups().length; groupIndex++) {
            int groupId = Integer.decode(theForm.getSelectedAsgnGroups()[groupIndex]);
            theForm.getSelectedAsgnGroups()[groupIndex] = String
                    .valueOf(getAdjustedGroupId(groupId, from, to));
        }

        // adjust selected questions
        for (int questionIndex = 0; questionIndex < theForm
                .getSelectedAsgnQuestions().length; questionIndex++) {
            String value = theForm.getSelectedAsgnQuestions()[questionIndex];

            String[] values = value.split(SCREEN_NAME_SEPARATOR);
            if (values.length != 2) {
                // not a valid question
                continue;
            }

            int groupId = Integer.decode(values[0]);
            // Only the group part of a "group.question" value is remapped. The question index
            // within the group is unchanged by a group move.
            theForm.getSelectedAsgnQuestions()[questionIndex] = getAdjustedGroupId(
                    groupId, from, to)
                    + "." + values[1];
        }

        // clean up
        theForm.resetMoveGroup();
    }

    /**
     * Moves individual questions within a group that exists inside the
     * assignment given the form's "MoveFrom" and "MoveTo" values as well as
     * "Group"
     *
     * @param session
     * @param theForm
     */
    private void moveGroupQuestion(HttpSession session,
            AssignmentEditForm theForm) {
        int fromQuestionOrderId = theForm.getMoveFrom();
        int toQuestionOrderId = theForm.getMoveTo();
        int groupId = theForm.getGroup();

        // get the body
        Assignment assignment = (Assignment) session
                .getAttribute("assignment");

        QuestionGroup group = assignment.getQuestionGroup(groupId);

        // Index "to" counts positions after the removal. For [a, b, c] with from=0 and to=2, the
        // list becomes [b, c] and then [b, c, a].
        QuestionRef movingQuestion = group.get(fromQuestionOrderId);
        group.remove(fromQuestionOrderId);
        group.add(toQuestionOrderId, movingQuestion);

        // adjust session group list
        ArrayList<Boolean> sessionGroups = LogicUtils.getSessionGroups(session,
                theForm);
        // The flag is removed and reinserted at the same index, so the group's open state stays
        // where it was.
        sessionGroups.add(groupId, sessionGroups.remove(groupId));

        // clean up
        theForm.resetMoveGroup();
    }

    /**
     * Calculates the groupId given the index and the move parameters
     *
     * @param groupId
     *            original index of the item that is adjusted
     * @param from
     *            indicates the index to move the group from
     * @param to
     *            indicates the index to move the group to
     * @return the new index of the group
     */
    int getAdjustedGroupId(int groupId, int from, int to) {
        // indicates that the group item should be at the new location
        if (groupId == from) {
            return to;
        }

        // if the group item was between the old and new group selection
        if (to > from && groupId >= (from + 1) && groupId <= to) {
            return groupId - 1;
        }

        // if the group item was between the new and old group selection
        if (to < from && groupId >= to && groupId <= (from - 1)) {
            return groupId + 1;
        }
        return groupId;
    }

    /**
     * Closes a question Topic.
     *
     * @param request
     * @param session
     * @param theForm
     * @param topicIndex
     *            the topic number of the topic that will be closed.
     */
    void closeTopic(HttpServletRequest request, HttpSession session,
            AssignmentEditForm theForm, int topicIndex) {
        LogicUtils.getSessionTopics(request, session, theForm)
                .get(topicIndex).setOpen(false);
    }

    /**
     * Opens a question Topic.
     *
     * @param request
     * @param session
     * @param theForm
     * @param topicIndex
     *            the topic number of the topic that will be opened.
     */
    void openTopic(HttpServletRequest request, HttpSession session,
            AssignmentEditForm theForm, int topicIndex) {
        LogicUtils.getSessionTopics(request, session, theForm)
                .get(topicIndex).setOpen(true);
    }

    /**
     * Closes a QuestionGroup in the QuestionGroup tree. The Questions of this
     * group do not show at design time.
     *
     * @param session
     * @param theForm
     */
    void closeGroup(HttpSession session, AssignmentEditForm theForm) {
        // The group index must fall within the session flag list, which setAssignmentQuestions
        // sizes to the group count.
        LogicUtils.getSessionGroups(session, theForm)
                .set(theForm.getGroup(), false);
    }

    /**
     * Opens a QuestionGroup in the QuestionGroup tree. The Questions of this
     * group show up at design time.
     *
     * @param session
     * @param theForm
     */
    void openGroup(HttpSession session, AssignmentEditForm theForm) {
        LogicUtils.getSessionGroups(session, theForm)
                .set(theForm.getGroup(), true);
    }

    /**
     * This method does nothing
     *
     * @param request
     * @param session
     * @param theForm
     */
    private void saveTopicSelection(HttpServletRequest request,
            HttpSession session, AssignmentEditForm theForm) {
    }

    /**
     * Sets the assignment questions in the form including details about the
     * assignment
     *
     * @param request
     * @param session
     * @param theForm
     * @param classConf
     */
    public void setAssignmentQuestions(HttpServletRequest request,
            HttpSession session, AssignmentEditForm theForm, ClassConf classConf) {
        Assignment assignment = (Assignment) session
                .getAttribute("assignment");
        ArrayList<QuestionGroupBean> assignmentQuestions = new ArrayList<QuestionGroupBean>();
        ArrayList<Integer> questionGroupIndexes = new ArrayList<Integer>(
                assignment.size());
        ArrayList<Boolean> sessionGroups = LogicUtils.getSessionGroups(session,
                theForm);

        // The flag list only grows. A list shorter than the group count is replaced by all-false
        // flags of that length, so every group closes, while a longer list is kept.
        verifySessionGroups(sessionGroups, assignment.size());
        // Both lists are placed on the request before the early return, so the page always
        // receives them, empty for an assignment with no groups.
        request.setAttribute("assignmentGroups", assignmentQuestions);
        request.setAttribute("questionsGroupIndexes",
                questionGroupIndexes);

        if (assignment.size() == 0) {
            // stop here
            return;
        }

        theForm.setScramble(assignment.getScramble());
        theForm.setScrambled(assignment.isScrambled());
        theForm.setTotalPoints(0);
        theForm.setTotalQuestions(0);

        QuestionGroup questionGroup;
        for (int questionGroupIndex = 0; questionGroupIndex < assignment
                .size(); questionGroupIndex++) {
            questionGroup = assignment.getQuestionGroup(questionGroupIndex);

            questionGroupIndexes.add(questionGroupIndex);
            QuestionGroupBean questionGroupBean = null;
            // A one-question group is shown directly as its question with index 0. Larger groups
            // use -1 and show their questions only when their session flag is open.
            if (questionGroup.size() == 1) {
                // add group with a single question
                questionGroupBean = new QuestionGroupBean(questionGroup, 0);
            } else {
                // add group with all of its questions
                questionGroupBean = new QuestionGroupBean(questionGroup, -1);
                questionGroupBean.setOpen(sessionGroups.get(questionGroupIndex));
                if (questionGroupBean.isOpen()) {
                    for (int questionIndex = 0; questionIndex < questionGroup
                            .size(); questionIndex++) {
                        QuestionBean questionBean = new QuestionBean(
                                questionGroup, questionIndex);
                        questionGroupBean.add(questionBean);
                    }
                }
            }

            // adjust aggregate assignment totals
            theForm.addTotalPoints(questionGroupBean.getWeighting()
                    * questionGroupBean.getSelect());
            theForm.addTotalQuestions(questionGroupBean.getSelect());
            assignmentQuestions.add(questionGroupBean);
        }
    }

    /**
     * Verifies and adjusts the size of the session list of groups
     *
     * @param sessionGroups
     *            list of group booleans
     * @param size
     */
    void verifySessionGroups(List<Boolean> sessionGroups, int size) {
        if (sessionGroups == null) {
            sessionGroups = new ArrayList<Boolean>();
        }

        if (size > sessionGroups.size()) {
            sessionGroups.clear();
            for (int i = 0; i < size; i++) {
                sessionGroups.add(false);
            }
        }
    }
}
