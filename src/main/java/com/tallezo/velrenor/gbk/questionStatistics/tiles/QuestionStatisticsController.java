/*
 * Builds the nested data behind the question statistics view: assignments containing question
 * groups, which in turn contain per-question statistics. It first fetches raw statistic rows and
 * response rows for the search form's clause and sort. It then narrows both sets to the form's
 * result type and turns them into maps keyed by ISItemRef. Finally it walks each selected
 * assignment's groups and questions, looking up each question's stats by key. Fetch failures and
 * processing failures are each logged and reported as a Struts error message rather than thrown.
 * Whatever list was built so far is always published to the tile as "dataList".
 */
package com.tallezo.velrenor.gbk.questionStatistics.tiles;

import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.gbk.clause.ClauseBean;
import com.tallezo.velrenor.gbk.persistence.service.IGbkServiceProvider;
import com.tallezo.velrenor.gbk.questionStatistics.ItemStatisticsUtil;
import com.tallezo.velrenor.gbk.questionStatistics.ItemStatisticsUtil.IRDataBean;
import com.tallezo.velrenor.gbk.questionStatistics.ItemStatisticsUtil.ISItemRef;
import com.tallezo.velrenor.gbk.questionStatistics.beans.ISDataBean;
import com.tallezo.velrenor.gbk.questionStatistics.beans.QuestionStatistics;
import com.tallezo.velrenor.gbk.questionStatistics.view.QuestionResponseItem;
import com.tallezo.velrenor.gbk.questionStatistics.view.QuestionResponsePair;
import com.tallezo.velrenor.gbk.questionStatistics.view.QuestionStatisticAssignment;
import com.tallezo.velrenor.gbk.questionStatistics.view.QuestionStatisticGroup;
import com.tallezo.velrenor.gbk.struts.actionform.ViewSearchForm;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.testrecord.ITestRecordServiceProvider;
import com.tallezo.velrenor.persistence.utils.TestRecordFilter;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.qbeditor.mathml.MathRenderer;
import com.tallezo.velrenor.qbeditor.mathml.RenderedInfo;
import com.tallezo.velrenor.session.Context;

import gateway.Assignment;
import gateway.ClassConf;
import gateway.QuestionGroup;
import gateway.QuestionRef;
import gateway.question.BrokenQuestion;
import gateway.question.Question;
import gateway.question.Version;
import gateway.question.random.Randomizer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

/**
 * Question data controller. This will gather the data needed by question
 * statistics.
 *
 */
public class QuestionStatisticsController extends ControllerSupport {
    
    private static Log log = LogFactory.getLog(QuestionStatisticsController.class);

