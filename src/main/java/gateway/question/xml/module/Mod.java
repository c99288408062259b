/*
 * Serializable module record with an ID, a name, a description and a URI, all public fields.
 */
package gateway.question.xml.module;

import gateway.question.xml.id.ID;

import java.io.Serializable;

public class Mod implements Serializable{

	private static final long serialVersionUID = 1L;
	public ID id;
	public String name;
	public String description;
	public String uri;
	
	public Mod() {
		
	}
	
	public Mod(long mid, String name, String description, String uri) {
		// The primitive id is boxed and wrapped, so id is never null after this constructor.
		this.id = new ID(Long.valueOf(mid));
		this.name = name;
		this.description = description;
		this.uri = uri;
	}
	

}
