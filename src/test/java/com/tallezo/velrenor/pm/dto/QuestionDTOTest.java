package com.tallezo.velrenor.pm.dto;

import static org.junit.Assert.assertEquals;

import com.tallezo.velrenor.gateway.GatewayTestHome;

import gateway.question.Question;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuestionDTOTest {

	@BeforeClass
	public static void setUp() throws Exception {
		GatewayTestHome.start();
	}

	/** The editor's source names neither a difficulty nor republishing (SaveSourceAction). */
	@Test
	public void questionIsBuiltFromSourceWithoutDifficultyOrRepublishing() throws Exception {
		Properties fields = new Properties();
		fields.setProperty("mode", "Essay");
		fields.setProperty("name", "Why");
		fields.setProperty("question", "Why?");
		Question question = Question.constructQuestion(fields);
		assertEquals(0.0, question.getDifficulty(), 0);
	}

	/** A field kept among the packed question fields (key=value@) may hold an '@' in its value. */
	@Test
	public void packedFieldValueMayHoldAnAtSign() throws Exception {
		Properties fields = new Properties();
		fields.setProperty("mode", "Short Phrase");
		fields.setProperty("question", "Where do you write for help?");
		fields.setProperty("answer", "help@example.org");
		Question question = Question.constructQuestion(fields);
		assertEquals("help@example.org", question.getAnswer()[0]);
	}
}
