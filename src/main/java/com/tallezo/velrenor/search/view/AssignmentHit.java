package com.tallezo.velrenor.search.view;

import com.tallezo.velrenor.search.Environment;

import org.apache.lucene.document.Document;

/**
 * A search result of type ASSIGNMENT; its url is the one stored in the index.
 */
public class AssignmentHit extends Hit {

	public AssignmentHit(Document doc) {
		super(doc);
		this.type = Environment.ObjectType.ASSIGNMENT.toString();
		this.url = doc.get("url");
	}
}
