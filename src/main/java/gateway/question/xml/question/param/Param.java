package gateway.question.xml.question.param;

import java.io.Serializable;

/**
 * One named parameter of an applet, flash or grader definition.
 */
public class Param implements Serializable{

	private static final long serialVersionUID = 1L;
	private String name;
	private String value;

	public Param() {
	}

	public Param(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}
