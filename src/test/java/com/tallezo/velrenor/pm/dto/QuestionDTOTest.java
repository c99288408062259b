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
}
