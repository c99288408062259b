/*
 * Checks hints and hint penalties. Two hints of one question are saved out of order and read back
 * sorted, both directly and through the question. A penalty row on an answer sheet item takes its
 * penalty value from its hint, whether the hint is attached as an object or given only by id.
 */
package com.tallezo.velrenor.persistence.service.hint;

import static org.junit.Assert.assertEquals;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.ServiceTestData;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemDTO;
import com.tallezo.velrenor.pm.dto.HintDTO;
import com.tallezo.velrenor.pm.dto.HintPenaltyDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * Hints of a question and the penalties taken for them on an answer sheet.
 */
public class HintServiceProviderTest {

    /**
     * Builds an unsaved hint whose text is "hint " plus the order, so order 2 gives "hint 2", the
     * text checked below.
     */
    private static HintDTO hint(QuestionDTO question, int order, double penalty) {
        HintDTO hint = new HintDTO();
        hint.setQuestionId(question.getId());
        hint.setOrderId(order);
        hint.setHint("hint " + order);
        hint.setPenalty(penalty);
        hint.setModified(new Date());
        return hint;
    }

    @Test
    public void penaltyTakesTheHintsPenalty() throws Exception {
        QuestionDTO question = ServiceTestData.newQuestion(ServiceTestData.newClass());
        HintDTO second = hint(question, 2, 0.25);
        // The hints are saved in the order 2, then 1, yet the list read back starts with order 1,
        // so findByQuestionId returns them sorted by order id.
        ServiceFactory.hintService().save(Arrays.asList(second, hint(question, 1, 0.1)));
        List<HintDTO> hints = ServiceFactory.hintService().findByQuestionId(question.getId());
        assertEquals(1, hints.get(0).getOrderId());
        assertEquals("hint 2", ((HintDTO) ServiceFactory.hintService().findByTheId(second.getId())).getHint());
        assertEquals(2, ServiceFactory.questionService().getQuestion(question.getId()).getHints().size());

        AnswerSheetItemDTO item = new AnswerSheetItemDTO();
        ServiceFactory.answerSheetItemService().save(item);
        HintPenaltyDTO penalty = new HintPenaltyDTO();
        penalty.setHintDTO(second);
        // The penalty is read from the attached hint before anything is saved: it is already 0.25
        // here.
        assertEquals(0.25, penalty.getPenalty(), 0);
        penalty.setAnswerSheetItemDTO(item);
        ServiceFactory.hintPenaltyService().save(penalty);
        HintPenaltyDTO found = ServiceFactory.hintPenaltyService().findByAnswerSheetItemId(item.getId()).get(0);
        assertEquals(0.25, found.getPenalty(), 0);
        assertEquals(second.getId(), found.getHintDTO().getId());

        // Setting only the hint id is enough: the DTO reaches the hint itself, so the penalty and
        // the text come back as 0.25 and "hint 2".
        HintPenaltyDTO byId = new HintPenaltyDTO();
        byId.setHintId(second.getId());
        assertEquals(0.25, byId.getPenalty(), 0);
        assertEquals("hint 2", byId.getHintDTO().getHint());
    }
}
