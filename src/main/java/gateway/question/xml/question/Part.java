package gateway.question.xml.question;

import gateway.question.xml.name.Name;
import gateway.question.xml.question.hint.Hint;

import java.io.Serializable;
import java.util.Vector;

public class Part extends Ques implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public Part() {
		
	}
	
	/**
	 * This will call the super Ques(qType, qUidStr) constructor and then
	 * set the instance variables to null which are not applicable 
	 *  to a Part Ques object.
	 * The hints vector is given a single default hint.
	 */
	Part(String qType, String qUidStr){
		// Fields not reset below keep the values the Ques constructor assigns.
		super(qType, qUidStr);
		this.uid = null;
		this.chainId = null;
		this.comment = null;
		this.editing = null;
		this.hints = new Vector<>();
		// setSize(1) pads with a null slot, which is filled next, so hints holds exactly one
		// entry.
		this.hints.setSize(1);
		this.hints.setElementAt(new Hint("<p>\n\tThis is a hint.</p>\n",
				"The hint name",
				"The hint description",
				"0.4"), 0);
		this.solution = null;
		this.algorithm = null;
		this.info = null;
		this.numberOfAttempts = null;
		this.numberOfAttemptsLeft = null;
		this.numberOfTryAnother = null;
		this.numberOfTryAnotherLeft = null;
		this.privacy = null;
		this.allowRepublish = null;
		this.attributeAuthor = null;
		this.modifiedBy = null;
		this.modifiedIn = null;
		this.school = null;
		
		this.description = null;
		this.difficulty = null;
		this.language = null;
	}
	
	Part(String qType, String qUidStr, String name){
		// The two-argument constructor runs first, so its nulling happens before these overrides.
		this(qType, qUidStr);
		this.text = "(Unset)";
		this.name = new Name(name);
		// Named parts drop the default hint entirely, leaving hints null rather than empty.
		this.hints = null;
	}

}
