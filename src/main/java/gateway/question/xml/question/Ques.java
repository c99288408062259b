/*
 * Holds every property of one question as public fields, mostly strings and vectors of element
 * objects, so the whole object can be serialized as a unit. An instance is filled in one of three
 * ways: a Question writes its elements into it; a QuestionDTO is resolved to a Question,
 * initialized and then written; or a type name and id produce a ready-made sample of that question
 * type. Fields that a question type does not use are left null. Sub-questions are nested as Part
 * objects in the parts vector, and a Part can hold its own parts.
 */
package gateway.question.xml.question;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

import gateway.question.InitException;
import gateway.question.Question;
import gateway.question.UnknownModeException;
import gateway.question.xml.name.Name;
import gateway.question.xml.question.answer.Answer;
import gateway.question.xml.question.axes.Axes;
import gateway.question.xml.question.blank.Blank;
import gateway.question.xml.question.choice.Choice;
import gateway.question.xml.question.choice.ChoiceComment;
import gateway.question.xml.question.display.Display;
import gateway.question.xml.question.format.Format;
import gateway.question.xml.question.grader.Grader;
import gateway.question.xml.question.hint.Hint;
import gateway.question.xml.question.list.ListAnswer;
import gateway.question.xml.question.list.ListCredit;
import gateway.question.xml.question.matching.Def;
import gateway.question.xml.question.matching.Match;
import gateway.question.xml.question.palette.Palette;
import gateway.question.xml.question.param.Param;
import gateway.question.xml.question.region.Region;
import gateway.question.xml.question.section.Section;
import gateway.question.xml.question.unitsTable.UnitsTable;
import gateway.question.xml.uid.UID;

import java.io.Serializable;
import java.util.UUID;
import java.util.Vector;

/**
 * Every field is public and assigned directly by the constructors here or by the Question passed
 * in. No field is copied or checked on the way in, so callers see and share the same vectors that
 * were stored.
 */
public class Ques implements Serializable {	
	
	/**
	 * Fixed at 1, so Java serialization does not compute an id from the class shape; adding or
	 * removing fields therefore does not by itself make old streams unreadable. Serializing an
	 * instance also needs the class of every non-null field value, including vector elements, to
	 * be serializable, because serialization walks the whole object graph.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Identifies the question; getUId returns it, and it stays null after the no-argument
	 * constructor.
	 */
	public UID uid;	
	/**
	 * In the sample constructor this is set to the requested type name, except that both list
	 * variants set it to "List" and differ only in grader and display.
	 */
	public String mode;		
	public String chainId;
	public Name name;
	public String shortName;
	public String comment;
	public String editing;
	/**
	 * Hint objects in display order; the sample fills two of them.
	 */
	public Vector<Hint> hints;
	public String solution;
	public String algorithm;
	public String random;
	public String info;
	/**
	 * Attempt counters are kept as strings, like the other numeric settings here, so any parsing
	 * happens wherever the values are read.
	 */
	public String numberOfAttempts;
	public String numberOfAttemptsLeft;
	public String numberOfTryAnother;
	public String numberOfTryAnotherLeft;
	public String privacy;
	public String allowRepublish;
	public String attributeAuthor;
	public String modifiedIn;
	public UID modifiedBy;	
	public UID school;
	public String description;
	public String difficulty;
	public String language;
	public String text;
	public Answer answer;
	public Display display;
	public String fixed;
	public Vector<Choice> choices;
	public Vector<ChoiceComment> comments;
	public Vector<Match> matchings;
	public Format format;
	public String imageURL;
	public String width;
	public String height;
	public Vector<Region> regions;
	public String rows;
	public String cols;
	public Grader grader;
	public Vector<ListAnswer> answers;
	public Vector<ListCredit> credits;
	public String movie;
	public String bgcolor;
	public String grading;
	public Vector<Param> params;
	public String applet;
	public String codebase;
	public String archive;
	public String plugin;
	public String digit;
	public String err;
	public String perc;

	public String showUnits;
	public String appendUnits;
	public String negStyle;
	public String numStyle;
	
	public String tolerance;
	public String units;
	public Vector<UnitsTable> numeric;
	
	public String mapleAnswer;
	public String maple;
	/**
	 * Shares its name with the String parameter of the sample constructor, which is why the Maple
	 * branch has to write this.type to reach it.
	 */
	public String type;	
		
	public String allow2d;
	public String plot;
	public String plotdriver;
	public String custompreview;
	public String libname;

	public String worksheet;
	public String gradeType;
	public String initParams;	
	public String worksheetType;
	public String worksheetFile;	
	
	public Vector<Palette> palettes;
	public String toolbar;
	
	public String gradingMode;
	public String gridlines;
	
	public String example;
	public Axes axes;
	
	public String useMathEditor;
	public String mathEntry;
	public String size;	
	public String weighting;
	public String numbering;
	/**
	 * Part is used without an import because it sits in this package; each Part can carry its own
	 * parts vector, so a question can nest several levels deep.
	 */
	public Vector<Part> parts;
	/**
	 * Used only by the adaptive inline sample, one Section per section marker in the text.
	 */
	public Vector<Section> sections;
	public String terms;
	public String extra;
	public Vector<Blank> blanks;	
	public String gradingCode;
	public String ticks;
	public String grid;
	public String options;	
	
