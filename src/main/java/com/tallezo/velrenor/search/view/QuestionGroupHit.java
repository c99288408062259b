package com.tallezo.velrenor.search.view;

import com.tallezo.velrenor.search.Environment;

import org.apache.lucene.document.Document;

/**
 * A search result of type QUESTION_GROUP; its url is the one stored in the index.
 */
public class QuestionGroupHit extends Hit {

	public QuestionGroupHit(Document doc) {
		super(doc);
		this.type = Environment.ObjectType.QUESTION_GROUP.toString();
		this.url = doc.get("url");
	}
}
