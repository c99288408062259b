/*
 * Holds a units table's name and definition, fixed at construction, plus an optional help string
 * that can be set later.
 */
package gateway.question.xml.question.unitsTable;

import java.io.Serializable;

public class UnitsTable implements Serializable{

	private static final long serialVersionUID = 1L;

	private String name;
	private String def;
	private String help;
	
	public UnitsTable() {
		
	}
	
	public UnitsTable(String name, String def) {
		this.name = name;
		this.def = def;
	}
	
	public UnitsTable(String name, String def, String help) {
		this.name = name;
		this.def = def;
		this.help = help;
	}
	
	public String getName() {
		return name;
	}

	public String getDef() {
		return def;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

}
