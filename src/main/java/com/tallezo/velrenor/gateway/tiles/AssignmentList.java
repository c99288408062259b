/*
 * Builds the assignment listing for one class on a tile page, from the class configuration, the
 * user's test records and role. A first loop turns each assignment the user may see into an
 * AssignmentNode, keyed by assignment content id in assignmentMapList, and fills in availability,
 * policy, attempt and score text. External assignments are then added according to the role. In
 * tree view with the repository enabled, mapped assignments are arranged into an
 * AssignmentGroupNode tree and removed from the map. The 'assignments' attribute is built last
 * from whatever remains in the map.
 */
package com.tallezo.velrenor.gateway.tiles;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.testrecord.ITestRecordServiceProvider;
import com.tallezo.velrenor.persistence.utils.TestRecordFilter;
import com.tallezo.velrenor.pm.dto.AssignmentAdvancedPolicyDTO;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.AssignmentGroupMapDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupPathNodeDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.misc.IdNameScoreScoreDTO;
import com.tallezo.velrenor.session.Context;

import gateway.Assignment;
import gateway.ClassConf;
import gateway.Student;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

import server.cgi.CGI;

/**
 * Builds the list of assignments visible to the current user in a class,
 * together with external assignments and, in tree view, the assignment groups.
 * These are accessible via 'assignments', 'externals', 'nodes' and
 * 'assignmentsNotInGroup'.
 */
