/*
 * Holds the data of one content module, namely its module record plus vectors of question groups,
 * questions, subjects, assignments, authors, schools and web folders, and ties it to a file on
 * disk. The two-argument constructor fills every vector with a fixed set of entries, first sizing
 * each vector and then placing an entry at each index. save writes the whole object through
 * CMUtils.writeTo into sourceFile, and delete removes that file, so setSourceFile must be called
 * before either of them.
 */
package gateway.question.xml;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;

import gateway.question.xml.assignment.Asgmt;
import gateway.question.xml.author.Author;
import gateway.question.xml.module.Mod;
import gateway.question.xml.question.Ques;
import gateway.question.xml.questionGroup.Group;
import gateway.question.xml.school.School;
import gateway.question.xml.subject.Subject;
import gateway.question.xml.webResource.Folder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Vector;

public class CM implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * getName and getDescription read from this field, and it stays null after the no-argument
	 * constructor, so both getters throw NullPointerException until it is set.
	 */
	public Mod module;
	public Vector<Group> questionGroups;
	public Vector<Ques> questions;
	public Vector<Subject> subjects;
	public Vector<Asgmt> assignments;
	public Vector<Author> authors;
	public Vector<School> schools;
	public Vector<Folder> webResources;
	
	/**
	 * This is the target of save and delete, and it is null until setSourceFile runs.
	 */
	public File sourceFile;
	
	public CM() {
		
	}
	public CM(String name, String description) {
		this.module = new Mod(0L, name, description, "th9f5b90-b268-4f76-8474-20bd1d749qzf");
		//questionGroups
		this.questionGroups = new Vector<Group>();
		// setSize grows the vector with null slots, because setElementAt throws for any index at
		// or beyond the current size; without it the calls that follow would fail.
		this.questionGroups.setSize(2);
		this.questionGroups.setElementAt( new Group("53776735-61f3-43b7-9eab-756ea73807bd"), 0);
		this.questionGroups.setElementAt( new Group("68422b94-9b04-4664-96ec-982c09f2d862"), 1);
		//questions
		this.questions = new Vector<Ques>();
		// Six slots are used for indexes 0 to 5, and each question gets a type label and an id
		// string.
		this.questions.setSize(6);
		this.questions.setElementAt( new Ques("Applet", "7c9df25c-2907-45c7-87b9-9dfedf1989bd"), 0);
		this.questions.setElementAt( new Ques("Inline", "9d94a62d-7bb8-496a-bd8d-060d5a3ce3df"), 1);
		this.questions.setElementAt( new Ques("Multiple Choice", "3219d64d-c159-4b47-af5c-61530511f926"), 2);
		this.questions.setElementAt( new Ques("Adaptive Inline", "4f12234a-08d3-46c6-84c3-69e3aded6f94"), 3);
		this.questions.setElementAt( new Ques("Numeric", "008c0530-bcd5-4bca-a315-ce45a3c56acc"), 4);
		this.questions.setElementAt( new Ques("Multipart", "f9a1e212-bd44-4887-bbe2-3395f29110ca"), 5);
		//assignments
		this.assignments = new Vector<Asgmt>();
		this.assignments.setSize(2);
		this.assignments.setElementAt( new Asgmt("false", "dee9d050-73ef-11e3-981f-0800200c9a66"), 0);
		this.assignments.setElementAt( new Asgmt("false", "0951d820-73f4-11e3-981f-0800200c9a66"), 1);
		//subjects
		this.subjects = new Vector<Subject>();
		this.subjects.setSize(2);
		this.subjects.setElementAt( new Subject("d123acf7-7a12-417f-b724-02360166431d"), 0);
		this.subjects.setElementAt( new Subject("79ddfbe3-f930-4568-85e1-65df6e21658f"), 1);
		//webResources
		this.webResources = new Vector<Folder>();
		this.webResources.setSize(3);
		this.webResources.setElementAt( new Folder("1", "<b>Other1 name</b>", "<b>Other1 description</b>","web_folders/Other/Other1"), 0);
		this.webResources.setElementAt( new Folder("2", "web_folders/Other/Other2/Other21", "A description for Other21","web_folders/Other/Other2/Other21"), 1);
		this.webResources.setElementAt( new Folder("3", "web_folders/QuestionCreation/QC1", "Folder QC1 description", "web_folders/QuestionCreation/QC1" ), 2);
		//authors
		this.authors = new Vector<Author>();
		this.authors.setSize(2);
		this.authors.setElementAt( new Author("acfb34c2-7dcc-49e6-b724-b51a4aa2a775"), 0);
		this.authors.setElementAt( new Author("80d1a5c7-a858-49a2-b640-3fb3c8620207"), 1);
		//schools
		this.schools = new Vector<School>();
		this.schools.setSize(2);
		this.schools.setElementAt( new School("ffdf7ac9-4c3a-4f7c-a217-b992d9c35d29"), 0);
		this.schools.setElementAt( new School("3c0d1512-d4aa-44dc-adbd-bc1cdd8cda60"), 1);
	}
	
	public String getName() {
		return this.module.name;
	}
	
	public String getDescription() {
		return this.module.description;
	}
	
	public void setSourceFile(File f) {
		this.sourceFile = f;
	}
	
	/**
	 * This throws NullPointerException when no source file has been set, and the boolean result of
	 * File.delete is discarded.
	 */
	public void delete() {
		this.sourceFile.delete();
	}
	
	public void save() throws IOException, ServiceProviderException {
		// Opening a FileOutputStream truncates any existing content, so each save replaces the
		// file completely with the current state of this object.
		OutputStream out = new FileOutputStream(this.sourceFile);
		CMUtils.writeTo(this, out, null);
	}
	
}
