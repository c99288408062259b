/*
 * Base class for one search result. The static getHit factory chooses a subclass from a Lucene
 * document's "type" field, and the constructor copies the document's name. highlight fills the
 * description with the best matching fragment, falling back to a fixed-length prefix of the text.
 * url and type have no initialisers here and are left to subclasses.
 */
package com.tallezo.velrenor.search.view;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.search.Environment;

import java.io.IOException;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.TokenSources;

public abstract class Hit {
	/**
	 * Computed once when the class loads: the first eight characters of the instance uid, or fewer
	 * for a shorter uid, and empty if the lookup fails.
	 */
	final static String INSTANCE = getInstanceUid();
	protected String url;
	protected String name;
	protected String description;
	protected String type; // see ObjectType 
	
	protected Hit(Document doc){
		setName(doc.get("name"));
	}
	
	private static String getInstanceUid(){
		String output;
		try {
			output = VelreNorSystemConfiguration.getCreateInstanceUid().toString();
		} catch (ServiceProviderException e) {
			e.printStackTrace();
			output = "";
		}
		// Math.min keeps substring in range, e.g. a 5-character uid is kept whole.
		return output.substring(0, Math.min(8, output.length()));
	}
	
	public static Hit getHit(Document doc){
		// Documents need a type field; a value that matches no ObjectType returns null, which
		// callers must handle.
		String type = doc.get("type");
		if (type.equals(Environment.ObjectType.QUESTION.toString())){
			return new QuestionHit(doc);
		} else if (type.equals(Environment.ObjectType.ASSIGNMENT.toString())){
			return new AssignmentHit(doc);
		} else if (type.equals(Environment.ObjectType.COURSE.toString())){
			return new ClassHit(doc);
		} else if (type.equals(Environment.ObjectType.QUESTION_GROUP.toString())){
			return new QuestionGroupHit(doc);
		}
		return null;
	}
	
	public void highlight(String content, Highlighter highlighter) {
		// Re-analyzes the supplied text under DEFAULT_FIELD instead of reading token data stored
		// in the index.
		TokenStream stream = TokenSources.getTokenStream(Environment.DEFAULT_FIELD,
				content, Environment.analyzer);
		String fragment;
		try {
			// Lucene's highlighter returns null when no query term occurs, so the description can
			// end up null.
			fragment = highlighter.getBestFragment(stream, content);
			setDescription(fragment);
		} catch (InvalidTokenOffsetsException e) {
			// On failure the description is the text's first FRAGMENT_SIZE characters, e.g. 200 of
			// a 500-character text.
			setDescription(content.substring(0, Math.min(Environment.FRAGMENT_SIZE,
					content.length())));
			e.printStackTrace();
		} catch (IOException e) {
			setDescription(content.substring(0, Math.min(Environment.FRAGMENT_SIZE,
					content.length())));
			e.printStackTrace();
		}
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String d) {
		this.description = d;
	}

	/**
	 * No setter exists here; only subclasses can assign type.
	 */
	public String getType() {
		return type;
	}
}
