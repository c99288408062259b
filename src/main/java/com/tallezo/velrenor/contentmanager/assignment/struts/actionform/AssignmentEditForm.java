package com.tallezo.velrenor.contentmanager.assignment.struts.actionform;

import com.tallezo.velrenor.application.Constants;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.system.SystemConf;

import edu15.Properties;

import gateway.Assignment;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Struts form bean behind the assignment editor. It holds the values of every tab at once, so a
 * request from one tab carries the others' fields as well. reset restores defaults before each
 * population. -1 is the not-set marker throughout, and several setters turn 0 into that marker and
 * derive companion flags from it.
 */
public class AssignmentEditForm extends ActionForm {
    private static final long serialVersionUID = 7670602483161017051L;
    /**
     * The same -1 that reset and the setters in this form write as a literal to mark ids, indexes,
     * dates and limits as not set.
     */
    public static final int UNSET = -1;
    // keep track of which tab is currently active
    private int fromTab;			// where did I come from?
    private int selectedTab;		// what tab are they wanting?
    // main assignment info
    private long assignmentId;
    private String actionID;
    private boolean active;
    private int activeCounter;
    private String forward;
    private boolean inherited;
    private boolean adaptive;
    private String name;
    private String shortName;
    private String headerText;
    private String exitText;
    private String description;
    // question tree
    private long questionGroupId;
    private String informationField;
    private String informationValue;
    private String[] selectedTopics;
    private String[] selectedQuestions;
    private int topic;
    // dynamic dialog box -- place to type in question group name after selecting 'Add'
    private String addGroupName;
    private int scramble;
    private boolean scrambled;
    private boolean recycle;
    private int totalPoints;
    private int totalQuestions;
    // assignment tree
    private int group;
    private String[] selectedAsgnGroups;
    private String[] selectedAsgnQuestions;
    private String[] selectAllBoxes;
    private int moveFrom;
    private int moveTo;
    private int view;
    // dynamic dialog box for adding branches
    private String addBranchName;
    private int currentBranch;
    private int fromBranch;
    private long branchId;
    private double branchWeight;
    private boolean branchScrambled;
    private int startingBranch;
    private int increaseDifficulty;
    private boolean increaseDifficultyStreak;
    private int decreaseDifficulty;
    private boolean decreaseDifficultyStreak;
    private boolean exitOnQuestionsSeen;
    private int exitQuestionsSeen;
    private boolean exitOnQuestionsCorrect;
    private int exitQuestionsCorrect;
    private boolean exitOnQuestionsIncorrect;
    private int exitQuestionsIncorrect;
    private int branchComplete;
    private String mapleLibrary;
    private String algorithm;
    // policy editor
    private int adaptivePolicy = 0;
    private int gradePolicy = 0;
    private long startDate;
    private boolean startDatePresent;
    private long endDate;
    private boolean endDatePresent;
    private boolean forceGrade;
    private long restrictDate;
    private boolean restrictDatePresent;
    private String address;
    private int modeOrdinal;
    private int passingScore;
    private int timeLimit;
    private int quPerPage;
    private int showComment;
    private int showAnswer;
    private int showInSessionComment;
    private int showInSessionAnswer;
    private int showPassFailFeedback;
    private int maxAttempts;
    private boolean hintsShown;
    private boolean showOneHint;
    private boolean startAuthorizationRequired;
    private boolean reworkable;
    private boolean targeted;
    private boolean reuseAlgorithmicVariables;
    private boolean printable;
    private boolean emailNotified;
    private boolean gradeReported;
    private boolean inSessionGradeReported;
    private boolean visible;
    private boolean visibleTimeRange;
    private boolean visibleAdvancedPolicy;
    private boolean maxAttemptsAllowed;
    private boolean showAdaptiveProgress;
    private boolean useLockdown;
    private int lockdownCalculator;
    private boolean showCurrentGrade;
    private boolean allowResubmitQuestion;
    private String ipRestrictions;
    private double assignmentTotalPoints;
    private String timeZone;
    private boolean fobidAnonynousPractice;
    // variables for mastery proficiency policy
    private int criterion;
    private int element;
    private String parseError;
    private boolean customCriteria;
    // mastery policy elements
    private int questionChooser1;
    private int questionChooser2;
    private int penaltyChooser1;
    private int penaltyChooser2;
    private int completeIndex;		// used for identifying the scenario needing to be deleted
    private int beforeIndex;		// used for identifying the scenario needing to be deleted
    private int penaltyIndex;		// used for identifying the scenario needing to be deleted
    // string definitions for scenarios
    private String finalGradeFeedback;
    private String noFinalGradeFeedback;
    private String passFeedback;
    private String failFeedback;


    public boolean isShowCurrentGrade() {
        return showCurrentGrade;
    }


    /**
     * Allows the user to see the current grade of an ongoing assignment.
     *
     * @param showCurrentGrade - boolean
     */
    public void setShowCurrentGrade(boolean showCurrentGrade) {
        this.showCurrentGrade = showCurrentGrade;
    }


    public boolean isAllowResubmitQuestion() {
        // Mode ordinals 2, 3 and 4 always report true here, whatever flag is stored. Any other
        // ordinal returns the value setAllowResubmitQuestion last stored, including the -1 that
        // resetPolicyEditor writes. The stored flag is never changed by this check, so moving the
        // mode away from 2, 3 or 4 brings back the earlier choice. The int is boxed only to call
        // intValue, so it can never be null.
        Integer modeOrdinal = getModeOrdinal();
        if (modeOrdinal.intValue() == 2 ||
                modeOrdinal.intValue() == 4 ||
                modeOrdinal.intValue() == 3)
            return true; //if these modes, allowReSubmitQuestion is always true.
        return allowResubmitQuestion;
    }

    /**
     * Allows the user to reset/resubmit a question of an ongoing assignment
     * Note that this option is only for the entire assignment
     *
     * @param allowResubmitQuestion - boolean
     */
    public void setAllowResubmitQuestion(boolean allowResubmitQuestion) {
        // The value is kept even while the mode forces isAllowResubmitQuestion to true. It only
        // shows through for mode ordinals other than 2, 3 and 4.
        this.allowResubmitQuestion = allowResubmitQuestion;
    }

    public String getIpRestrictions() {
        return ipRestrictions;
    }

    public void setIpRestrictions(String ipRestrictions) {
        this.ipRestrictions = ipRestrictions;
    }


