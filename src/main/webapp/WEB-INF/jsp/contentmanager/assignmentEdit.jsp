<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.tallezo.velrenor.contentmanager.assignment.bean.*,com.tallezo.velrenor.contentmanager.assignment.bean.base.Node,com.tallezo.velrenor.contentmanager.assignment.struts.actionform.AssignmentEditForm,gateway.Assignment,gateway.AssignmentBranch,org.apache.struts.util.LabelValueBean,org.apache.commons.lang.StringEscapeUtils" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%!
  static String h(Object s) { return s == null ? "" : StringEscapeUtils.escapeHtml(String.valueOf(s)); }

  static String checkbox(String name, boolean checked) {
    return "<input type=\"checkbox\" name=\"" + name + "\" value=\"true\"" + (checked ? " checked" : "") + ">";
  }

  /** A select of the values with their labels, the value given selected. */
  static String select(String name, int value, List<LabelValueBean> options) {
    StringBuilder sb = new StringBuilder("<select name=\"" + name + "\">");
    for (LabelValueBean o : options)
      sb.append("<option value=\"").append(o.getValue()).append("\"").append(o.getValue().equals(String.valueOf(value)) ? " selected" : "")
        .append(">").append(h(o.getLabel())).append("</option>");
    return sb.append("</select>").toString();
  }

  static List<LabelValueBean> options(int first, String... labels) {
    List<LabelValueBean> list = new java.util.ArrayList<LabelValueBean>();
    for (int i = 0; i < labels.length; i++) list.add(new LabelValueBean(labels[i], String.valueOf(first + i)));
    return list;
  }

  /** A date: the hidden field holds its time in milliseconds (0 for none), which the date and time field sets. */
  static String date(String name, boolean present, long time) {
    return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + (present ? time : 0) + "\"><input type=\"datetime-local\" id=\""
        + name + "Text\" onchange=\"setDate(this, '" + name + "')\">";
  }

  static String number(String name, int value) {
    return "<input type=\"text\" name=\"" + name + "\" value=\"" + (value < 0 ? "" : String.valueOf(value)) + "\" size=\"4\">";
  }
%>
<% AssignmentEditForm f = (AssignmentEditForm) session.getAttribute("AssignmentEditForm");
   List<LabelValueBean> modes = new java.util.ArrayList<LabelValueBean>();
   for (Assignment.Mode m : Assignment.Mode.values())
     if (m.name().startsWith("ADAPTIVE_") == f.isAdaptive()) modes.add(new LabelValueBean(m.getModeDescription(), String.valueOf(m.ordinal())));
   List<LabelValueBean> feedback = options(0, "Always", "Never", "For a correct response", "For an incorrect response");
   List<LabelValueBean> times = options(1, "1", "2", "3", "4", "5");
   List<LabelValueBean> attempts = options(-1, "Unlimited");
   attempts.addAll(times);
   List<LabelValueBean> others = options(-1, "No other assignment");
   others.addAll((List<LabelValueBean>) request.getAttribute("otherAssignments")); %>
<%-- The assignment editor: its properties, the questions of the chosen question group and the groups of the assignment, and its policies. --%>
<form method="post" action="<%= request.getContextPath() %>/contentmanager/AssignmentEdit.do" id="assignmentForm">
<input type="hidden" name="actionID" value="">
<input type="hidden" name="adaptive" value="<%= f.isAdaptive() %>">
<h3>Properties</h3>
<p>Name <input type="text" name="name" value="<%= h(f.getName()) %>">
 Short name <input type="text" name="shortName" value="<%= h(f.getShortName()) %>"></p>
<p>Description<br><textarea name="description" rows="2" cols="60"><%= h(f.getDescription()) %></textarea></p>
<p>Header text<br><textarea name="headerText" rows="2" cols="60"><%= h(f.getHeaderText()) %></textarea></p>
<p>Exit text<br><textarea name="exitText" rows="2" cols="60"><%= h(f.getExitText()) %></textarea></p>
<p>Question bank <html:select name="AssignmentEditForm" property="questionGroupId"><html:optionsCollection name="questionBankNames"/></html:select>
 <input type="submit" value="Show" onclick="this.form.elements.actionID.value='QBSelect'"></p>