public class AssignmentList extends ControllerSupport {
	@SuppressWarnings("unchecked")
	public void execute(ComponentContext tileContext,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws Exception {

		// The tile must supply classDTO; its class configuration supplies the assignments and is
		// passed to each Student visibility check.
		ClassDTO classDTO = (ClassDTO) tileContext.getAttribute("classDTO");
		ClassConf cc = SystemConf.getClassConf(classDTO);
		// Keyed by assignment content id, the same id used for group lookups and for the removal
		// of grouped nodes; a repeated content id would replace the earlier node.
		Map<Long, AssignmentNode> assignmentMapList = new HashMap<Long, AssignmentNode>();
		
		Context ctx = Context.getContext(request);
		UserDTO user = ctx.getUser();

		// Fetched once and scanned for every assignment by isAssignmentActive.
		List<TestRecordDTO> activeTests = ServiceFactory.testRecordService()
				.getActiveByUserInClass(user.getId(), classDTO.getCid());

		List<Assignment> assignmentList = cc.getAssignments();
        List<Long> assignmentIds = new ArrayList<Long>();
		RolePrivilegesDTO privileges = ctx.getCurrentRole();
		// role id 5 is the guest role
		boolean isGuest = user.isAnonymous()
				|| (privileges != null && privileges.getId() == 5L);
		
		if (assignmentList.size() > 0) {
			for (Assignment asgn : assignmentList) {
				final Assignment.Mode mode = asgn.getMode();
				final boolean isPractice = mode == Assignment.Mode.ADAPTIVE_PRACTICE
						|| mode == Assignment.Mode.PRACTICE
						|| mode == Assignment.Mode.TUTORIAL;

				// Practice modes plus instruction modules; these are the only modes a guest can
				// list.
				final boolean isAnonymousTest = isPractice
						|| mode == Assignment.Mode.INSTRUCTION_MODULE;
				
				final boolean assignmentVisible = asgn.isVisible(new Student(
						user, cc));
				// Assignments that are not visible, and non-anonymous modes for guests, get no
				// node at all.
				if (assignmentVisible && (!isGuest || isAnonymousTest)) {
					
					asgn.retrieveStudentPermissions(user.getId(),
							classDTO.getCid());
					
					AssignmentNode assignment = new AssignmentNode();
					final Date start = asgn.getStart();
					final Date end = asgn.getEnd();
					final Date now = new Date();

					assignment.setTestId(asgn.getAssignmentClassId());
					assignment.setName(asgn.getAvailableShortName());
					assignment.setOrderId(asgn.getOrderId());
					assignment.setQeName(CGI.quoteEscape(asgn.getName()));
					assignment.setDescription(asgn.getDescription());
					assignment.setTimed(asgn.isTimeLimited());
					// Score is available unless feedback is delayed; delayed feedback becomes
					// available once the restrict date is in the past. A null restrict date with
					// delayed feedback leaves it unavailable.
					assignment.setScoreAvailable(!asgn.isDelayedFeedback()
							|| (asgn.getRestrictFeedbackDate() != null && asgn
									.getRestrictFeedbackDate().before(
											new Date())));
					assignment.setPractice(isPractice);
					assignment.setLockdown(asgn.isUseLockdown());
					// Visibility and the guest rule already held at the outer check, so "current"
					// depends on the time window. Both bounds are strict: start null and end
					// tomorrow is current, but an end equal to now is not.
					if (assignmentVisible
							&& (start == null || start.before(now))
							&& (end == null || end.after(now))
							&& (isAnonymousTest || !isGuest)) {
						assignment.setCurrent(Boolean.TRUE);
						// Unique variable names are generated only for current assignments.
						assignment.setRandomAssignmentVar(CGI
								.getUniqueVarName());
						assignment.setRandomAssignmentIdVar(CGI
								.getUniqueVarName());
					} else {
						assignment.setCurrent(Boolean.FALSE);
					}
					// Four availability texts: unlimited, "before" end, "after" start, or "start -
					// end". For example, start null with an end set gives the Before label
					// followed by the end date and time.
					if (start == null && end == null) {
						assignment.setAvailability(MessageUtils
								.getMessage("AssignmentList.Unlimited.Label"));
					} else if (start == null) {
						StringBuffer sb = new StringBuffer();
						sb.append(
								MessageUtils.getMessage("AssignmentList.Before.Label")
										+ " ").append(SystemConf.getDate(end))
								.append(" ").append(SystemConf.getTime(end));

						assignment.setAvailability(sb.toString());
					} else if (end == null) {
						StringBuffer sb = new StringBuffer();
						sb.append(
								MessageUtils.getMessage("AssignmentList.After.Label")
										+ " ").append(SystemConf.getDate(start))
								.append(" ").append(SystemConf.getTime(start));
						assignment.setAvailability(sb.toString());
					} else {
						StringBuffer sb = new StringBuffer();
						sb.append(SystemConf.getDate(start)).append(" ").append(SystemConf.getTime(start));
						sb.append(" - ");
						sb.append(SystemConf.getDate(end)).append(" ").append(SystemConf.getTime(end));
						assignment.setAvailability(sb.toString());
					}

					// The policy panel appears when there is any advanced policy, a time limit or
					// lockdown, and only then are its variable names generated.
					if (asgn.getAdvancedPolicy().isEmpty()
							&& !asgn.isTimeLimited() && !asgn.isUseLockdown()) {

						assignment.setShowPolicies(Boolean.FALSE);
					} else {
						assignment
								.setRandomPolicyVar(CGI.getUniqueVarName());
						assignment.setRandomPolicyIdVar(CGI
								.getUniqueVarName());
						assignment.setShowPolicies(Boolean.TRUE);
					}
					
					// Always true here, because the outer check required visibility; every listed
					// node is recorded by content id for grouping.
					if (assignmentVisible) {
						long aid = asgn.getAssignmentContentId();
						assignmentIds.add(aid);
                        assignmentMapList.put(aid, assignment);
						if (isAssignmentActive(activeTests, asgn
								.getAssignmentContentId())) {
							assignment.setActive(Boolean.TRUE);
						}
					}
					// Practice modes show fixed labels and skip the test record and best score
					// lookups entirely.
					if (isPractice) {
						assignment
								.setAttempts(MessageUtils
										.getMessage("AssignmentList.Unlimited.Label"));
						assignment
								.setBestScore(MessageUtils
										.getMessage("chp.assignment.not_recorded"));
						continue;
					} else {
						// An empty list comes back if the service fails, so a lookup failure reads
						// as zero attempts.
						final List<TestRecordDTO> testRecords = getTestRecords(
								classDTO, user, asgn.getAssignmentDTO());
						assignment.setNumAttempts(testRecords.size());
						assignment.setFullyGraded(false);
						for (TestRecordDTO tr : testRecords) {
							if (tr.isFullyGraded()) {
								assignment.setFullyGraded(true);
								break;
							}
						}
						assignment
								.setAttempts(getAttemptsString(testRecords, asgn));
						if (testRecords.size() > 0) {
							// If an active test exists for this assignment and only one record
							// exists, the row reads "not attempted" instead of showing a score.
							if (assignment.isActive()
									&& testRecords.size() == 1) {
								assignment
										.setBestScore(MessageUtils
												.getMessage("chp.assignment.not_attempted"));
							} else {
								if (!assignment.isScoreAvailable()) {
									assignment
											.setBestScore(MessageUtils
													.getMessage("chp.assignment.score_not_available"));
								} else {
									assignment
											.setBestScore(getBestScoreString(
													classDTO, user, asgn));
								}
							}
							// Record link fields are set only when at least one record exists.
							assignment.setHaveRecords(true);
							assignment.setAssignmentId(asgn.getContentId());
							assignment.setClassId(classDTO.getId());
						} else {
							assignment
									.setBestScore(MessageUtils
											.getMessage("chp.assignment.not_attempted"));
						}						
					}
				}
			}
		}
		
		// externals
		List<IdNameScoreScoreDTO> externals = new ArrayList<IdNameScoreScoreDTO>();
		// Being a student counts only when a current role is present.
		Boolean isStudent = privileges != null && ctx.isStudent();
		// Students get their own externals; other roles need the view privilege and get every
		// external in the class. Attributes are set only for a non-empty result.
		if ((privileges != null && privileges.isViewExternalAssignment()) || isStudent) {
			if (isStudent) {
				externals = ServiceFactory.externalAssignmentService().findByClassUserWithRubric(classDTO.getCid(), user.getId());
			} else {
				externals = ServiceFactory.externalAssignmentService().findByClassWithRubric(classDTO.getCid());			
			}
			if (!externals.isEmpty()) {
				tileContext.putAttribute("externals", externals);
				request.setAttribute("isStudent", isStudent);
			}
		}
		
		// groups
		if (VelreNorSystemConfiguration.isENABLE_ASSIGNMENT_REPOSITORY() && classDTO.getAssignmentDisplayMode() == ClassDTO.AssignmentDisplayMode.TreeView.ordinal() && assignmentIds.size() > 0) {
			// Group mappings are requested only for ids collected from visible assignments.
			List<AssignmentGroupMapDTO> assignmentGroupMaps = ServiceFactory.assignmentGroupMapService().getRecordsByAssignments(assignmentIds);
			if (!assignmentGroupMaps.isEmpty()) {
				// construct lookups
				Map<Long,TreeSet<AssignmentNode>> assignmentByGroup = new HashMap<Long, TreeSet<AssignmentNode>>();
				Set<Long> groups = new HashSet<Long>();
				// Collects every node that belongs to at least one group, so those nodes can later
				// be taken out of the ungrouped list.
				SortedSet<AssignmentNode> assignmentInGroup = new TreeSet<AssignmentNode>();
				for (AssignmentGroupMapDTO m : assignmentGroupMaps) {
					Long group_id = m.getGroupId();					
					groups.add(group_id);
					if (!assignmentByGroup.containsKey(group_id)) {
						assignmentByGroup.put(group_id, new TreeSet<AssignmentNode>());
					}
					// Nodes are ordered inside each group by AssignmentNode's natural ordering.
					assignmentByGroup.get(group_id).add(assignmentMapList.get(m.getAssignmentId()));	
					assignmentInGroup.add(assignmentMapList.get(m.getAssignmentId()));
				}
				// get the group paths from DB	
				List<QuestionGroupPathNodeDTO> groupPath = ServiceFactory.questionGroupService().getGroupPath(groups);	
				// convert to group nodes
				SortedMap<Long, AssignmentGroupNode> groupNodes = new TreeMap<Long, AssignmentGroupNode>();
				// The request's gid parameter is passed through unchanged as the active group.
				tileContext.putAttribute("activeGroupId", request.getParameter("gid"));				
				for (QuestionGroupPathNodeDTO group : groupPath) {
					// Path arrays are parallel per level, with path[0] the root group; names,
					// descriptions and weights may be shorter than path.
					long[] path = group.getPath();
					String[] pathname = group.getPathName();
					String[] pathShortName = group.getPathShortName(); 
					String[] pathDescription = group.getPathDescription();
					long[] pathWeight = group.getPathWeight();
					// A root node is created once per root id, and later paths sharing that root
					// reuse it.
					if (!groupNodes.containsKey(path[0])) {
						AssignmentGroupNode n = new AssignmentGroupNode();
						n.setId(path[0]);
						n.setName(pickName(0, pathShortName, pathname));
						n.setDescription(getDescription(0,pathDescription));
						n.setAssignments(assignmentByGroup.get(path[0]));
						n.setWeight(getWeight(0, pathWeight));
						groupNodes.put(path[0], n);							
					}
					AssignmentGroupNode parent = groupNodes.get(path[0]);
					// Walks down the path, creating missing children. For example, path [3,7,9]
					// builds 3, then 7 under 3, then 9 under 7; a later path [3,7,12] reuses 3 and
					// 7 and adds 12 under 7.
					for (int level = 1; level < path.length; level++) {
						Long group_id = path[level];							
						if (!parent.hasChild(group_id)) {
							AssignmentGroupNode child = new AssignmentGroupNode();
							child.setId(group_id);
							child.setName(pickName(level, pathShortName,pathname));
							child.setDescription(getDescription(level,pathDescription));
							child.setAssignments(assignmentByGroup.get(group_id));
							child.setWeight(getWeight(level, pathWeight));
							parent.addChild(group_id, child);							
							parent = child;
						} else {
							parent = parent.getChild(group_id);	
						}							
					}
				}
				// Only top-level groups are published, sorted by AssignmentGroupNode's natural
				// ordering.
				SortedSet<AssignmentGroupNode> sortedNodes = new TreeSet<AssignmentGroupNode>(groupNodes.values());
				tileContext.putAttribute("nodes", sortedNodes);
								
				// assignments not in group
				assignmentMapList.values().removeAll(assignmentInGroup);					
				// Removing through the values view deletes those entries from the map itself, so
				// the map now holds only ungrouped assignments.
				if (!assignmentMapList.isEmpty()) {					
					tileContext.putAttribute("assignmentsNotInGroup", assignmentMapList.values());
				}
			}
		}
		
		// In tree view with mappings this holds only ungrouped nodes; otherwise it holds every
		// listed node, sorted by natural ordering.
		List<AssignmentNode> n = new ArrayList<AssignmentNode>(
				assignmentMapList.values());
		Collections.sort(n);
		tileContext.putAttribute("assignments", n);
	}


	/**
	 * Levels past the end of the weight array get weight 0.
	 */
	private static long getWeight(int level, long[] pathWeight) {
		if (level < pathWeight.length) {				
			return pathWeight[level];
		}			
		return 0;
	}


	/**
	 * Levels past the end of the description array get an empty description.
	 */
	private static String getDescription(int level, String[] pathDescription) {
		if (level < pathDescription.length) {
			return pathDescription[level];
		}
		return "";
	}


	/**
	 * A non-empty short name wins; otherwise the full name at the same level is used.
	 */
	private static String pickName(int level, String[] shortName, String[] name) {
		if (level < shortName.length && shortName[level] != null && shortName[level].length() > 0) {
			return shortName[level];
		}
		return name[level];
	}


	/**
	 * For example, 2 records with a maximum of 3 give "2 / 3"; a maximum of 0 or -1 gives "2 / "
	 * plus the unlimited label.
	 */
	private String getAttemptsString(List<TestRecordDTO> testRecords,
			Assignment asgn) {
		int maxAttempts = getMaxAttempts(asgn);
		int numAttempts = testRecords.size();
		if (maxAttempts < 1) {
			return String.format("%d / %s", numAttempts, MessageUtils
					.getMessage("AssignmentList.Unlimited.Label"));
		} else {
			return String.format("%d / %d", numAttempts, maxAttempts);
		}
	}

	/**
	 * Returns 0 when there are no policies, -1 when no policy matches, and otherwise the matching
	 * keyword from 1 to 5; the caller treats both 0 and -1 as unlimited.
	 */
	private int getMaxAttempts(Assignment assignment) {
		List<AssignmentAdvancedPolicyDTO> policyList = assignment
				.getAdvancedPolicy();
		if (policyList.isEmpty()) {
			return 0;
		}
		for (AssignmentAdvancedPolicyDTO policy : policyList) {
			// Only policies whose has() is false and whose assignment id equals this assignment's
			// content id are considered; the first with a keyword in range wins.
			if (!policy.has()
					&& policy.getAssignmentId() == assignment.getContentId()) {
				// keywords 1 to 5 hold the maximum number of attempts
				if (policy.getKeyword() >= 1
						&& policy.getKeyword() <= 5) {
					return policy.getKeyword();
				}
			}
		}
		return -1;
	}

	/**
	 * A null best score shows "not available"; adaptive assignments show the score over a label.
	 * Otherwise, a positive total adds a percentage, e.g. best 8 of total 10 gives "8.0 / 10.0
	 * (80.0%)"; with no positive total only the score is shown.
	 */
	private String getBestScoreString(ClassDTO classDTO, UserDTO user,
			Assignment asgn) {
		final Double bestScore = getBestScore(classDTO.getId(),
				user.getId(), asgn.getAssignmentContentId());
		final Double total = asgn.getTotal();
		if (bestScore == null) {
			return MessageUtils.getMessage("chp.assignment.score_not_available");
		}
		if (asgn.isAdaptive()) {
			return String.format("%.1f / %s", bestScore, MessageUtils.getMessage("Assignment.Adaptive.Total"));
		} else if (total > 0) {
			return String.format("%.1f / %.1f (%.1f%%)", bestScore, asgn
					.getTotal(), (bestScore / total) * 100);
		} else {
			return String.format("%.1f", bestScore);
		}
	}

	/**
	 * Helper method that returns a list of test records for the user as stored
	 * in the server database.
	 * 
	 * @return List of TestRecord instances
	 */
	private List<TestRecordDTO> getTestRecords(ClassDTO currentClass,
			UserDTO user, AssignmentDTO assignment) {
		// Filters by class, user and assignment together; on a service exception the trace is
		// printed and an empty list is returned.
		List<TestRecordDTO> retVal;

		ITestRecordServiceProvider service = ServiceFactory.testRecordService();
		TestRecordFilter filter = new TestRecordFilter();

		filter.add(currentClass);
		filter.add(user);
		filter.add(assignment);

		try {
			retVal = service.getTestRecords(filter, null);
		} catch (ServiceProviderException e) {
			e.printStackTrace();
			retVal = new ArrayList<TestRecordDTO>();
		}
		return retVal;
	}

	/**
	 * Stays null when the service throws, which getBestScoreString reports as score not available.
	 */
	private Double getBestScore(long classId, long userId, long assignmentId) {
		Double score = null;
		ITestRecordServiceProvider service = ServiceFactory.testRecordService();
		try {
			score = service.getBestScore(classId, userId, assignmentId);
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		return score;
	}

	/**
	 * Linear scan that matches a test record's assignment id against the assignment content id.
	 */
	private Boolean isAssignmentActive(List<TestRecordDTO> activeTests,
			long assignmentContentId) {
		for (TestRecordDTO curTest : activeTests) {
			if (curTest.getAssignmentId() == assignmentContentId) {
				return true;
			}
		}
		return false;
	}
}
