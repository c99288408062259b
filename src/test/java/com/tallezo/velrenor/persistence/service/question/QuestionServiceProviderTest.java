/*
 * Checks the question service. A question is saved, read, changed and deleted by id. A question
 * built with a new header saves that header, so a later revision with the same uid finds it.
 */
package com.tallezo.velrenor.persistence.service.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.ServiceTestData;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

public class QuestionServiceProviderTest {

	@Before
	public void setUp() {
		TestDatabase.use();
	}

	@Test
	public void saveFindUpdateAndDeleteQuestion() throws Exception {
		IQuestionServiceProvider service = ServiceFactory.questionService();
		QuestionDTO question = new QuestionDTO();
		question.setName("Sum");
		question.setMode("Numeric");
		question.setQuestionText("What is 1+1?");
		question.setUid(UUID.randomUUID());
		question.setCreated(new Date());
		question.setLastModified(new Date());
		service.saveQuestion(question);
		long id = question.getId();
		assertTrue(id > 0);

		QuestionDTO found = service.getQuestion(id);
		assertEquals("What is 1+1?", found.getQuestionText());
		// With a single revision, the current revision for the uid is the question just saved.
		assertEquals(found.getId(), service.getCurrentRevision(question.getUid()).getId());
		// A freshly saved question has no latest revision id set.
		assertNull(found.getLatestRevisionId());

		found.setQuestionText("What is 2+2?");
		// Saving the DTO again updates the row in place: the id stays the same and the text
		// changes.
		service.saveQuestion(found);
		assertEquals("What is 2+2?", service.getQuestion(id).getQuestionText());

		// delete returns the number of questions removed, 1 here. Afterwards the uid has no
		// current revision either.
		assertEquals(1, service.delete(Arrays.asList(id)));
		assertNull(service.getQuestion(id));
		assertNull(service.getCurrentRevision(question.getUid()));
	}

	@Test
	public void newQuestionSavesItsHeaderWhichItsRevisionsFind() throws Exception {
		QuestionHeaderDTO header = new QuestionHeaderDTO();
		header.setClassId(ServiceTestData.newClass().getCid());
		QuestionDTO question = new QuestionDTO();
		question.setMode("Numeric");
		// The header is attached to the question here, and saveQuestion stores it, which gives the
		// header its id.
		question.createQuestionHeader(header);
		ServiceFactory.questionService().saveQuestion(question);

		// A new, unsaved DTO given only the uid resolves its header through that uid and gets the
		// id of the header saved above.
		QuestionDTO revision = new QuestionDTO();
		revision.setUid(question.getUid());
		assertTrue(revision.getQuestionHeader().getId() > 0);
		assertEquals(header.getId(), revision.getQuestionHeader().getId());
	}
}
