/*
 * Holds one palette definition, a name paired with its definition string, which is fixed at
 * construction since the class has no setters.
 */
package gateway.question.xml.question.palette;

import java.io.Serializable;

/**
 * One named palette definition of a palette question.
 */
public class Palette implements Serializable{

	private static final long serialVersionUID = 1L;
	private String name;
	private String def;

	public Palette() {
	}

	public Palette(String name, String def) {
		this.name = name;
		this.def = def;
	}

	public String getName() {
		return name;
	}

	public String getDef() {
		return def;
	}

}