<h3>Questions</h3>
<ul id="questionTopics">
<% List<?> topics = (List<?>) request.getAttribute("questionTopics");
   if (topics != null) for (Object o : topics) { Node n = (Node) o;
     if (n.isLeaf()) { QuestionNode q = (QuestionNode) n; %>
<li><label><input type="checkbox" name="selectedQuestions" value="<%= q.getUid() %>"> <%= StringEscapeUtils.escapeHtml(q.getName()) %></label></li>
<%   } else { %><li><b><%= StringEscapeUtils.escapeHtml(n.getName()) %></b></li><% } } %>
</ul>
<p>Group name <input type="text" name="addGroupName">
 <input type="submit" value="Add as a group" onclick="this.form.elements.actionID.value='AddAsGroup'">
 <input type="submit" value="Add as items" onclick="this.form.elements.actionID.value='AddAsItems'"></p>
<% if (f.isAdaptive()) { List<LabelValueBean> branches = new java.util.ArrayList<LabelValueBean>();
     for (Object o : (List<?>) request.getAttribute("branches")) { AssignmentBranch b = (AssignmentBranch) o;
       branches.add(new LabelValueBean(b.getName(), String.valueOf(b.getOrderId()))); } %>
<h3>Branches</h3>
<input type="hidden" name="fromBranch" value="<%= f.getFromBranch() %>">
<input type="hidden" name="moveFrom" value="<%= f.getCurrentBranch() %>">
<% if (f.isRecycle()) { %><input type="hidden" name="recycle" value="true"><% } %>
<p>Branch <%= select("currentBranch", f.getCurrentBranch(), branches) %>
 <input type="submit" value="Show branch" onclick="this.form.elements.actionID.value='ChangeBranch'">
<% if (branches.size() > 1) { %> <input type="submit" value="Delete the branch shown" onclick="this.form.elements.actionID.value='DeleteBranch'"><% } %>
 (the questions added go to the branch shown)</p>
<p>Its weight <input type="text" name="branchWeight" value="<%= f.getBranchWeight() %>" size="4">
 <label><%= checkbox("branchScrambled", f.isBranchScrambled()) %> its questions in random order</label>
 Starting branch <%= select("startingBranch", f.getStartingBranch(), branches) %></p>
<p>New branch <input type="text" name="addBranchName">
 <input type="submit" value="Add branch" onclick="this.form.elements.actionID.value='AddBranch'"></p>
<% } %>
<h3>Assignment</h3>
<ol id="assignmentGroups">
<% List<?> groups = (List<?>) request.getAttribute("assignmentGroups");
   if (groups != null) for (Object o : groups) { QuestionGroupBean g = (QuestionGroupBean) o; %>
<li><%= StringEscapeUtils.escapeHtml(String.valueOf(g.getName())) %> (weight <%= g.getWeighting() %>, select <%= g.getSelect() %>)</li>
<% } %>
</ol>
<p>Question order <%= select("scramble", f.getScramble(), options(0, "As in the assignment", "Random, kept from a student's last test", "Random for each test")) %></p>
<h3>Policies</h3>
<p>Mode <%= select("modeOrdinal", f.getModeOrdinal(), modes) %></p>
<p><label><%= checkbox("visible", f.isVisible()) %> Visible to students</label>
 <label><%= checkbox("visibleTimeRange", f.isVisibleTimeRange()) %> only from its start to its end</label></p>
<p>Start <%= date("startDate", f.isStartDatePresent(), f.getStartDate()) %>
 End <%= date("endDate", f.isEndDatePresent(), f.getEndDate()) %></p>
<p>Time limit <%= number("timeLimit", f.getTimeLimit()) %> minutes
 Passing score <%= number("passingScore", f.getPassingScore()) %>
 Questions per page <%= number("quPerPage", f.getQuPerPage()) %></p>
<p>Maximum attempts <%= select("maxAttempts", f.getMaxAttempts(), attempts) %>
 Only after <%= select("criterion", f.getCriterion(), others) %> has been taken <%= select("element", f.getElement(), times) %> time(s)</p>
<p><label><%= checkbox("startAuthorizationRequired", f.isStartAuthorizationRequired()) %> Start needs the instructor's authorization</label></p>
<p><label><%= checkbox("hintsShown", f.isHintsShown()) %> Hints shown</label>
 <label><%= checkbox("showOneHint", f.isShowOneHint()) %> one hint at a time</label></p>
