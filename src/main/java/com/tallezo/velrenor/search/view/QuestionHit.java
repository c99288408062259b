package com.tallezo.velrenor.search.view;

import com.tallezo.velrenor.search.Environment;

import org.apache.lucene.document.Document;

/**
 * A search result of type QUESTION; its url is the one stored in the index.
 */
public class QuestionHit extends Hit {

	public QuestionHit(Document doc) {
		super(doc);
		this.type = Environment.ObjectType.QUESTION.toString();
		this.url = doc.get("url");
	}
}
