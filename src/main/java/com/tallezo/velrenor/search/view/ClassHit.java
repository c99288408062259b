package com.tallezo.velrenor.search.view;

import com.tallezo.velrenor.search.Environment;

import org.apache.lucene.document.Document;

/**
 * A search result of type COURSE; its url is the one stored in the index.
 */
public class ClassHit extends Hit {

	public ClassHit(Document doc) {
		super(doc);
		this.type = Environment.ObjectType.COURSE.toString();
		this.url = doc.get("url");
	}
}