    /**
     * This method is called by the Struts system to reset the form; it also resets
     * all of the form's own fields through reset().
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Struts calls reset before it copies request parameters into the form. Every field
        // therefore gets the default below first, and only submitted parameters overwrite it. A
        // boolean whose parameter is missing from the request keeps its default. For example, a
        // missing hintsShown stays false, while a missing maxAttemptsAllowed, inherited or
        // adaptive stays true.
        super.reset(mapping, request);
        // The form's own defaults are written after the framework's reset, so they are the last
        // values set before population.
        reset();
    }

    /**
     * Resets all of the form's fields to their initial state.
     */
    public void reset() {
        // reset top-level variables
        this.setForward("");
        // -1 means no tab has been left yet. 1 selects the first tab, the same id transferFormData
        // treats as the properties tab. Clearing the forward to empty makes getForward report its
        // default name until a real forward is set.
        this.setFromTab(-1);
        this.setSelectedTab(1);
        this.setAssignmentId(0);
        this.resetActionID();
        // A fresh form starts as inherited and adaptive. These are the only two flags
        // transferFormData copies for every tab id.
        this.setInherited(true);
        this.setAdaptive(true);

        // Assignment Properties
        this.setName("");
        this.setShortName("");
        this.setHeaderText("");
        this.setExitText("");
        this.setDescription("");
        // -1 for the group and branch ids means no selection. 0 is used for the branch positions
        // below.
        this.setQuestionGroupId(-1);
        this.setBranchId(-1);
        this.setCurrentBranch(0);
        this.setFromBranch(0);
        // A branch weight of 1.0 is the starting weight, not 0.
        this.setBranchWeight(1.0);
        this.setBranchScrambled(false);
        this.setStartingBranch(0);
        this.setRecycle(false);
        this.setIncreaseDifficulty(1);
        this.setIncreaseDifficultyStreak(false);
        this.setDecreaseDifficulty(1);
        this.setDecreaseDifficultyStreak(false);
        this.setExitOnQuestionsSeen(false);
        this.setExitOnQuestionsCorrect(false);
        this.setExitOnQuestionsIncorrect(false);
        // The exit counts start at 10 even though all three exit flags are off. Turning a flag on
        // finds a count of 10 already in place rather than 0.
        this.setExitQuestionsSeen(10); //specify default settings
        this.setExitQuestionsCorrect(10);
        this.setExitQuestionsIncorrect(10);
        this.setBranchComplete(0);
        this.setAdaptivePolicy(0);
        this.setGradePolicy(0);
        this.setAlgorithm("");
        this.setMapleLibrary("");

        // question selection
        this.resetInformationSearch();
        this.resetQuestionTreeHeader();
        this.resetQuestionTree();
        this.setScramble(0);
        this.setScrambled(false);
        this.setTotalPoints(0);
        this.setTotalQuestions(0);

        // assignment tree
        this.resetAssignmentTree();

        // policy editor
        this.resetPolicyEditor();

        this.setView(0);
    }

    /**
     * Sets the Action value back to its initial state.
     */
    public void resetActionID() {
        // "None" is the resting action id, so getActionID returns it after a reset rather than
        // null.
        this.setActionID("None");
    }

    /**
     * Uses the same -1 as reset, so a caller can clear only the group selection without resetting
     * the rest of the form.
     */
    public void resetQuestionGroupID() {
        this.setQuestionGroupId(-1);
    }

    /**
     * Sets all of the elements in the question tree header back to their initial state.
     */
    public void resetQuestionTreeHeader() {
        this.setAddGroupName("");
    }

    /**
     * Sets all of the elements in the question tree back to their initial state.
     */
    public void resetQuestionTree() {
        // Empty arrays rather than null, so code reading the selections right after a reset gets
        // length 0 and can loop without a null check. -1 for the topic means no topic is chosen.
        this.setSelectedTopics(new String[0]);
        this.setSelectedQuestions(new String[0]);
        this.setTopic(-1);
    }

    /**
     * Sets the information search field and value back to their initial state.
     */
    public void resetInformationSearch() {
        this.setInformationField("");
        this.setInformationValue("");
    }

    /**
     * Sets all of the elements in the assignment tree back to their initial state.
     */
    public void resetAssignmentTree() {
        // create new group selections (checkboxes)
        this.resetGroupSelection();
        // Clearing the move source and target together with the selections leaves no move pending
        // after a tree reset.
        this.resetMoveGroup();

        this.setGroup(-1);
    }

    /**
     * Sets all of the elements in the assignment tree create new group selections back
     * to their initial state.
     */
    public void resetGroupSelection() {
        // create new group selections
        this.setSelectedAsgnGroups(new String[0]);
        // Empty arrays rather than null, like the question tree selections, so a reset tree
        // reports length 0.
        this.setSelectedAsgnQuestions(new String[0]);
        this.setSelectAllBoxes(new String[0]);
    }

    /**
     * Sets the elements in the assignment tree move group selections back to their
     * initial state.
     */
    public void resetMoveGroup() {
        // move group selections
        this.setMoveTo(-1);
        // -1 for both ends marks that no move is in progress.
        this.setMoveFrom(-1);
    }

    /**
     * Sets the elements in the policy editor back to their initial state.
     */
    public void resetPolicyEditor() {
        // setStartDate(-1) already clears startDatePresent, because that setter derives the flag
        // from the stored date. The explicit false that follows keeps it cleared. If a flag were
        // set before its date setter, the derived value would overwrite it, so each date must come
        // before its flag. The same applies to the end and restrict dates.
        this.setStartDate(-1);
        this.setStartDatePresent(false);
        this.setEndDate(-1);
        this.setEndDatePresent(false);
        this.setRestrictDate(-1);
        this.setRestrictDatePresent(false);
        this.setAddress("");
        this.setModeOrdinal(-1);
        // -1 passes through the zero check in these setters unchanged. Passing score and time
        // limit therefore end at -1, just as if 0 had been given.
        this.setPassingScore(-1);
        this.setTimeLimit(-1);
        // Questions per page rests at 1, not at the -1 used by the neighbouring fields.
        this.setQuPerPage(1);
        this.setShowComment(-1);
        this.setShowAnswer(-1);
        this.setShowInSessionComment(-1);
        this.setShowInSessionAnswer(-1);
        this.setShowPassFailFeedback(-1);
        // maxAttempts starts at -1 while maxAttemptsAllowed starts true. The two are separate
        // fields and nothing in this form ties one to the other.
        this.setMaxAttempts(-1);
        this.setForceGrade(false);
        this.setHintsShown(false);
        this.setShowOneHint(false);
        this.setStartAuthorizationRequired(false);
        this.setReworkable(false);
        this.setTargeted(false);
        this.setReuseAlgorithmicVariables(false);
        this.setPrintable(false);
        this.setEmailNotified(false);
        this.setGradeReported(false);
        this.setInSessionGradeReported(false);
        this.setVisible(false);
        this.setVisibleTimeRange(false);
        this.setVisibleAdvancedPolicy(false);
        this.setMaxAttemptsAllowed(true);
        this.setAssignmentTotalPoints(0);
        // Recomputed on every reset from the system configuration and the application resource
        // locale. A change to either is picked up at the next reset, and the stored text depends
        // on that locale.
        this.setTimeZone(SystemConf.getTimeZone().getDisplayName(Constants.getAppResourceLocale()));
        this.setFobidAnonynousPractice(false);
        this.setCriterion(-1);
        this.setElement(-1);
        this.setParseError("");
        this.setCustomCriteria(false);
        this.setShowAdaptiveProgress(false);
        this.setUseLockdown(false);
        this.setShowCurrentGrade(false);
        this.setAllowResubmitQuestion(false);

        // resetMasteryPolicy also clears the three scenario delete indexes through
        // resetMasteryDelete, so they need no separate call here.
        this.resetMasteryPolicy();

        this.setFinalGradeFeedback("");
        this.setNoFinalGradeFeedback("");
        this.setPassFeedback("");
        this.setFailFeedback("");
    }

