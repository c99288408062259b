/*
 * Wraps a nullable Long identifier; the no-argument constructor leaves it null.
 */
package gateway.question.xml.id;

import java.io.Serializable;

public class ID implements Serializable{

	private static final long serialVersionUID = 1L;
	private Long val;
	
	public ID() {
		
	}
	
	public ID(Long id) {
		this.val = id;
	}
	
	public Long getVal() {
		return this.val;
	}

}
