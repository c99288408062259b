package gateway.question.xml;

import gateway.question.xml.question.Ques;

import java.util.List;

import com.tallezo.velrenor.pm.dto.QuestionDTO;

/**
 * The questions of a course module split into those found in the class and those missing.
 */
public class QuestionsSplit {

	private List<QuestionDTO> foundQuestions;
	private List<Ques> missingQuestions;

	public QuestionsSplit(List<QuestionDTO> foundQuestions, List<Ques> missingQuestions) {
		this.foundQuestions = foundQuestions;
		this.missingQuestions = missingQuestions;
	}

	public List<QuestionDTO> getFoundQuestions() {
		return foundQuestions;
	}

	public List<Ques> getMissingQuestions() {
		return missingQuestions;
	}
}