<p><label><%= checkbox("printable", f.isPrintable()) %> Printable</label>
 <label><%= checkbox("targeted", f.isTargeted()) %> Targeted: a new test reworks the questions not fully correct</label>
 <label><%= checkbox("reuseAlgorithmicVariables", f.isReuseAlgorithmicVariables()) %> Reuse algorithmic variables</label></p>
<p>After grading: <label><%= checkbox("gradeReported", f.isGradeReported()) %> grade shown</label>,
 answers <%= select("showAnswer", f.getShowAnswer(), feedback) %>, comments <%= select("showComment", f.getShowComment(), feedback) %>;
 feedback only after <%= date("restrictDate", f.isRestrictDatePresent(), f.getRestrictDate()) %></p>
<p>During the test: <label><%= checkbox("inSessionGradeReported", f.isInSessionGradeReported()) %> grade shown</label>,
 answers <%= select("showInSessionAnswer", f.getShowInSessionAnswer(), feedback) %>, comments <%= select("showInSessionComment", f.getShowInSessionComment(), feedback) %>;
 <label><%= checkbox("showCurrentGrade", f.isShowCurrentGrade()) %> current grade shown</label>
 <label><%= checkbox("allowResubmitQuestion", f.isAllowResubmitQuestion()) %> a question may be submitted again</label>
<% if (f.isAdaptive()) { %> <label><%= checkbox("showAdaptiveProgress", f.isShowAdaptiveProgress()) %> progress shown</label><% } %></p>
<% if (f.isShowLockdownPolicy()) { %><p><label><%= checkbox("useLockdown", f.isUseLockdown()) %> Lockdown browser</label></p>
<% } else if (f.isUseLockdown()) { %><input type="hidden" name="useLockdown" value="true"><% } %>
<% if (f.isAdaptive()) { %>
<h3>Adaptive rules</h3>
<p>End the test after <label><%= checkbox("exitOnQuestionsSeen", f.isExitOnQuestionsSeen()) %> <%= number("exitQuestionsSeen", f.getExitQuestionsSeen()) %> questions seen</label>,
 <label><%= checkbox("exitOnQuestionsCorrect", f.isExitOnQuestionsCorrect()) %> <%= number("exitQuestionsCorrect", f.getExitQuestionsCorrect()) %> right answers</label>,
 <label><%= checkbox("exitOnQuestionsIncorrect", f.isExitOnQuestionsIncorrect()) %> <%= number("exitQuestionsIncorrect", f.getExitQuestionsIncorrect()) %> wrong answers</label></p>
<p>Go to a harder branch after <%= number("increaseDifficulty", f.getIncreaseDifficulty()) %> right answers
 <label><%= checkbox("increaseDifficultyStreak", f.isIncreaseDifficultyStreak()) %> in a row</label>,
 to an easier one after <%= number("decreaseDifficulty", f.getDecreaseDifficulty()) %> wrong answers
 <label><%= checkbox("decreaseDifficultyStreak", f.isDecreaseDifficultyStreak()) %> in a row</label></p>
<p>When a branch has no questions left <%= select("branchComplete", f.getBranchComplete(), options(0, "grade the test",
   "reuse its questions", "increase, then decrease the difficulty", "decrease, then increase the difficulty")) %></p>
<p>The next question is chosen by <%= select("adaptivePolicy", f.getAdaptivePolicy(), options(0, "these rules", "the algorithm below",
   "item response theory")) %><br><textarea name="algorithm" rows="3" cols="60"><%= h(f.getAlgorithm()) %></textarea></p>
<% } %>
<p>Only from the addresses (one pattern a line)<br><textarea name="ipRestrictions" rows="2" cols="40"><%= h(f.getIpRestrictions()) %></textarea></p>
<p><input type="submit" id="saveAssignment" value="Save" onclick="this.form.elements.actionID.value='Save'"></p>
</form>
<script>
function setDate(input, name) {
  input.form.elements[name].value = input.value ? new Date(input.value).getTime() : 0;
}
['startDate', 'endDate', 'restrictDate'].forEach(function (name) {
  var time = +document.getElementById('assignmentForm').elements[name].value;
  if (time > 0) {
    document.getElementById(name + 'Text').value = new Date(time - new Date(time).getTimezoneOffset() * 60000).toISOString().slice(0, 16);
  }
});
</script>
