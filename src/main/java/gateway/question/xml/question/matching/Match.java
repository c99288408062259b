/*
 * Pairs a term with a vector of Def entries and an optional correct value, with a getter and a
 * setter for each.
 */
package gateway.question.xml.question.matching;

import java.io.Serializable;
import java.util.Vector;

public class Match implements Serializable{

	private static final long serialVersionUID = 1L;
	private String term;
	private Vector<Def> defs;
	private String correct;
	
	public Match() {
		
	}
	
	/**
	 * correct stays null here, and the caller's vector reference is kept, so later changes to it
	 * show through getDefs.
	 */
	public Match(String term, Vector<Def> defs) {
		this.term = term;
		this.defs = defs;
	}
	
	public Match(String term, Vector<Def> defs, String correct) {
		this.term = term;
		this.defs = defs;
		this.correct = correct;
	}
	
	public String getTerm() {
		return term;
	}
	public void setTerm(String term) {
		this.term = term;
	}
	public Vector<Def> getDefs() {
		return defs;
	}
	public void setDefs(Vector<Def> defs) {
		this.defs = defs;
	}
	public String getCorrect() {
		return correct;
	}
	public void setCorrect(String correct) {
		this.correct = correct;
	}
}