    /**
     * Sets the all of the Mastery Proficiency fields back to their initial state.
     */
    public void resetMasteryPolicy() {
        // The choosers rest at 0, while the delete indexes below rest at -1. The two kinds of
        // field use different resting values.
        this.setQuestionChooser1(0);
        this.setQuestionChooser2(0);
        this.setPenaltyChooser1(0);
        this.setPenaltyChooser2(0);

        this.resetMasteryDelete();
    }

    /**
     * Sets the all of the Mastery Proficiency fields utilized in deleting scenarios
     * back to their initial state.
     */
    public void resetMasteryDelete() {
        // -1 marks that no scenario of that kind is chosen for deletion.
        this.setCompleteIndex(-1);
        this.setBeforeIndex(-1);
        this.setPenaltyIndex(-1);
    }

    /**
     * Validate the properties that have been set from this HTTP request, and return an
     * ActionErrors object that encapsulates any validation errors that have been found. If
     * no errors are found, return null or an ActionErrors object with no recorded error
     * messages.
     *
     * @param mapping The mapping used to select this instance.
     * @param request The servlet request we are processing.
     * @return errors collection
     */
    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        // this is the basic checking
        return super.validate(mapping, request);
    }

    /**
     * Copies the assignment data that is necessary for the forms to be populated.
     *
     * @param asgn assignment data
     */
    public void cloneAssignmentData(Assignment asgn) {
        // basic details
        this.setAssignmentId(asgn.getAssignmentClassId());
        // Only the basic details, the two scramble fields and the inherited and adaptive flags are
        // copied. Policy, branch and tree fields keep their current values, so a caller that needs
        // defaults for those must call reset first. A null assignment fails on the first getter.
        this.setName(asgn.getName());
        this.setShortName(asgn.getShortName());
        this.setDescription(asgn.getDescription());
        this.setHeaderText(asgn.getHeaderText());
        this.setExitText(asgn.getExitText());
        // put questions in random order
        this.setScrambled(asgn.isScrambled());
        // The scrambled flag and the scramble value are taken together from the same assignment,
        // so both always come from one source.
        this.setScramble(asgn.getScramble());
        // inherited and adaptive
        this.setInherited(asgn.isInherited());
        this.setAdaptive(asgn.isAdaptive());
    }

    /**
     * Transfers form data between two different forms.
     *
     * @param fromForm the previous form from which the data is to be moved
     * @param tabId    the tab scheme from which the data is to be moved; we must know
     *                 this so that we can handle transferring the correct data from
     *                 different tabs
     */
    public void transferFormData(AssignmentEditForm fromForm, int tabId) {
        // always copy inherited and adaptive
        this.setInherited(fromForm.isInherited());
        // Copied before the switch, so these two flags move across for every tab id, including ids
        // the switch ignores.
        this.setAdaptive(fromForm.isAdaptive());

        // Tab 1 copies the property texts. Tabs 2 and 10 share the question tree copy. Any other
        // id copies nothing beyond the inherited and adaptive flags set above. Name is copied by
        // both branches. The assignment id is copied by neither, so this form keeps its own.
        switch (tabId) {
            case 1:
                // Assignment Properties
                this.setName(fromForm.getName());
                this.setShortName(fromForm.getShortName());
                this.setHeaderText(fromForm.getHeaderText());
                this.setExitText(fromForm.getExitText());
                this.setDescription(fromForm.getDescription());
                break;
            case 2:
            case 10:
                // Question Tree
                this.setName(fromForm.getName());
                this.setQuestionGroupId(fromForm.getQuestionGroupId());
                this.setInformationField(fromForm.getInformationField());
                this.setInformationValue(fromForm.getInformationValue());
                // The five array fields are copied by reference. After a tab 2 or 10 transfer,
                // both forms share the same String arrays, so changing an element through one form
                // changes it in the other. A null array on the source form is copied as null.
                this.setSelectedTopics(fromForm.getSelectedTopics());
                this.setSelectedQuestions(fromForm.getSelectedQuestions());
                this.setSelectedAsgnGroups(fromForm.getSelectedAsgnGroups());
                this.setSelectedAsgnQuestions(fromForm.getSelectedAsgnQuestions());
                this.setSelectAllBoxes(fromForm.getSelectAllBoxes());
                this.setScrambled(fromForm.isScrambled());
                this.setScramble(fromForm.getScramble());
                this.setBranchScrambled(fromForm.isBranchScrambled());
                this.setStartingBranch(fromForm.getStartingBranch());
                this.setRecycle(fromForm.isRecycle());
                this.setTotalPoints(fromForm.getTotalPoints());
                this.setTotalQuestions(fromForm.getTotalQuestions());
                this.setView(fromForm.getView());
                break;
            default:
                break;
        }
    }

    /**
     * Returns the tab from which the request was invoked.
     *
     * @return int the tab from which the request was invoked.
     */
    public int getFromTab() {
        return fromTab;
    }

    /**
     * Sets the tab from which the request was invoked.
     *
     * @param fromTab int value to set the tab number to.
     */
    public void setFromTab(int fromTab) {
        // reset stores -1 here to mean no previous tab.
        this.fromTab = fromTab;
    }

    /**
     * Returns the name of the assignment to be created or edited.
     *
     * @return String the name of the assignment to be created or edited.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the assignment to be created or edited.
     *
     * @param name String value to set the assignment name to.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the tab selected by the user.
     *
     * @return int the tab selected by the user.
     */
    public int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Sets the tab selected by the user.
     *
     * @param selectedTab int value to set the currently selected tab to.
     */
    public void setSelectedTab(int selectedTab) {
        // reset selects 1, the properties tab id used by transferFormData.
        this.selectedTab = selectedTab;
    }

    /**
     * Returns the id of the current assignment being created or edited.
     *
     * @return long the id of the current assignment being created or edited.
     */
    public long getAssignmentId() {
        return assignmentId;
    }

    /**
     * Sets the id of the current assignment being created or edited.
     *
     * @param assignmentId the id of the current assignment being created or edited.
     */
    public void setAssignmentId(long assignmentId) {
        this.assignmentId = assignmentId;
    }
    // ===========================================================================================
    // Question Tree
    // ===========================================================================================

    public String getInformationField() {
        return informationField;
    }

    /**
     * Sets the field which indicates which particular piece of information selected by the
     * user.
     *
     * @param informationField information field to set the current value to
     */
    public void setInformationField(String informationField) {
        this.informationField = informationField;
    }

    public String getInformationValue() {
        return informationValue;
    }

    /**
     * Sets the value of the information being queried.
     *
     * @param informationValue information value to set the current value to
     */
    public void setInformationValue(String informationValue) {
        this.informationValue = informationValue;
    }

    /**
     * Returns the ID of the current action.
     *
     * @return String the ID of the current action.
     */
    public String getActionID() {
        return actionID;
    }

    /**
     * Sets the ID of current action.
     *
     * @param actionID - String value to set the current action to.
     */
    public void setActionID(String actionID) {
        this.actionID = actionID;
    }

    /**
     * Returns the list of selected topic IDs in the selection tree.
     *
     * @return String[] selected topics
     */
    public String[] getSelectedTopics() {
        return selectedTopics;
    }

    /**
     * Sets the list of selected topic IDs in the selection tree.
     *
     * @param selectedTopics selected topics
     */
    public void setSelectedTopics(String[] selectedTopics) {
        this.selectedTopics = selectedTopics;
    }

    /**
     * Returns the list of selected question IDs in the selection tree.
     *
     * @return String[] selected questions
     */
    public String[] getSelectedQuestions() {
        return selectedQuestions;
    }

    /**
     * Sets the list of selected question IDs in the selection tree.
     *
     * @param selectedQuestions selected questions
     */
    public void setSelectedQuestions(String[] selectedQuestions) {
        this.selectedQuestions = selectedQuestions;
    }

    /**
     * Returns the index of the topic selected in the selection list.
     *
     * @return int index of the topic selected in the selection list
     */
    public int getTopic() {
        return topic;
    }

    /**
     * Sets the index of the topic selected in the selection list.
     *
     * @param topic selected topic index
     */
    public void setTopic(int topic) {
        // reset stores -1 here to mean no topic is selected.
        this.topic = topic;
    }

    public boolean isScrambled() {
        return scrambled;
    }

    public void setScrambled(boolean scrambled) {
        this.scrambled = scrambled;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    /**
     * Negative arguments subtract. The sum is plain int arithmetic and wraps on overflow; for
     * example, Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
     */
    public void addTotalPoints(int addPoints) {
        this.totalPoints = this.totalPoints + addPoints;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public void addTotalQuestions(int addQuestions) {
        // Negative arguments subtract. The sum is plain int arithmetic and wraps on overflow in
        // the same way as addTotalPoints.
        this.totalQuestions = this.totalQuestions + addQuestions;
    }

    // ===========================================================================================
    // Assignment Tree
    // ===========================================================================================

    /**
     * Returns the flattened index of the group selected in the current assignment tree.
     *
     * @return int index of the group selected in the current assignment tree.
     */
    public int getGroup() {
        return group;
    }

    /**
     * Sets the flattened index of the group selected in the current assignment tree.
     *
     * @param group int value to set the current group to.
     */
    public void setGroup(int group) {
        // reset stores -1 here to mean no group is selected in the assignment tree.
        this.group = group;
    }

    /**
     * Returns the list of group IDs selected on the assignment tree.
     *
     * @return String[] the list of group IDs selected on the assignment tree.
     */
    public String[] getSelectedAsgnGroups() {
        return selectedAsgnGroups;
    }

    /**
     * Sets the list of group IDs selected on the assignment tree.
     *
     * @param selectedGroups String value to set the selected groups to.
     */
    public void setSelectedAsgnGroups(String[] selectedGroups) {
        this.selectedAsgnGroups = selectedGroups;
    }

    /**
     * Returns the list of question IDs selected on the assignment tree.
     *
     * @return String[] the list of question IDs selected on the assignment tree.
     */
    public String[] getSelectedAsgnQuestions() {
        return selectedAsgnQuestions;
    }

    /**
     * Sets the list of question IDs selected on the assignment tree.
     *
     * @param selectedQuestions String value to set the selected questions to.
     */
    public void setSelectedAsgnQuestions(String[] selectedQuestions) {
        this.selectedAsgnQuestions = selectedQuestions;
    }

    /**
     * Returns the ID of the move group from which groups will be moved.  See setMoveFrom
     * for details.
     *
     * @return int the group from which questions and groups will be moved
     */
    public int getMoveFrom() {
        return moveFrom;
    }

    /**
     * Selects a group from which to move groups and questions.
     * <p/>
     * This is the group from which questions and groups will be removed.  It is used to
     * identify the group that is being moved.
     *
     * @param moveFrom the group from which questions and groups are to be moved
     */
    public void setMoveFrom(int moveFrom) {
        this.moveFrom = moveFrom;
    }

    /**
     * Returns the group into which the other groups and questions will be moved.
     * See setMoveTo for details.
     *
     * @return int the group into which questions and groups will be moved
     */
    public int getMoveTo() {
        return moveTo;
    }

    /**
     * Selects a group in which to the move questions and groups.
     * <p/>
     * This is used to select the group into which questions and groups will be moved.
     * It is used to identify the group to which the items are being moved.
     *
     * @param moveGroup the key of the group into which questions and groups will be moved
     */
    public void setMoveTo(int moveGroup) {
        this.moveTo = moveGroup;
    }

    /**
     * Returns the 'check all' boxes that are checked for each question.
     *
     * @return String[] the group 'check all' boxes that are checked for each question.
     */
    public String[] getSelectAllBoxes() {
        return selectAllBoxes;
    }

    /**
     * Sets the 'check all' boxes that have been checked for each question.
     *
     * @param selectAllBoxes the group 'check all' boxes that have been checked for
     *                       each question.
     */
    public void setSelectAllBoxes(String[] selectAllBoxes) {
        this.selectAllBoxes = selectAllBoxes;
    }

    /**
     * Returns the value of the group name being added to the assignment tree.
     *
     * @return String value of the group name being added.
     */
    public String getAddGroupName() {
        return addGroupName;
    }

    /**
     * Sets the value of the group name being added to the assignment tree.
     *
     * @param assignmentName String value of the group to be added.
     */
    public void setAddGroupName(String assignmentName) {
        this.addGroupName = assignmentName;
    }

    // ===========================================================================================
    // Policy Editor
    // ===========================================================================================

    /**
     * Gets the state of whether the user interaction will require grading the user in order to
     * continue.
     *
     * @return boolean true forcing the grader to grade the session; false defaulting to a
     *         non-grading step
     */
    public boolean isForceGrade() {
        return forceGrade;
    }

    /**
     * Toggles the state of whether the user interaction will require grading the user in order to
     * continue.
     *
     * @param forceGrade boolean true forcing the grader to grade the session; false defaulting to a
     *                   non-grading step
     */
    public void setForceGrade(boolean forceGrade) {
        this.forceGrade = forceGrade;
    }

    /**
     * Gets the destination URL to which the user will be redirected when the user interaction
     * is exited.
     *
     * @return String address value
     */
    public String getAddress() {
        return address;
    }

    /**
     * Sets the destination URL to which the user will be redirected when the user interaction
     * is exited.
     *
     * @param address destination URL to which the user will be redirected when the user
     *                interaction exits
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Gets the user's mode ordinal.
     *
     * @return int mode ordinal
     */
    public int getModeOrdinal() {
        return modeOrdinal;
    }

    /**
     * Sets the user's mode ordinal.
     *
     * @param modeOrdinal mode ordinal
     */
    public void setModeOrdinal(int modeOrdinal) {
        // reset stores -1 here. That value makes isAllowResubmitQuestion return the stored flag,
        // as does every ordinal other than 2, 3 and 4.
        this.modeOrdinal = modeOrdinal;
    }

    /**
     * Gets the passing score for the assignment.
     *
     * @return int passing score
     */
    public int getPassingScore() {
        return passingScore;
    }

    /**
     * Sets the passing score for the assignment; zero is stored as -1.
     *
     * @param passingScore passing score
     */
    public void setPassingScore(int passingScore) {
        // 0 is stored as -1, so getPassingScore never returns 0. For example, setting 0 gives -1
        // and setting 75 gives 75. Other negative values are stored unchanged.
        this.passingScore = (passingScore == 0) ? -1 : passingScore;
    }

    /**
     * Gets the time limit for the assignment.
     *
     * @return int time limit
     */
    public int getTimeLimit() {
        return timeLimit;
    }

    /**
     * Sets the time limit for the assignment; zero is stored as -1.
     *
     * @param timeLimit int time limit
     */
    public void setTimeLimit(int timeLimit) {
        // 0 is stored as -1, so getTimeLimit never returns 0. For example, setting 0 gives -1 and
        // setting 30 gives 30. Other negative values are stored unchanged.
        this.timeLimit = (timeLimit == 0) ? -1 : timeLimit;
    }

    /**
     * Gets the number of questions per page in the assignment.
     *
     * @return int number of questions per page
     */
    public int getQuPerPage() {
        return quPerPage;
    }

    /**
     * Sets the number of questions per page in the assignment.
     *
     * @param questionsPerPage number of questions per page
     */
    public void setQuPerPage(int questionsPerPage) {
        this.quPerPage = questionsPerPage;
    }

    /**
     * Gets whether to show comments on the page.
     *
     * @return int on whether to show comments on the page
     */
    public int getShowComment() {
        return showComment;
    }

    /**
     * Sets to show comments after completely reviewing the assignment.
     *
     * @param showComment to show comments
     */
    public void setShowComment(int showComment) {
        this.showComment = showComment;
    }

    /**
     * Gets whether to show the answers after finishing the assignment.
     *
     * @return int on whether to show the answers after finishing the assignment
     */
    public int getShowAnswer() {
        return showAnswer;
    }

    /**
     * Sets whether to show the answers after finishing the assignment.
     *
     * @param showAnswer to show the answers after finishing the assignment
     */
    public void setShowAnswer(int showAnswer) {
        this.showAnswer = showAnswer;
    }

    /**
     * Gets whether to show the comment after answering a question.
     *
     * @return int on whether to show the comment after answering a question
     */
    public int getShowInSessionComment() {
        return showInSessionComment;
    }

    /**
     * Sets whether to show the comment after answering a question.
     *
     * @param showInSessionComment to show comment after answering a question
     */
    public void setShowInSessionComment(int showInSessionComment) {
        this.showInSessionComment = showInSessionComment;
    }

    /**
     * Gets whether to show the answer while working on a question.
     *
     * @return int on whether to show the answer while working on a question
     */
    public int getShowInSessionAnswer() {
        return showInSessionAnswer;
    }

    /**
     * Sets whether to show the answer while working on a question.
     *
     * @param showInSessionAnswer to show the answer while working on a question
     */
    public void setShowInSessionAnswer(int showInSessionAnswer) {
        this.showInSessionAnswer = showInSessionAnswer;
    }

    /**
     * Gets whether to show the feedback on whether the assignment was passed, failed,
     * or not marked at all.
     *
     * @return int on whether to show the feedback on whether the assignment was passed,
     * failed, or not marked at all
     */
    public int getShowPassFailFeedback() {
        return showPassFailFeedback;
    }

    /**
     * Sets whether to show the feedback on whether the assignment was passed, failed,
     * or not marked at all.
     *
     * @param showPassFailFeedback to show the feedback on whether the assignment was
     *                             passed, failed, or not marked at all
     */
    public void setShowPassFailFeedback(int showPassFailFeedback) {
        this.showPassFailFeedback = showPassFailFeedback;
    }

    /**
     * Gets the maximum number of attempts.
     *
     * @return int maximum attempts
     */
    public int getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * Sets the maximum number of attempts.
     *
     * @param maxAttempts maximum attempts
     */
    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    /**
     * Gets whether hints will be shown.
     *
     * @return boolean hints shown
     */
    public boolean isHintsShown() {
        return hintsShown;
    }

    /**
     * Sets whether hints should be shown while working the question.
     *
     * @param hintsShown should hints be shown
     */
    public void setHintsShown(boolean hintsShown) {
        this.hintsShown = hintsShown;
    }

    /**
     * Gets whether start authorization is required.
     *
     * @return boolean start authorization
     */
    public boolean isStartAuthorizationRequired() {
        return startAuthorizationRequired;
    }

    /**
     * Sets whether start authorization is required.
     *
     * @param startAuthorizationRequired start authorization required
     */
    public void setStartAuthorizationRequired(boolean startAuthorizationRequired) {
        this.startAuthorizationRequired = startAuthorizationRequired;
    }

    /**
     * Gets whether the query is reworkable.
     *
     * @return boolean reworkable
     */
    public boolean isReworkable() {
        return reworkable;
    }

    /**
     * Sets whether the query is reworkable.
     *
     * @param reworkable reworkable
     */
    public void setReworkable(boolean reworkable) {
        this.reworkable = reworkable;
    }

    /**
     * Gets whether the query is printable.
     *
     * @return boolean printable
     */
    public boolean isPrintable() {
        return printable;
    }

    /**
     * Sets whether the query is printable.
     *
     * @param printable printable
     */
    public void setPrintable(boolean printable) {
        this.printable = printable;
    }

    /**
     * Gets whether e-mail notifications will be sent.
     *
     * @return boolean email notifications
     */
    public boolean isEmailNotified() {
        return emailNotified;
    }

    /**
     * Sets whether e-mail notifications will be sent.
     *
     * @param emailNotified email notifications
     */
    public void setEmailNotified(boolean emailNotified) {
        this.emailNotified = emailNotified;
    }

    /**
     * Gets whether the grade will be reported.
     *
     * @return boolean grade reported
     */
    public boolean isGradeReported() {
        return gradeReported;
    }

    /**
     * Sets whether the grade will be reported.
     *
     * @param gradeReported grade reported
     */
    public void setGradeReported(boolean gradeReported) {
        this.gradeReported = gradeReported;
    }

    /**
     * Gets whether the in-session grade will be reported.
     *
     * @return boolean in-session grade reported
     */
    public boolean isInSessionGradeReported() {
        return inSessionGradeReported;
    }

    /**
     * Sets whether the in-session grade will be reported.
     *
     * @param inSessionGradeReported in-session grade reported
     */
    public void setInSessionGradeReported(boolean inSessionGradeReported) {
        this.inSessionGradeReported = inSessionGradeReported;
    }

    /**
     * Gets whether the assignment is currently visible to students.
     *
     * @return boolean visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets whether the assignment will be visible to students.
     *
     * @param visible visible
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Gets whether the assignment time range is shown/edited.
     *
     * @return boolean visible
     */
    public boolean isVisibleTimeRange() {
        return visibleTimeRange;
    }

    /**
     * Sets whether the assignment time range are shown/edited.
     *
     * @param visible time range
     */
    public void setVisibleTimeRange(boolean visible) {
        this.visibleTimeRange = visible;
    }

    /**
     * Gets whether the assignment advanced policies are shown/edited.
     *
     * @return boolean visible
     */
    public boolean isVisibleAdvancedPolicy() {
        return visibleAdvancedPolicy;
    }

    /**
     * Sets whether the assignment advanced policies are shown/edited.
     *
     * @param visible advanced policies shown
     */
    public void setVisibleAdvancedPolicy(boolean visible) {
        this.visibleAdvancedPolicy = visible;
    }

    /**
     * Gets the date at which the assignment will be visible to students.
     *
     * @return long start date
     */
    public long getStartDate() {
        return startDate;
    }

    /**
     * Sets the date at which the assignment will be visible to students.
     *
     * @param startDate start date
     */
    public void setStartDate(long startDate) {
        // 0 and -1 both mean no date. setStartDate(0) stores -1 and clears startDatePresent. Any
        // other value, including other negatives, is stored as given and sets the flag; for
        // example, 5000 gives present true.
        this.startDate = (startDate == 0) ? -1 : startDate;
        // The flag is derived from the stored value, so a later direct setStartDatePresent call
        // can override it. The flag reflects whichever of the two setters ran last.
        this.setStartDatePresent(this.startDate != -1);
    }

    /**
     * Gets the date at which the assignment will no longer be visible to students.
     *
     * @return long end date
     */
    public long getEndDate() {
        return endDate;
    }

    /**
     * Sets the date at which the assignment will no longer be visible to students.
     *
     * @param endDate the end date
     */
    public void setEndDate(long endDate) {
        // Same rule as the start date: 0 is stored as -1 and clears endDatePresent, and any other
        // value sets it.
        this.endDate = (endDate == 0) ? -1 : endDate;
        this.setEndDatePresent(this.endDate != -1);
    }

    /**
     * Gets the date at which the student must wait to take the assignment again.
     *
     * @return long restrict date
     */
    public long getRestrictDate() {
        return restrictDate;
    }

    /**
     * Sets the date at which the student must wait to take the assignment again.
     *
     * @param restrictDate the restrict date
     */
    public void setRestrictDate(long restrictDate) {
        // Same rule as the start date: 0 is stored as -1 and clears restrictDatePresent, and any
        // other value sets it.
        this.restrictDate = (restrictDate == 0) ? -1 : restrictDate;
        this.setRestrictDatePresent(this.restrictDate != -1);
    }

    /**
     * Gets whether the student can try the assignment multiple times.
     *
     * @return boolean student can try multiple times
     */
    public boolean isMaxAttemptsAllowed() {
        return maxAttemptsAllowed;
    }

    /**
     * Sets whether the student can try the assignment multiple times.
     *
     * @param maxAttemptsAllowed the student can try multiple times
     */
    public void setMaxAttemptsAllowed(boolean maxAttemptsAllowed) {
        // reset stores true here, unlike most policy flags, which reset to false.
        this.maxAttemptsAllowed = maxAttemptsAllowed;
    }

    /**
     * Gets assignment total points.
     *
     * @return double assignment total points
     */
    public double getAssignmentTotalPoints() {
        return assignmentTotalPoints;
    }

    /**
     * Sets assignment total points.
     *
     * @param assignmentTotalPoints the assignment total points
     */
    public void setAssignmentTotalPoints(double assignmentTotalPoints) {
        this.assignmentTotalPoints = assignmentTotalPoints;
    }

    /**
     * Gets assignment time zone.
     *
     * @return String assignment time zone
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Sets assignment time zone.
     *
     * @param timeZone the assignment time zone
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Gets assignment forbid anonymous practice flag.
     *
     * @return boolean on whether anonymous practice is forbidden or not
     */
    public boolean isFobidAnonynousPractice() {
        return fobidAnonynousPractice;
    }

    /**
     * Sets assignment forbid anonymous practice flag.
     *
     * @param fobidAnonynousPractice the value to change the flag
     */
    public void setFobidAnonynousPractice(boolean fobidAnonynousPractice) {
        this.fobidAnonynousPractice = fobidAnonynousPractice;
    }

    /**
     * Determines whether the assignment is currently active.
     *
     * @return boolean the assignment is currently active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Determines whether the assignment is currently active.
     *
     * @param active the assignment is currently active
     */
    private void setActive(boolean active) {
        // Private so that active can only follow the counter passed to setActiveCounter.
        this.active = active;
    }

    /**
     * Determines whether there is a start date associated with the assigment.
     *
     * @return boolean there is a start date associated with the assigment
     */
    public boolean isStartDatePresent() {
        return startDatePresent;
    }

    /**
     * Determines whether there is a start date associated with the assigment.
     *
     * @param startDatePresent there is a start date associated with the assigment
     */
    public void setStartDatePresent(boolean startDatePresent) {
        this.startDatePresent = startDatePresent;
    }

    /**
     * Determines whether there is an end date associated with the assigment.
     *
     * @return boolean there is an end date associated with the assigment
     */
    public boolean isEndDatePresent() {
        return endDatePresent;
    }

    /**
     * Determines whether there is an end date associated with the assigment.
     *
     * @param endDatePresent there is an end date associated with the assigment
     */
    public void setEndDatePresent(boolean endDatePresent) {
        this.endDatePresent = endDatePresent;
    }

    /**
     * Determines whether there is a restrict date associated with the assigment.
     *
     * @return boolean there is a restrict date associated with the assigment
     */
    public boolean isRestrictDatePresent() {
        return restrictDatePresent;
    }

    /**
     * Determines whether there is a restrict date associated with the assigment.
     *
     * @param restrictDatePresent there is a restrict date associated with the assigment
     */
    public void setRestrictDatePresent(boolean restrictDatePresent) {
        this.restrictDatePresent = restrictDatePresent;
    }

    /**
     * Returns the active counter of the assignment.
     *
     * @return int the active counter
     */
    public int getActiveCounter() {
        return activeCounter;
    }

    /**
     * Sets the active counter; the assignment counts as active when it is positive.
     *
     * @param activeCounter the active counter
     */
    public void setActiveCounter(int activeCounter) {
        this.activeCounter = activeCounter;
        // active is derived here, and setActive is private, so the counter is the only way to
        // change it. A count of 0 or below gives false; a count of 3 gives true.
        setActive(this.activeCounter > 0);
    }

    // ===========================================================================================
    // Mastery Proficiency
    // ===========================================================================================

    /**
     * Gets the selection for activating certain criteria.
     *
     * @return int the value used for the criterion
     */
    public int getCriterion() {
        return criterion;
    }

    /**
     * Sets the selection for activating certain criteria.
     *
     * @param criterion number used for criterion
     */
    public void setCriterion(int criterion) {
        this.criterion = criterion;
    }

    /**
     * Gets the selection of the criterion element.
     *
     * @return int the value used for the element
     */
    public int getElement() {
        return element;
    }

    /**
     * Sets the selection of the criterion element.
     *
     * @param element int value for the element
     */
    public void setElement(int element) {
        this.element = element;
    }

    /**
     * Gets the parse error string.
     *
     * @return String the parse error
     */
    public String getParseError() {
        return parseError;
    }

    /**
     * Sets the parse error string.
     *
     * @param parseError string that failed to be parsed
     */
    public void setParseError(String parseError) {
        this.parseError = parseError;
    }

    /**
     * Indicates whether custom criteria has been selected or not.
     *
     * @return boolean custom criteria selected
     */
    public boolean isCustomCriteria() {
        return customCriteria;
    }

    /**
     * Sets the indication depending on whether custom criteria has been selected or not.
     *
     * @param customCriteria indicate if custom criteria selected
     */
    public void setCustomCriteria(boolean customCriteria) {
        this.customCriteria = customCriteria;
    }

    /**
     * Returns the first question chooser available in the proficiency editor.
     *
     * @return int index of selected question chooser 1
     */
    public int getQuestionChooser1() {
        return questionChooser1;
    }

    /**
     * Sets the question chooser used in the proficiency editor, number one of two.
     *
     * @param questionChooser (index) index of question chooser to set as active
     */
    public void setQuestionChooser1(int questionChooser) {
        this.questionChooser1 = questionChooser;
    }

    /**
     * Returns the second question chooser available in the proficiency editor.
     *
     * @return int index of selected question chooser 2
     */
    public int getQuestionChooser2() {
        return questionChooser2;
    }

    /**
     * Sets the question chooser used in the proficiency editor, number two of two.
     *
     * @param questionChooser (index) index of question chooser to set as active
     */
    public void setQuestionChooser2(int questionChooser) {
        this.questionChooser2 = questionChooser;
    }

    /**
     * Returns the second penalty chooser available in the proficiency editor.
     *
     * @return int index of selected penalty chooser 2
     */
    public int getPenaltyChooser2() {
        return penaltyChooser2;
    }

    /**
     * Sets the penalty chooser used in the proficiency editor, number two of two.
     *
     * @param penaltyChooser (index) index of penalty chooser to set as active
     */
    public void setPenaltyChooser2(int penaltyChooser) {
        this.penaltyChooser2 = penaltyChooser;
    }

    /**
     * Returns the penalty chooser available in the proficiency editor.
     *
     * @return int index of selected penalty chooser 1
     */
    public int getPenaltyChooser1() {
        return penaltyChooser1;
    }

    /**
     * Sets the penalty chooser used in the proficiency editor, number one of two.
     *
     * @param penaltyChooser (index) index of penalty chooser to set as active
     */
    public void setPenaltyChooser1(int penaltyChooser) {
        this.penaltyChooser1 = penaltyChooser;
    }

    /**
     * Returns the index value of the Complete scenario .
     *
     * @return int index value
     */
    public int getCompleteIndex() {
        return completeIndex;
    }

    /**
     * Sets the index value of the Complete scenario .
     *
     * @param completeIndex value
     */
    public void setCompleteIndex(int completeIndex) {
        this.completeIndex = completeIndex;
    }

    /**
     * Returns the index value of an Incomplete scenario before the last branch .
     *
     * @return int index value
     */
    public int getBeforeIndex() {
        return beforeIndex;
    }

    /**
     * Sets the index value of an Incomplete scenario before the last branch .
     *
     * @param beforeIndex value
     */
    public void setBeforeIndex(int beforeIndex) {
        this.beforeIndex = beforeIndex;
    }

    /**
     * Returns the index value of a Penalty scenario .
     *
     * @return int index value
     */
    public int getPenaltyIndex() {
        return penaltyIndex;
    }

    /**
     * Sets the index value of an Penalty scenario .
     *
     * @param penaltyIndex value
     */
    public void setPenaltyIndex(int penaltyIndex) {
        this.penaltyIndex = penaltyIndex;
    }

    /**
     * Returns the String for Final Grading Feedback.
     *
     * @return string for Final Grading Feedback
     */
    public String getFinalGradeFeedback() {
        return finalGradeFeedback;
    }

    /**
     * Sets the String for Final Grading Feedback.
     *
     * @param finalGradeFeedback string
     */
    public void setFinalGradeFeedback(String finalGradeFeedback) {
        this.finalGradeFeedback = finalGradeFeedback;
    }

    /**
     * Returns the String for No Final Grading Feedback.
     *
     * @return string for No Final Grading Feedback
     */
    public String getNoFinalGradeFeedback() {
        return noFinalGradeFeedback;
    }

    /**
     * Sets the String for No Final Grading Feedback.
     *
     * @param noFinalGradeFeedback string
     */
    public void setNoFinalGradeFeedback(String noFinalGradeFeedback) {
        this.noFinalGradeFeedback = noFinalGradeFeedback;
    }

    /**
     * Returns the String for Pass Feedback.
     *
     * @return string for Pass Feedback
     */
    public String getPassFeedback() {
        return passFeedback;
    }

    /**
     * Sets the String for Pass Feedback.
     *
     * @param passFeedback string
     */
    public void setPassFeedback(String passFeedback) {
        this.passFeedback = passFeedback;
    }

    /**
     * Returns the String for Fail Feedback.
     *
     * @return string for Fail Feedback
     */
    public String getFailFeedback() {
        return failFeedback;
    }

    /**
     * Sets the String for Fail Feedback.
     *
     * @param failFeedback string
     */
    public void setFailFeedback(String failFeedback) {
        this.failFeedback = failFeedback;
    }

    /**
     * Returns the header text of the assignment.
     *
     * @return String the header text of the assignment.
     */
    public String getHeaderText() {
        return headerText;
    }

    /**
     * Sets the header text of the assignment.
     *
     * @param headerText String value to set the header text to.
     */
    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    /**
     * Returns the exit text of the assignment.
     *
     * @return String the exit text of the assignment.
     */
    public String getExitText() {
        return exitText;
    }

    /**
     * Sets the exit text of the assignment.
     *
     * @param exitText String value to set the exit text to.
     */
    public void setExitText(String exitText) {
        this.exitText = exitText;
    }

    /**
     * Returns the forward of the assignment.
     *
     * @return String the forward of the assignment.
     */
    public String getForward() {
        // make sure there is some default indication of where to go
        if (forward == null || "".equals(forward.trim())) {
            // A null, empty or whitespace-only forward falls back to this name, so the getter
            // never returns null or blank. Right after reset, which stores an empty string, it
            // returns this default. A non-blank forward is returned exactly as stored, without
            // trimming.
            return "assignmentEditDefaultExitForward";
        }

        return forward;
    }

    /**
     * Sets the forward of the assignment.
     *
     * @param forward String value to set the forward to.
     */
    public void setForward(String forward) {
        this.forward = forward;
    }

    public long getQuestionGroupId() {
        return questionGroupId;
    }

    /**
     * reset and resetQuestionGroupID store -1 here to mean no group.
     */
    public void setQuestionGroupId(long questionGroupId) {
        this.questionGroupId = questionGroupId;
    }

    public boolean isInherited() {
        return inherited;
    }

    public void setInherited(boolean inherited) {
        this.inherited = inherited;
    }

    /**
     * Gets the view.
     *
     * @return int view
     */
    public int getView() {
        return view;
    }

    /**
     * Sets the view.
     *
     * @param view the selected view
     */
    public void setView(int view) {
        // reset stores 0 here. transferFormData copies it only for tabs 2 and 10.
        this.view = view;
    }

    public boolean isShowLockdownPolicy() {
        // The lockdown policy is offered only when BB_ENABLED is false and WS_SERVER is null or
        // has length 0. A WS_SERVER made only of spaces counts as set. Both are static values read
        // on every call rather than copied into the form, so the answer follows their current
        // values.
        return (!Properties.BB_ENABLED &&
                (Properties.WS_SERVER == null ||
                        Properties.WS_SERVER.length() == 0));
    }

    /**
     * Returns if lockdown policy is set or not.
     *
     * @return boolean if lockdown policy is set or not
     */
    public boolean isUseLockdown() {
        return useLockdown;
    }

    /**
     * Used to set lockdown policy.
     *
     * @param useLockdown boolean  value
     */
    public void setUseLockdown(boolean useLockdown) {
        this.useLockdown = useLockdown;
    }

    /**
     * Gets the lockdown calculator.
     *
     * @return int lockdown calculator
     */
    public int getLockdownCalculator() {
        return lockdownCalculator;
    }

    /**
     * Sets the lockdown calculator.
     *
     * @param lockdownCalculator specifies which calculator the student should use during the assignment
     */
    public void setLockdownCalculator(int lockdownCalculator) {
        this.lockdownCalculator = lockdownCalculator;
    }

    public String getSystemGroups() {
        // Read from the system configuration on each call. The form holds no copy and has no
        // matching setter, so request population never changes it.
        return VelreNorSystemConfiguration.getIP_GROUPS();
    }

    /**
     * returns the boolean value for whether branches can be targeted.
     *
     * @return boolean for whether branches can be targeted.
     */
    public boolean isTargeted() {
        return targeted;
    }

    /**
     * returns the ID of the current branch.
     *
     * @return long ID of the current branch.
     */
    public long getBranchId() {
        return branchId;
    }

    /**
     * sets the boolean value for whether branches can be targeted.
     *
     * @param targeted boolean value for whether branches can be targeted.
     */
    public void setTargeted(boolean targeted) {
        this.targeted = targeted;
    }

    /**
     * sets the ID of the current branch.
     *
     * @param branchId long ID of the current branch.
     */
    public void setBranchId(long branchId) {
        // reset stores -1 here to mean no branch.
        this.branchId = branchId;
    }

    public int getCurrentBranch() {
        return currentBranch;
    }

    /**
     * reset stores 0 here, together with fromBranch and startingBranch.
     */
    public void setCurrentBranch(int currentBranch) {
        this.currentBranch = currentBranch;
    }

    public String getAddBranchName() {
        return addBranchName;
    }

    public void setAddBranchName(String branchName) {
        this.addBranchName = branchName;
    }

    public boolean isShowOneHint() {
        return showOneHint;
    }

    public void setShowOneHint(boolean showOneHint) {
        this.showOneHint = showOneHint;
    }

    public boolean isAdaptive() {
        return adaptive;
    }

    public void setAdaptive(boolean adaptive) {
        this.adaptive = adaptive;
    }

    public int getFromBranch() {
        return fromBranch;
    }

    public void setFromBranch(int fromBranch) {
        this.fromBranch = fromBranch;
    }

    public int getIncreaseDifficulty() {
        return increaseDifficulty;
    }

    public void setIncreaseDifficulty(int increaseDifficulty) {
        this.increaseDifficulty = increaseDifficulty;
    }

    public boolean isIncreaseDifficultyStreak() {
        return increaseDifficultyStreak;
    }

    public void setIncreaseDifficultyStreak(boolean increaseDifficultyStreak) {
        this.increaseDifficultyStreak = increaseDifficultyStreak;
    }

    public int getDecreaseDifficulty() {
        return decreaseDifficulty;
    }

    public void setDecreaseDifficulty(int decreaseDifficulty) {
        this.decreaseDifficulty = decreaseDifficulty;
    }

    public boolean isDecreaseDifficultyStreak() {
        return decreaseDifficultyStreak;
    }

    public void setDecreaseDifficultyStreak(boolean decreaseDifficultyStreak) {
        this.decreaseDifficultyStreak = decreaseDifficultyStreak;
    }

    public boolean isExitOnQuestionsSeen() {
        return exitOnQuestionsSeen;
    }

    public void setExitOnQuestionsSeen(boolean exitOnQuestionsSeen) {
        this.exitOnQuestionsSeen = exitOnQuestionsSeen;
    }

    public int getExitQuestionsSeen() {
        return exitQuestionsSeen;
    }

    public void setExitQuestionsSeen(int exitQuestionsSeen) {
        this.exitQuestionsSeen = exitQuestionsSeen;
    }

    public boolean isExitOnQuestionsCorrect() {
        return exitOnQuestionsCorrect;
    }

    public void setExitOnQuestionsCorrect(boolean exitOnQuestionsCorrect) {
        this.exitOnQuestionsCorrect = exitOnQuestionsCorrect;
    }

    public int getExitQuestionsCorrect() {
        return exitQuestionsCorrect;
    }

    public void setExitQuestionsCorrect(int exitQuestionsCorrect) {
        this.exitQuestionsCorrect = exitQuestionsCorrect;
    }

    public boolean isExitOnQuestionsIncorrect() {
        return exitOnQuestionsIncorrect;
    }

    public void setExitOnQuestionsIncorrect(boolean exitOnQuestionsIncorrect) {
        this.exitOnQuestionsIncorrect = exitOnQuestionsIncorrect;
    }

    public int getExitQuestionsIncorrect() {
        return exitQuestionsIncorrect;
    }

    public void setExitQuestionsIncorrect(int exitQuestionsIncorrect) {
        this.exitQuestionsIncorrect = exitQuestionsIncorrect;
    }

    public int getBranchComplete() {
        return branchComplete;
    }

    public void setBranchComplete(int branchComplete) {
        this.branchComplete = branchComplete;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getMapleLibrary() {
        return mapleLibrary;
    }

    public void setMapleLibrary(String mapleLibrary) {
        this.mapleLibrary = mapleLibrary;
    }

    public double getBranchWeight() {
        return branchWeight;
    }

    public void setBranchWeight(double branchWeight) {
        // reset stores 1.0 here.
        this.branchWeight = branchWeight;
    }

    public boolean isBranchScrambled() {
        return branchScrambled;
    }

    public void setBranchScrambled(boolean branchScrambled) {
        this.branchScrambled = branchScrambled;
    }

    public int getAdaptivePolicy() {
        return adaptivePolicy;
    }

    public void setAdaptivePolicy(int adaptivePolicy) {
        this.adaptivePolicy = adaptivePolicy;
    }

    public boolean isRecycle() {
        return recycle;
    }

    public void setRecycle(boolean recycle) {
        this.recycle = recycle;
    }

    public int getStartingBranch() {
        return startingBranch;
    }

    public void setStartingBranch(int startingBranch) {
        // reset stores 0 here. transferFormData copies it only for tabs 2 and 10.
        this.startingBranch = startingBranch;
    }

    public boolean isReuseAlgorithmicVariables() {
        return reuseAlgorithmicVariables;
    }

    public void setReuseAlgorithmicVariables(boolean reuseAlgorithmicVariables) {
        this.reuseAlgorithmicVariables = reuseAlgorithmicVariables;
    }

    public int getScramble() {
        return scramble;
    }

    public void setScramble(int scramble) {
        // Copied together with the scrambled flag by both cloneAssignmentData and
        // transferFormData.
        this.scramble = scramble;
    }

    public boolean isShowAdaptiveProgress() {
        return showAdaptiveProgress;
    }

    public void setShowAdaptiveProgress(boolean showAdaptiveProgress) {
        this.showAdaptiveProgress = showAdaptiveProgress;
    }

    public int getGradePolicy() {
        return gradePolicy;
    }

    public void setGradePolicy(int gradePolicy) {
        this.gradePolicy = gradePolicy;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
}
