package selroLin;

/**
 * Grades an adaptive test as a homework is graded.
 */
public class Grader extends calveVex.Grader {

    @Override
    protected String getQuestionSheetName() {
        return QuestionSheet.class.getName();
    }
}
