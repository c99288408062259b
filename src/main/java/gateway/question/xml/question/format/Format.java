/*
 * Holds one format value, placed into columns or into input according to the question type.
 */
package gateway.question.xml.question.format;

import java.io.Serializable;

public class Format implements Serializable{

	private static final long serialVersionUID = 1L;
	private String columns;
	private String input;
	
	public Format() {
		
	}
	
	public Format(String qType, String val) {
		// A "matching" type, in any case, stores val as columns; any other type stores it as
		// input, so only one field is set.
		if (qType.toLowerCase().equals("matching")){
			this.columns = val;
		} else {
			this.input = val;
		}
	}

	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}
}