    @Override
    public void execute(ComponentContext componentContext, HttpServletRequest request, 
            HttpServletResponse response, ServletContext servletContext) throws Exception {

        // first, grab the view search form
        ViewSearchForm searchForm = (ViewSearchForm) request.getSession().getAttribute("viewSearchForm");

        // The search form is taken from the session first, and from the request only when the
        // session has none.
        if (searchForm == null) {
            searchForm = (ViewSearchForm) request.getAttribute("viewSearchForm");
        }

        IGbkServiceProvider dao = ServiceFactory.gbkService();
        Locale loc = request.getLocale();
        ResourceBundle res = ResourceBundle.getBundle("com.tallezo.velrenor.application.ApplicationResources", loc);
        // This pattern becomes the default group description, filled with the 1-based group number
        // at the group loop.
        String msgFmtStr = res.getString("label.itemStatistics.twisty.group");

        Context cxt = Context.getContext(request.getSession(false));
        ClassDTO classDTO = cxt.getClassDTO();
        ClassConf cc = SystemConf.getClassConf(classDTO);
        ClauseBean clauseBean = ClauseBean.buildClauseBean(searchForm);
        // The sort depends on the result type; see getSortString.
        final String sort = getSortString(searchForm);
        List<Object[]> data = new ArrayList<Object[]>();

        List<Object[]> responses = new ArrayList<Object[]>();

        // If either query fails, data or responses stay as empty lists and an error message is
        // stored under the Struts error key. Processing then continues and yields nodes without
        // statistics.
        try {
            data = dao.getQuestionStatistics(clauseBean, sort);
            responses = dao.getQuestionStatisticResponses(clauseBean, sort);
        } catch (Exception e) {
            ActionMessages msgs = new ActionMessages();
            msgs.add("org.apache.struts.action.ERROR", new ActionMessage("gbk.error.search.msg"));
            request.setAttribute("org.apache.struts.action.ERROR", msgs);
            String msg = String.format("error fetching question statistics (classid:%d) %s: ", cxt.getCid(),
                    clauseBean.toString());
            log.error(msg, e);
        }
        List<QuestionStatisticAssignment> dataList = new LinkedList<QuestionStatisticAssignment>();

        try {
            // Both row sets are narrowed to the form's result type before any statistics are
            // computed from them.
            data = ItemStatisticsUtil.extractRelevantData(searchForm.getResultType(), data);
            Map<ISItemRef, ISDataBean> map = ItemStatisticsUtil.computeItemStats(data);
            Map<ISItemRef, IRDataBean> irMap = ItemStatisticsUtil.computeItemResponseStats(data);
            responses = ItemStatisticsUtil.extractRelevantData(searchForm.getResultType(), responses);

            // Choice counts for multiple-choice items, keyed like the other maps, are later paired
            // with rendered answer choices in populateResponseItem.
            Map<ISItemRef, Integer[]> rMap = ItemStatisticsUtil.computeMCItemResponses(responses, cc);

            AssignmentDTO[] asgnArray = searchForm.getAssignmentDTOSelection(classDTO);

            // this is for a check to see if each assignment has any "modified
            // after distribution" warnings
            ITestRecordServiceProvider trService = ServiceFactory.testRecordService();

            // Each assignment node is added to dataList before it is filled, so an exception later
            // in the loop leaves earlier and partly built nodes in the published list.
            for (AssignmentDTO a : asgnArray) {

                Assignment asgn = cc.getAssignment(a);
                // Build assignment node.
                QuestionStatisticAssignment isAsgn = new QuestionStatisticAssignment();
                dataList.add(isAsgn);
                isAsgn.setAsgn(a);

                if (log.isDebugEnabled()) {
                    log.debug(new StringBuilder("Analyzing stats for assignment: ").append(a.getName()).toString());
                }
               
                // If any record matches class, assignment and the range bounded by the
                // assignment's last-modified time, the node gets the modified warning.
                TestRecordFilter fltr = new TestRecordFilter();
                fltr.add(classDTO);
                fltr.add(a);
                fltr.add(null, asgn.getLastModified());
                List<TestRecordDTO> records = null;
                records = trService.getTestRecords(fltr, null);
                if (!records.isEmpty()) {
                    isAsgn.setShowModifiedWarning(true);
                }

                // A negative quGroup selects every group; otherwise only the group at that 0-based
                // index is built. For example, quGroup 1 keeps only the second group.
                for (int i = 0; i < asgn.size(); i++) {
                    // grabbing only the requested question group
                    if (searchForm.getQuGroup() < 0 || searchForm.getQuGroup() == i) {
                        QuestionGroup qgrp = asgn.getQuestionGroup(i);
                        // Build group node
                        QuestionStatisticGroup isGroup = new QuestionStatisticGroup();
                        // With i = 0 the pattern is formatted with 1. The group's own description,
                        // when present, takes precedence over this default.
                        String dfltDesc = MessageFormat.format(msgFmtStr, (i + 1));
                        isGroup.setDescription(qgrp.getDescription(dfltDesc));
                        isGroup.setPosition(i);
                        isAsgn.addGroup(isGroup);

                        for (int j = 0; j < qgrp.size(); j++) {
                            // grabbing only the requested question
                            if (searchForm.getQuRef() < 0 || searchForm.getQuRef() == j) {
                                QuestionRef qref = qgrp.get(j);
                                // Build question node
                                String mode = qref.getQuestion().getMode();

                                QuestionStatistics isItem = new QuestionStatistics();
                                isItem.setDescription(qref.getDescription());
                                isItem.setI(qref.getTopicNumber());
                                isItem.setJ(qref.getQuestionNumber());

                                // Broken questions get a node with only description and numbering,
                                // and no statistic lookups.
                                if (qref.getQuestion() instanceof BrokenQuestion) {
                                    isGroup.addItem(isItem);
                                } else {
                                    // The key is built from assignment id, group index and
                                    // question index. It must match the keys ItemStatisticsUtil
                                    // builds from the rows, or every lookup misses.
                                    ISItemRef itemRef = new ISItemRef(a.getId(), i, j);
                                    ISDataBean dataBean = map.get(itemRef);
                                    IRDataBean irDataBean = irMap.get(itemRef);

                                    // result type 1 doesn't display response
                                    // statistics
                                    if (searchForm.getResultType() != 1) {
                                        // For result types other than 1, non-permuted and
                                        // true/false modes get choice counts, while an exact
                                        // "Essay" mode is only flagged.
                                        if (mode.contains(ItemStatisticsUtil.NON_PERMUTE)
                                                || mode.contains(ItemStatisticsUtil.TRUE_FALSE)) {
                                            isItem.setIrItem(populateResponseItem(rMap.get(itemRef), qref));

                                        } else if (mode.equals("Essay")) {
                                            isItem.setEssay(true);
                                        }
                                    }

                                    // Statistics are copied only when the item has a row. irMap is
                                    // looked up with the same key and read inside the same check.
                                    if (dataBean != null) {
                                        isItem.setAverage(dataBean.getAverage());
                                        isItem.setDValue(dataBean.getDValue());
                                        isItem.setPValue(dataBean.getPValue());
                                        isItem.setRBiserial(dataBean.getRBiserial());
                                        isItem.setPBiserial(dataBean.getPBiserial());
                                        isItem.setCount(dataBean.getCount());
                                        isItem.setItemRef(itemRef);

                                        // the response information
                                        isItem.setCorrect(irDataBean.getCorrect());
                                        isItem.setIncorrect(irDataBean.getIncorrect());
                                        isItem.setPartial(irDataBean.getPartial());
                                    }
                                    // Add question node to group
                                    isGroup.addItem(isItem);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A processing failure uses a different message key from a fetch failure. dataList
            // keeps whatever nodes were added before the exception.
            ActionMessages msgs = new ActionMessages();
            msgs.add("org.apache.struts.action.ERROR", new ActionMessage("gbk.error.process.msg"));
            request.setAttribute("org.apache.struts.action.ERROR", msgs);
            String msg = String.format("error parsing question statistics (classid:%d) %s: ", cxt.getCid(),
                    clauseBean.toString());
            log.error(msg, e);
        }
        // Published in every case, so the tile may receive an empty or partial list.
        componentContext.putAttribute("dataList", dataList);
    }

    /**
     * Pairs each choice count with its rendered answer text, up to the shorter of the two arrays,
     * and tracks the largest count. For example, counts {3, 7, 2} with four choices give three
     * pairs and max 7. A null or empty count array, or any rendering failure, yields null for the
     * whole item.
     */
    private QuestionResponseItem populateResponseItem(Integer[] nums, QuestionRef qref) {

        if (nums == null || nums.length == 0) {
            return null;
        } else {
            Question qu = qref.getQuestion();
            Version v = qu.getVersion();
            // The question is initialized with its own version before its answers are read, so
            // getAnswer reflects that version.
            qu.initialize(v);

            String[] choices = qu.getAnswer();
            List<QuestionResponsePair> irPairs = new ArrayList<QuestionResponsePair>();
            QuestionResponsePair irPair;
            int max = 0;

            for (int i = 0; i < nums.length && i < choices.length; i++) {
                try {
                    // Each choice is randomized with the version's randomization settings and then
                    // parsed by MathRenderer; the rendered text comes from getQuestion.
                    String str = Randomizer.randomize(choices[i], v.getRandomization(), 0);
                    RenderedInfo ri = MathRenderer.parse(str, 0);
                    irPair = new QuestionResponsePair(nums[i], ri.getQuestion());
                    if (nums[i] > max) {
                        max = nums[i];
                    }
                    irPairs.add(irPair);
                } catch (Exception e) {
                    return null;
                }
            }
            return new QuestionResponseItem(irPairs, nums, "", max);
        }

    }

    /**
     * Determines the correct query sort string.
     *
     * @param searchForm the search form holding the result type
     */
    private String getSortString(ViewSearchForm searchForm) {
        // Result type 3 orders by earliest and type 2 by latest; every other value, including 1,
        // falls back to score order.
        String sort;
        // order by score by default

        switch (searchForm.getResultType()) {
        case 3:
            sort = ItemStatisticsUtil.ITEM_STATS_QUERY_ORDER_EARLIEST;
            break;
        case 2:
            sort = ItemStatisticsUtil.ITEM_STATS_QUERY_ORDER_LATEST;
            break;
        default:
            sort = ItemStatisticsUtil.ITEM_STATS_QUERY_ORDER_SCORE;
            break;
        }
        return sort;
    }

}
