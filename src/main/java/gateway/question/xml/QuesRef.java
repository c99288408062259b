/*
 * Holds a question's UID together with an optional annotation and its position. The QuestionRef
 * constructor sets the annotation fields only when an annotation exists, and the string
 * constructor parses a trimmed UUID and derives the annotation from it.
 */
package gateway.question.xml;

import gateway.QuestionRef;
import gateway.question.xml.uid.UID;

import java.io.Serializable;
import java.util.UUID;

public class QuesRef implements Serializable {
    private static final long serialVersionUID = 1L;
    
	public UID uid;
	public String annotation;
	public String annotationPos;
	
	public QuesRef(){
		
	}
	
	public QuesRef(QuestionRef qr){
		UUID qUid = qr.getQuestionUid();
		this.uid = new UID(qUid);
		if(qr.getAnnotation() != null){
			this.annotation = qr.getAnnotation().trim();
			this.annotationPos = String.valueOf(qr.getAnnotationPosition());
		}
	}
	
	public QuesRef(String qUidStr){
		this.uid = new UID(UUID.fromString(qUidStr.trim()));
		this.annotation = "annotation " + qUidStr.trim();
		this.annotationPos = "0";
	}
}