	//HTML5 FBD
	public String controlPoints;
	/**
	 * This field and the three after it, like controlPoints, are set only by the Html5fbd sample
	 * branch.
	 */
	public String forces;
	public String angleCriteria;
	public String backgroundImage;
	public String showInstructions;
		
	
	/**
	 * Leaves every field null, so the caller must assign whatever the consumer needs.
	 */
	public Ques(){
		
	}
	
	/**
	 * Delegates filling entirely to the given question; a null question throws
	 * NullPointerException at the call below.
	 */
	public Ques(Question question){
		
		question.writeElementsTo(this);
	}
	
	/**
	 * Resolves the DTO to a concrete Question and initializes it before copying its elements here.
	 * Any exception from these three calls propagates, so no Ques is returned for a DTO that
	 * cannot be resolved or initialized.
	 */
	public Ques(QuestionDTO q) throws UnknownModeException, InitException, ServiceProviderException {
		Question question = Question.getQuestion(q);
		question.initialize();
		question.writeElementsTo(this);
				
	}
	
	/**
	 * Sets only the id; all content fields stay null.
	 */
	public Ques(UUID id){
		uid = new UID(id);
	}
	
	/**
	 * Builds a sample question of the named type with fixed content. The fields before the type
	 * test are shared by every type, and the if/else chain then adds the type-specific ones. An
	 * unmatched type string sets none of them, and mode stays null.
	 */
	public Ques(String type, String id){		
		
		// Whitespace around the id is trimmed before parsing; a malformed id makes UUID.fromString
		// throw IllegalArgumentException, and a null id throws NullPointerException, before any
		// other field is set.
		uid = new UID(UUID.fromString(id.trim()));		
		
		chainId = "myFirstQues";
		name = new Name("Question " + id);
		// The dollar-prefixed names here and in the algorithm below are variables that the texts,
		// choices and answers reuse, so renaming one means renaming it everywhere.
		comment = "If you add $a and $b you\n will <b>always</b> \nget &lt; $ans. ";
		editing = "useHTML";
		
		hints = new Vector<Hint>();
		// Vector.setSize pads with nulls, and setElementAt throws ArrayIndexOutOfBoundsException
		// for an index not below the current size, so the size has to be set before the slots are
		// filled; every fixed-size vector in this constructor uses that pattern.
		hints.setSize(2);
		hints.setElementAt(new Hint("<p>\n\tThis is the 1st hint.</p>\n","1st hint name", "1st hint description", "0.6"), 0);
		hints.setElementAt(new Hint("<p>\n\tThis is the 2nd hint.</p>\n","2nd hint name", "2nd hint description", "0.3"), 1);
		
		solution = "A solution here.";

		// Defines the variables used by the choices: if $a and $b come out as 3 and 4, $ans is 7,
		// $wronga is 6 and $wrongb is 9, giving one distractor below and one above the right
		// value.
		algorithm = "$a=rint(7);\n$b=rint(7);\n$ans=$a + $b;\n$wronga=$ans - 1;\n$wrongb=$ans + 2;";

		info = "first info field=a value; \n\t\t2nd info field=another value!;\n";
		numberOfAttempts = "1";
		numberOfAttemptsLeft = "1";
		numberOfTryAnother = "0";
		numberOfTryAnotherLeft = "0";
		privacy = "10";
		allowRepublish = "false";
		attributeAuthor = "false";
		modifiedIn = "10";

		// The modifier and school are hard-coded ids, so every sample built here carries the same
		// two.
		modifiedBy = new UID(UUID.fromString("642a35f1-0e4d-48e3-a91a-84d374ae0401"));
		school = new UID(UUID.fromString("0976061a-6b56-4d31-b5f6-d69a4df52050"));
		description = "The question description.";
		difficulty = "0.0";
		language = "English";
		
		
		// A null type throws NullPointerException here, after the common fields above are already
		// set. Matching is exact and case-sensitive, with no trimming.
		if(type.equals("Multiple Choice")){
			
			mode = "Multiple Choice";		

			text = "<p>What is $a + $b?\n</p>";
			answer = new Answer("2");
			display = new Display("horizontal");
			
			// The fixed value lists 0 and 2, two of the three choice indexes.
			fixed = "0, 2";
			
			choices = new Vector<Choice>();
			// The choices and comments vectors have the same length and are filled index for
			// index, so each comment lines up with the choice in the same slot.
			choices.setSize(3);
			choices.setElementAt(new Choice("$wronga"), 0);
			choices.setElementAt(new Choice("$ans"), 1);
			choices.setElementAt(new Choice("$wrongb"), 2);
			
			comments = new Vector<ChoiceComment>();
			comments.setSize(3);
			comments.setElementAt(new ChoiceComment("No, $wronga is one less than the right answer. "), 0);
			// The comment in this slot is a single space rather than empty text; the later
			// branches put a full sentence here instead.
			comments.setElementAt(new ChoiceComment(" "), 1);
			comments.setElementAt(new ChoiceComment("No, $wrongb is two more than the right answer. "), 2);			

			
		}else if(type.equals("Non Permuting Multiple Choice")){
			mode = "Non Permuting Multiple Choice";		

			text = "<p>What is $a + $b?\n</p>";
			answer = new Answer("2");
			display = new Display("horizontal");		

		
			// This branch differs from plain multiple choice only in its mode and in the wording
			// of the second comment.
			fixed = "0, 2";			

			choices = new Vector<Choice>();
			choices.setSize(3);
			choices.setElementAt(new Choice("$wronga"), 0);
			choices.setElementAt(new Choice("$ans"), 1);
			choices.setElementAt(new Choice("$wrongb"), 2);
			
			comments = new Vector<ChoiceComment>();
			comments.setSize(3);
			comments.setElementAt(new ChoiceComment("No, $wronga is one less than the right answer. "), 0);
			comments.setElementAt(new ChoiceComment("Yes, if you add $a and $b you always get $ans. "), 1);
			comments.setElementAt(new ChoiceComment("No, $wrongb is two more than the right answer. "), 2);			
			
		}else if(type.equals("True False")){
			mode = "True False";		

			text = "<p>Is $a + $b?\n equal to $wronga?</p>";
			answer = new Answer("2");
			display = new Display("horizontal");	
			
			// The two fixed choices are True and False, each with a comment in the matching slot.
			choices = new Vector<Choice>();
			choices.setSize(2);
			choices.setElementAt(new Choice("True"), 0);
			choices.setElementAt(new Choice("False"), 1);
			
			comments = new Vector<ChoiceComment>();
			comments.setSize(2);
			comments.setElementAt(new ChoiceComment("Incorrect, $wronga is one less than $a + $b. "), 0);
			comments.setElementAt(new ChoiceComment("Correct, if you add $a and $b you always get $ans. "), 1);			
			
		}else if(type.equals("Multiple Selection")){
			mode = "Multiple Selection";		

			text = "<p>What is $a + $b?\n</p>";
			// This answer names two positions, where the single-choice branches use one.
			answer = new Answer("1, 3");
			display = new Display("horizontal");

			fixed = "0, 2";			
			
			choices = new Vector<Choice>();
			choices.setSize(3);
			choices.setElementAt(new Choice("$wronga"), 0);
			choices.setElementAt(new Choice("$ans"), 1);
			choices.setElementAt(new Choice("$wrongb"), 2);
			
			comments = new Vector<ChoiceComment>();
			comments.setSize(3);
			comments.setElementAt(new ChoiceComment("No, $wronga is one less than the right answer. "), 0);
			comments.setElementAt(new ChoiceComment("Yes, if you add $a and $b you always get $ans. "), 1);
			comments.setElementAt(new ChoiceComment("No, $wrongb is two more than the right answer. "), 2);			
			
		}else if(type.equals("Non Permuting Multiple Selection")){
			mode = "Non Permuting Multiple Selection";		

			text = "<p>What is $a + $b?\n</p>";
			answer = new Answer("1, 3");
			display = new Display("horizontal");

			fixed = "0, 2";			
			
			choices = new Vector<Choice>();
			choices.setSize(3);
			choices.setElementAt(new Choice("$wronga"), 0);
			choices.setElementAt(new Choice("$ans"), 1);
			choices.setElementAt(new Choice("$wrongb"), 2);
			
			comments = new Vector<ChoiceComment>();
			comments.setSize(3);
			comments.setElementAt(new ChoiceComment("No, $wronga is one less than the right answer. "), 0);
			comments.setElementAt(new ChoiceComment("Yes, if you add $a and $b you always get $ans. "), 1);
			comments.setElementAt(new ChoiceComment("No, $wrongb is two more than the right answer. "), 2);			
			
		}else if(type.equals("Matching")){
			mode = "Matching";		

			text = "<p>Match each of the numbered items in the list with the numbers in the drop-down menus:</p>";
			// Matching uses its own Format object and no choices or answer fields.
			format = new Format("Matching", "3");
			
			matchings = new Vector<Match>();
			matchings.setSize(4);
			// A fresh Def vector is made for each term, so no two Match objects are given the same
			// list instance; the first term gets two definitions and an extra third argument that
			// the other terms do not.
			Vector<Def> vctDef = new Vector<Def>();
			vctDef.addElement(new Def("description a"));
			vctDef.addElement(new Def("description a2"));
			matchings.setElementAt(new Match("1st term", vctDef, "1"), 0);
			vctDef = new Vector<Def>();
			vctDef.addElement(new Def("description b"));			
			matchings.setElementAt(new Match("2nd term", vctDef), 1);
			vctDef = new Vector<Def>();
			vctDef.addElement(new Def("description c"));			
			matchings.setElementAt(new Match("3rd term", vctDef), 2);
			vctDef = new Vector<Def>();
			vctDef.addElement(new Def("description d"));			
			matchings.setElementAt(new Match("4th term", vctDef), 3);
			
		}else if(type.equals("Clickable Image")){
			
			mode = "Clickable Image";		

			text = "<p><em><strong>Click</strong></em> on the correct region.</p>";
			imageURL = "http://10.10.3.123:8380/velrenor/web/QuesClas000/Public_Html/Folder01/triangle.PNG";
			width = "115";
			height = "100";
			answer = new Answer("1");			
			
			// Each region is six comma-separated numbers, read as three x,y pairs, and every value
			// lies within the width of 115 and height of 100 set above.
			regions = new Vector<Region>();
			regions.setSize(3);
			regions.setElementAt(new Region("56,20,92,82,17,82"), 0);
			regions.setElementAt(new Region("66,6,107,6,107,75"), 1);
			regions.setElementAt(new Region("6,5,6,72,45,5"), 2);
			
		}else if(type.equals("Essay")){
			
			mode = "Essay";		
	
			// Essay sets no answer, only the text and the rows and cols sizes.
			text = "Describe what $a + $b?\n means.</p>";			
			rows = "10";
			cols = "50";
			
		}else if(type.equals("Key Words")){
			
			mode = "Key Words";		
	
			text = "Which two scientists independently discovered inductance?";			
			answer = new Answer("Michael (Faraday) and Joseph (Henry)");
		
		}else if(type.equals("Short Phrase")){
			
			mode = "Short Phrase";		

			text = "Which tensor is used to measure distances and angles?";			
			answer = new Answer("metric");
			
		}else if(type.equals("List - TEXT display")){
			
			mode = "List";		

			text = "<p>What is the correct answer?</p>";			
			// The two list variants differ in grader strictness, exact here and relaxed in the
			// menu variant, and in how they are displayed.
			grader = new Grader("List", "exact");
			display = new Display("text");
			
			// Answers, credits and comments are parallel three-entry vectors: the first answer
			// gets credit 1.0, the second 0.0 and the third 0.5, each with the comment in the same
			// slot.
			answers = new Vector<ListAnswer>();
			answers.setSize(3);
			answers.setElementAt(new ListAnswer("1st answer"), 0);
			answers.setElementAt(new ListAnswer("2nd answer"), 1);
			answers.setElementAt(new ListAnswer("3rd answer"), 2);

			
			credits = new Vector<ListCredit>();
			credits.setSize(3);
			credits.setElementAt(new ListCredit("1.0"), 0);
			credits.setElementAt(new ListCredit("0.0"), 1);
			credits.setElementAt(new ListCredit("0.5"), 2);
			
			comments = new Vector<ChoiceComment>();
			comments.setSize(3);
			comments.setElementAt(new ChoiceComment("1st comment"), 0);
			comments.setElementAt(new ChoiceComment("2nd comment"), 1);
			comments.setElementAt(new ChoiceComment("3rd comment"), 2);
			
		}else if(type.equals("List - MENU display")){
			
			mode = "List";		

			text = "<p>What is the correct answer?</p>";			
			grader = new Grader("List", "relaxed");
			// The menu display takes a second argument that the text display does not.
			display = new Display ("menu", "true");
			
			answers = new Vector<ListAnswer>();
			answers.setSize(3);
			answers.setElementAt(new ListAnswer("1st answer"), 0);
			answers.setElementAt(new ListAnswer("2nd answer"), 1);
			answers.setElementAt(new ListAnswer("3rd answer"), 2);

			
			credits = new Vector<ListCredit>();
			credits.setSize(3);
			credits.setElementAt(new ListCredit("1.0"), 0);
			credits.setElementAt(new ListCredit("0.0"), 1);
			credits.setElementAt(new ListCredit("0.5"), 2);
			
			comments = new Vector<ChoiceComment>();
			comments.setSize(3);
			comments.setElementAt(new ChoiceComment(" "), 0);
			comments.setElementAt(new ChoiceComment("2nd comment"), 1);
			comments.setElementAt(new ChoiceComment("3rd comment"), 2);
			
		}else if(type.equals("Flash")){
			
			mode = "Flash";		

			text = "Move the red disk to the point ($a,$b).";
			answer = new Answer("$a,$b");
			movie = "http://localhost:8380/velrenor/web/QuesClas000/Public_Html/Flash/Cartesian.swf";
			width = "400";
			height = "400";
			bgcolor = "black";
			grading = "server";
			
			// Flash parameters are name and value pairs handed to the movie.
			params = new Vector<Param>();
			params.setSize(2);
			params.setElementAt(new Param("volume", "loud"), 0);
			params.setElementAt(new Param("speed", "fast"), 1);
			
		}else if(type.equals("Applet")){
			
			mode = "Applet";		
			
			text = "\n<font size=\"3\">The left-hand ball has mass of $m1 kg and the right-hand ball has mass $m2 kg. The center of mass "+
				"of the left ball is $h1 meters above the ground. Move the right-hand ball to the height that gives it the same potential "+
				"energy as the ball on the left.</font>\n";
			answer = new Answer("$b");			
			
			// This local vector feeds only the grader's own parameters and is separate from the
			// params field filled below.
			Vector<Param> v = new Vector<Param>();
			v.setSize(2);
			v.setElementAt(new Param("colour", "blue"), 0);
			v.setElementAt(new Param("sound", "loud"), 1);
			// The grader gets a class name as text, so renaming or moving that class will not be
			// caught at compile time.
			grader = new Grader("Applet", "gateway.question.grader.StringMatch", v);
			
			applet = "applets.sliderBall.SliderBall";
			codebase = ".";
			archive = "";
			width = "100";
			height = "200";
			plugin = "false";
			
			params = new Vector<Param>();
			params.setSize(2);
			params.setElementAt(new Param("right", "2"), 0);
			params.setElementAt(new Param("left", "$a"), 1);
			
		}else if(type.equals("Numeric")){
			
			mode = "Numeric";		
			
			
			text = "<p>Numeric question - with abs tolerance &amp; user-defined units.</p>\n<p>Answer is -9.8 kpuffin</p>";			
			
			// The numeric answer is a two-slot vector of plain objects, value first and unit
			// second, giving the -9.8 kpuffin stated in the text.
			Vector<Object> v = new Vector<Object>();
			v.setSize(2);			
			v.setElementAt("-9.8", 0);		
			v.setElementAt("kpuffin", 1);
			
			// The "Numeric" first argument selects this two-part form of Answer, where the other
			// branches pass one string.
			answer = new Answer("Numeric", v);
			grading = "toler_abs";			
			err = "0.1";	
			showUnits ="true";
			negStyle = "minus";
			numStyle ="thousands scientific dollars arithmetic";
			// Names the units table to use; it matches the first UnitsTable built below, which
			// defines kpuffin.
			units = "myUnits1";			
			appendUnits ="false";
			
			numeric = new Vector<UnitsTable>();			
			numeric.setSize(2);	
			// The first table defines puffin, kpuffin and m; the second takes an extra third
			// argument that the first lacks here, while the Dimensioned Formula branch swaps which
			// table gets it.
			numeric.setElementAt(new UnitsTable("myUnits1", "puffin = 25cm, puffin;\n  kpuffin = 50cm, k puffin;\n  m = 100 cm, meter"), 0);			
			numeric.setElementAt(new UnitsTable("myUnits2", "good=20s; bad=40s", "http://www.google.ca"), 1);
			
			
		}else if(type.equals("Formula")){
			
			mode = "Formula";		
			
			text = "<p>Formula Question.</p>\n<p>Answer is x^2-1</p>";			
			answer = new Answer("x^2-1");	
			grading = "form";
			// Formula is the only branch that sets both the form grading mode and a tolerance.
			tolerance = "2.0";	
			
		}else if(type.equals("Restricted Formula")){
			
			mode = "Restricted Formula";		

			text = "<p><strong>Restricted Formula question</strong></p>\n<p>&nbsp;</p>\n<p>Simplify sin(x)^2 + cos(x)^2.</p>";		
			answer = new Answer("1");
			
		}
		else if(type.equals("Dimensioned Formula")){
			
			mode = "Dimensioned Formula";		
			
			text = "<p>Dimensioned formula question - with tolerance &amp; user-defined units.</p>\n<p>Answer is -9.8 (1/2)t^2 kpuffin</p>\n<p>&nbsp;</p>";			
			answer = new Answer("-9.8 (1/2)t^2 kpuffin");	
			tolerance = "1.0";
			// Points at the first table below, whose definitions include the kpuffin unit used by
			// the answer.
			units = "myUnits1";
			
			numeric = new Vector<UnitsTable>();			
			numeric.setSize(2);
			numeric.setElementAt(new UnitsTable("myUnits1", "puffin = 25cm;\n  kpuffin = 50cm;\n  m = 100 cm", "http://www.google.ca"), 0);			
			numeric.setElementAt(new UnitsTable("myUnits2", "good=20s; bad=40s"), 1);
		}else if(type.equals("Formula Mod C")){
			
			mode = "Formula Mod C";		
			
			text = "<p>Formula Mod C question.</p>\n<p>Answer is x^2-1</p>";			
			answer = new Answer("x^2-1");	
		}else if(type.equals("Multi Formula")){
			
			mode = "Multi Formula";		
			
			text = "<p>Multi Formula question.</p>\n<p>Answer is 0;1</p>";			
			answer = new Answer("0;1");	
		}else if(type.equals("Formula List")){
			
			mode = "Formula List";		
			
			text = "<p>Formula List question.</p>\n<p>Answer is 0,1</p>";			
			answer = new Answer("0,1");	
		}else if(type.equals("Ntuple")){
			
			mode = "Ntuple";		
			
			text = "<p>Ntuple question.</p>\n<p>Answer is 0,1</p>";			
			answer = new Answer("0,1");	
			
		}else if(type.equals("Equation")){
			
			mode = "Equation";		
			
			text = "<p>Equation question.</p>\n<p>Answer is y=2x+1</p>";			
			answer = new Answer("y=2x+1");	
			
		}else if(type.equals("Maple")){
			
			mode = "Maple";		
			
			text = "<p>Maple-graded question 1.</p>\n<p>Answer is -cos(x)+C</p>";			
			// The Maple grading line refers to $ANSWER and $RESPONSE, which stand for this answer
			// and the student's response, so both pieces of text must stay in step.
			mapleAnswer = "-cos(x)+C;";
			maple = "evalb(diff(($ANSWER)-($RESPONSE),x)=0);";	
			// The this prefix is required, because a bare type would assign to the constructor
			// parameter instead of the field.
			this.type = "formula";
			allow2d = "1";
			plot = "plot(diff($RESPONSE,x), x=-Pi..Pi);";
			plotdriver = "jpeg";
			libname = "web/QuesClas000/Public_Html/Intervals/intervalsLib.lib";
			
		}else if(type.equals("Palette")){
			
			mode = "Palette";		
			
			text = "<p>Palette question - with custom toolbar.</p>\n<p>Enter 2x<sub>1</sub>.</p>";			
			answer = new Answer("<math xmlns='http://www.w3.org/1998/Math/MathML'>" +
					"<mstyle fontfamily='Times New Roman' mathsize='12' mathcolor='#000000'  veryverythinmathspace='0.0555556em' verythinmathspace='0.111111em' thinmathspace='0.166667em' mediummathspace='0.222222em' thickmathspace='0.277778em' verythickmathspace='0.333333em' veryverythickmathspace='0.388889em' scriptlevel='0' scriptsizemultiplier='0.71' scriptminsize='8.0pt'>" +
					"<mrow><mn>2</mn></mrow><mrow><msub><mi>x</mi><mrow><mn>1</mn></mrow></msub></mrow></mstyle></math>");
			gradingMode ="equivalence";
			// Selects the second palette below, which is named "operator"; the greek palette is
			// defined but not chosen.
			toolbar ="operator";
			
			palettes = new Vector<Palette>();
			palettes.setSize(2);
			// Palette bodies are raw toolbar markup strings with tabs and newlines kept as
			// written.
			palettes.setElementAt(new Palette("greek", "\t\t\t  <tb>\n\t\t\t    <btn>SYMBOLPALETTE</btn>\n\t\t\t  <sub cols=3>\n"+
   "    <btn>alpha</btn>\n\t\t\t    <btn>beta</btn>\n\t\t\t    <btn>gamma</btn>\n\t\t\t  </sub>\n\t\t\t  </tb> "), 0);
			palettes.setElementAt(new Palette("operator", "\t\t\t  <tb>\n\t\t\t    <btn>SUBSUP</btn>\n\t\t\t    <sub cols=2>\n\t\t\t      <btn>FRAC</btn>\n"+
   "      <btn>SQRT</btn>\n\t\t\t      <btn>SUB</btn>\n\t\t\t      <btn>SUP</btn>\n\t\t\t    </sub>\n\t\t\t  </tb>\t"), 1);
			
		}else if(type.equals("Sketch")){
			
			mode = "Sketch";		
			
			text = "<p>Sketch question.</p>\n<p>Sketch the graph of y=(x^2)/9 from -6<=x<=6.</p>";		
			answer = new Answer("check( ( goes_through($1,0,0) && goes_through($1,-6,4) && goes_through($1,6,4) ) && \n"+
				"( slope_at($1,0) == 0 ) && ( decreasing(restriction($1,-6,0)) ) && \n"+
				"( increasing(restriction($1,0,6)) ) && ( concave_up($1) ) )");
			// Sample points on y = x^2/9: x = 6 gives 36/9 = 4, x = 3 gives 9/9 = 1 and x = 0
			// gives 0, matching the goes_through checks in the answer.
			example = "-6,4 -3,1 0,0 3,1 6,4";
			// An x range of -6 to 6 and a y range of -4 to 4 cover every example point, the
			// highest being y = 4.
			axes = new Axes("-6,6,-4,4", "true");
			gridlines = "4";
			width = "300";
			height = "300";	
			
		}else if(type.equals("Html5sketch")){
			
			mode = "Html5sketch";
			
			text = "Sketch the graph of y = (x+8)/4.";		
			answer = new Answer("{\"sketchElements\":[{\"elementType\":\"topGroup\",\"parents\":\n"+
					"[\"jxgBoard1L24\"],\"attributes\":{\"name\":\"Top-level Group\"},\"gradingOptions\":\n"+
					"{},\"id\":\"topGroup\"},{\"elementType\":\"point\",\"parents\":\n"+
					"[-8.00796812749004,0],\"attributes\":{\"name\":\"A\"},\"gradingOptions\":\n"+
					"{},\"id\":\"jxgBoard1P22\"},{\"elementType\":\"point\",\"parents\":\n"+
					"[8.00796812749004,4.0239043824701195],\"attributes\":\n"+
					"{\"name\":\"B\"},\"gradingOptions\":{},\"id\":\"jxgBoard1P23\"},\n"+
					"{\"elementType\":\"line\",\"parents\":\n"+
					"[\"jxgBoard1P22\",\"jxgBoard1P23\"],\"attributes\":{\"name\":\"c\"},\"gradingOptions\":\n"+
					"{},\"id\":\"jxgBoard1L24\"}]}");
			
			// The grading code reads $ANSWER and $RESPONSE like the Maple branch, plus $PLOTVIEW.
			gradingCode = "op(1,[Grading:-GradePlot($ANSWER, $RESPONSE, $PLOTVIEW)]);";			
			
			axes = new Axes("-10,10,-10,10");
			
			// Unlike the Sketch branch, this one sets ticks, grid and options instead of gridlines
			// and a fixed width and height.
			ticks = "4,5,4,5";
			grid = "true";
			
			options = "\"visible_buttons\": \"createline:1, delete\", \"background_functions\": \"x:dashed, 4*x-8\"";
			
			
		}else if(type.equals("Html5fbd")){
			
			mode = "Html5fbd";
			
			text = "The snowboarder below is on a frictionless surface. Draw the free body diagram.";		
			answer = new Answer("{\"fbdElements\":[{\"elementType\":\"forceList\",\"forces\":[\"forceId0\",\"forceId1\"],\"id\":\"forceList\"},{\"elementType\":\"force\",\"ctrlPoint\":\"cpId0\",\"name\":\"Fg\",\"angle\":\"-90\",\"length\":\"74.75\",\"id\":\"forceId0\"},{\"elementType\":\"force\",\"ctrlPoint\":\"cpId0\",\"name\":\"N\",\"angle\":\"70\",\"length\":\"73.18348282613752\",\"id\":\"forceId1\"}]}");
			
			// The angle tolerance and criteria are passed in as $ANGLETOLERANCE and
			// $ANGLECRITERIA, so the tolerance and angleCriteria fields below feed this call.
			gradingCode = "Grading:-GradeFreeBodyDiagram($ANSWER, $RESPONSE, 'angletolerance'=$ANGLETOLERANCE, 'anglecriteria'=$ANGLECRITERIA);";			
			
			tolerance = "5.0";
			
			// The control point id cpId0 is the one each force in the answer refers to through its
			// ctrlPoint, so the two have to change together.
			controlPoints = "[{\"id\":\"cpId0\",\"name\":\"A\",\"location\":[2.9900332225913617,30.86283185840708]}]";
			// Lists the force names Fg and N, which are the names carried by the forces in the
			// answer.
			forces = "Fg = Gravity,N = Normal";
			angleCriteria = "";
			backgroundImage = "web/SampleFbd000/Public_Html/snowboarder.png";
			showInstructions = "true";
			
		}else if(type.equals("Multipart")){

			mode = "Multipart";
			
			text = "<p>Multipart question</p>\n\n <p>This question concerns the integral of the function \n"+
                    "<math>\n\t<msup>\n\t\t<mi>x</mi>\n\t\t<mn>$n</mn>\n\t</msup>\n</math>"+
                    "\n</p>";
			
			// Three weights for the three top-level parts built below, one per part in order.
			weighting = "1,1,1";
			numbering = "alpha";
			
			//1st part. A multiple choice question
			
			Part pt1 = new Part("Multiple Choice",	"4b709bd6-c919-4bb8-a112-37001c76cb8b");
			
			//2nd part. A composite part with 2 formula questions as its sub-parts
			
			Part pt2 = new Part();
			// This part is built field by field instead of from a type and id, because it is
			// itself a multipart with its own sub-parts.
			pt2.name = new Name("Question 2");
			pt2.hints = new Vector<Hint>();
			pt2.hints.setSize(1);
			pt2.hints.setElementAt(new Hint("<p>\n\tThis is a hint.</p>\n","The hint name", "The hint description", "0.4"), 0);
			

			pt2.mode = "Multipart";
			pt2.text = "2nd part. Answer these formula questions.";
			
			// Two weights for the two sub-parts, with roman numbering at this level against alpha
			// at the top level.
			pt2.weighting = "1,1";
			pt2.numbering = "roman";
			
			// These sub-parts are created from a type name and id, presumably with the same rules
			// as the sample constructor; each id must be a parseable UUID string.
			Part pt2_1 = new Part("Formula", "2540734b-c863-41bf-b40b-4f2e13987955");
			Part pt2_2 = new Part("Restricted Formula", "94cbc797-40b5-4a9a-99d2-7f581bc6cec4");
			
			pt2.parts = new Vector<Part>();
			pt2.parts.setSize(2);
			pt2.parts.setElementAt(pt2_1, 0);
			pt2.parts.setElementAt(pt2_2, 1);
			
			//3rd part. A blanks question		
		
			Part pt3 = new Part("Blanks", "8abe04cb-dcc4-4921-b41f-ba320b6e8241");

			
			//Put all 3 parts together
			
			parts = new Vector<Part>();
			// Parts are stored in the order they are numbered and weighted, so the positions must
			// match the weighting entries.
			parts.setSize(3);
			parts.setElementAt(pt1, 0);
			parts.setElementAt(pt2, 1);
			parts.setElementAt(pt3, 2);
			
		}else if(type.equals("Inline")){
			
			mode = "Inline";
			
			// The text holds the numbered markers <1> to <3>, and three parts are built below,
			// each with an extra id argument.
			text = "<p>Inline question</p>\n\n <p>This question concerns the integral of the function \n"+
                    "<math>\n\t<msup>\n\t\t<mi>x</mi>\n\t\t<mn>$n</mn>\n\t</msup>\n</math>"+
                    "\n</p> \n<p>What is $a + $b?</p> \n<p><1></p> \n<p>(x-1)*(x+1) = <2></p> \n<p>sin(x)^2 + cos(x)^2 = <3></p>";
			
			weighting = "1,1,1";
			numbering = "alpha";
			
			//1st part. A multiple choice question
			Part pt1 = new Part("Multiple Choice", "54069955-da08-4cc0-a799-e3283e7b4646", "sro_id_1");
			Part pt2 = new Part("Formula", "b7319468-550c-4031-839a-7f6c6ab005b7", "sro_id_2");
			Part pt3 = new Part("Restricted Formula", "057d0c5e-330f-4f33-acbf-b57bc8441142", "sro_id_3");
			
					
			parts = new Vector<Part>();
			parts.setSize(3);
			parts.setElementAt(pt1, 0);
			parts.setElementAt(pt2, 1);
			parts.setElementAt(pt3, 2);
			
		}else if(type.equals("Adaptive Inline")){
			
			
			mode = "Adaptive Inline";
			
			text = "<p>Adaptive Inline question</p>\n\n <p>This question concerns the integral of the function \n"+
                    "<math>\n\t<msup>\n\t\t<mi>x</mi>\n\t\t<mn>$n</mn>\n\t</msup>\n</math>"+
                    "\n</p> \n<p>What is $a + $b?</p> \n<p><1></p> \n<p><span>&nbsp;</span><section.1><span>&nbsp;</span></p>" +
                    " \n<p>(x-1)*(x+1) = <2></p> \n<p>sin(x)^2 + cos(x)^2 = <3></p> \n<p><span>&nbsp;</span><section.2><span>&nbsp;</span></p> \n<p>&nbsp;</p>";
			
			weighting = "1,1,1";
			numbering = "alpha";
			
			//1st part. A multiple choice question
			Part pt1 = new Part("Multiple Choice", "92a9e6ee-7444-4265-a4bf-1badd3b51a8e", "sro_id_1");
			Part pt2 = new Part("Formula", "76723c3b-fe09-4231-8173-824520be2e24", "sro_id_2");
			Part pt3 = new Part("Restricted Formula", "e1222ef7-d4a1-4dc0-8555-e38296c3cd98", "sro_id_3");
			
					
			parts = new Vector<Part>();
			parts.setSize(3);
			parts.setElementAt(pt1, 0);
			parts.setElementAt(pt2, 1);
			parts.setElementAt(pt3, 2);
			
			
			// The two sections differ only in their fourth argument, 1.0 against 0.6, and their
			// eleventh, false against true.
			Section sc1 = new Section("1", "0.0", "1.0", "1.0", "false", "true", "true", "0.0", "false", "true", "false", "false", "false");
			Section sc2 = new Section("1", "0.0", "1.0", "0.6", "false", "true", "true", "0.0", "false", "true", "true", "false", "false");
			
			
			// Two sections to match the two section markers in the text.
			sections = new Vector<Section>();
			sections.setSize(2);
			sections.setElementAt(sc1, 0);
			sections.setElementAt(sc2, 1);
			
		}else if(type.equals("Plain Number")){			
			mode = "Plain Number";
			
			text = "<p>Plain Number question - with tolerance &amp; user-defined units.</p>\n<p>Answer is -19.6 bad</p>\n<p>&nbsp;</p>";
			// This branch sets only the bare number, with no units or tolerance, though its text
			// mentions both.
			answer = new Answer("-19.6");
			
			
		}else if(type.equals("Dimensioned Number")){
			
			mode = "Dimensioned Number";
			
			text = "<p>Dimensioned Number question - with tolerance &amp; user-defined units.</p>\n<p>Answer is -19.6 bad</p>\n<p>&nbsp;</p>";			
			answer = new Answer("-19.6 bad");	
			tolerance = "1.0";
			// Points at the second table below, which defines the bad unit used in the answer
			// -19.6 bad.
			units = "myUnits2";
			
			numeric = new Vector<UnitsTable>();			
			numeric.setSize(2);
			numeric.setElementAt(new UnitsTable("myUnits1", "puffin = 25cm;\n  kpuffin = 50cm;\n  m = 100 cm", "http://www.google.ca"), 0);			
			numeric.setElementAt(new UnitsTable("myUnits2", "good=20s; bad=40s"), 1);
			
			
		}else if(type.equals("Multipart Formula")){
			
			mode = "Multipart Formula";
		
			text = "<p>Multipart Formula question with useMathEditor</p>\n  <p>Let y=x^($a).</p><b>(a)</b>What is the derivative of <math><mi>y</mi></math>" +
					" with respect to <math><mi>x</mi></math>? " + "Enter only the expression for the derivative, omitting \"y' =\".\n"+
					"<p>\n  <b>(b)</b>What is <math><mo>&Integral;</mo><mi>y</mi> <mi>dx</mi></math>?\n"+
							"</p>";					

			// Two expressions ended by semicolons, one for each of the text's parts (a) and (b).
			answer = new Answer("$a x^($a - 1);x^($a+1)/($a + 1);");			
			mathEntry = "false";
			
		}else if(type.equals("Matrix")){
			
			mode = "Matrix";	
			
			text = "<p>Matrix question.</p>\n<p>Enter the matrix\n<math>\n"+
						"    <mrow>\n"+
						"    <mo fence=\"true\">(</mo>\n "+
						" <mtable>\n"+
						"      <mtr><mtd><mn>$a</mn></mtd><mtd><mn>-$b</mn></mtd></mtr>\n"+
						"      <mtr><mtd><mn>-$b</mn></mtd><mtd><mn>$a</mn></mtd></mtr>\n"+
						"   </mtable>\n"+
						"  <mo fence=\"true\">)</mo>\n"+
						"    </mrow>\n"+
						"  </math>\n</p>";		
			
			// A 2 by 2 size to match the four comma-separated entries of the answer, two per line.
			size = "2,2";
			
			answer = new Answer("\n  $a,   -$b,\n  -$b,  $a\n");

			
		}else if(type.equals("Blanks")){
			
			mode = "Blanks";		
			
			// The markers <1> and <2> pair with the two blanks below; the extra words are listed
			// separately.
			text = "The quick brown <1> jumped over the lazy <2>.";
			format = new Format("Blanks", "text");
			extra = "bird, hippo";
			
			blanks = new Vector<Blank>();
			blanks.setSize(2);
			// Only the first blank passes a second argument, "menu"; the second uses the
			// one-argument constructor.
			blanks.setElementAt(new Blank("fox, coyote", "menu"), 0);
			blanks.setElementAt(new Blank("cat, dog, fax machine"), 1);
			
			
		}else if(type.equals("Spreadsheet")){
			
			// Spreadsheet sets only its mode, so it carries just the shared fields set above the
			// type test.
			mode = "Spreadsheet";		
			
		}
		
	}

	/**
	 * Returns the stored id without copying it, so callers share the same UID object.
	 */
	public UID getUId(){
		return uid;
	}
	
	
}
