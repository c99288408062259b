/*
 * Pretty-prints XML. Text of elements named in formattedQuestionFields is wrapped in CDATA, and
 * elements named in keyElements get an extra line break. startNode sets both flags from the
 * element name, and writeText and getNewLine read them afterward, so each flag reflects the most
 * recently started element until the next startNode.
 */
package gateway.question.xml;

import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;

import java.io.Writer;
import java.util.Arrays;

class CMUtilsWriter extends PrettyPrintWriter {

	boolean cdata = false;
	boolean isKeyElement = false;
	public final String[] formattedQuestionFields = {"name", "description", "uri", "chainId", "comment", "solution", "algorithm", "info", "text", "answer", "fixed", "choice", "term", "def", "imageURL", "region", "num", "units", "digit", "error", 
		"percent", "tolerance", "help", "maple", "mapleAnswer", "plot", "libname", "worksheet", "worksheetFile", "initParams", "palette", "example", "axes", "gradingCode", 
		"ticks", "grid", "options", "controlPoints", "forces", "angleCriteria", "backgroundImage", "displayName", "annotation", 
		"headerText", "exitText", "prerequ", "passFeedback", "failFeedback", "showFinalGradeFeedback", "noFinalGradeFeedback", "address"}; 
	 
	public final String[] keyElements = {"questions", "question", "parts", "part", "sections", "section", "questionGroups", "group", "questionUids", "assignmentUids", "subjects", "subject", "assignments", "assignment",
		"aqGroup", "policies", "branches", "assignmentBranch", "abqGroup", "adaptivePoliciesBasic", "adaptive", "webResources", "folder", "authors", "author", "schools", "school",
		"module", "sourceFile"};
	
    final CMUtilsDriver outer;

    CMUtilsWriter(CMUtilsDriver outer, Writer out, XmlFriendlyReplacer replacer) {
        super(out, replacer);
        this.outer = outer;
    }
    
    public void startNode(String name) {
      if(name.equals("answer")) {
    	  System.out.print("");
      }
    	  
    	this.cdata = Arrays.asList(formattedQuestionFields).contains(name);
    	this.isKeyElement = Arrays.asList(keyElements).contains(name);
      
    	super.startNode(name);
    }
    
    protected void writeText(QuickWriter writer, String text) {
        if (text != null && cdata) {
            writer.write("<![CDATA[  ");
            // A literal "]]>" would close the CDATA section early, so every [[ and ]] is written
            // as character-reference text; for example "a]]>b" becomes "a&#x005D;&#x005D;>b". The
            // text is trimmed and padded with two spaces, and the reader trims that padding away
            // again.
            writer.write(text.trim().replaceAll("\\[\\[", "&#x005B;&#x005B;").replaceAll("\\]\\]", "&#x005D;&#x005D;"));
            writer.write("  ]]>");
        } else {
            super.writeText(writer, text);
        }
    }
    
    /**
     * When the latest element is a key element, an extra "\n" comes before the normal line break,
     * which leaves a blank line between such elements.
     */
    protected String getNewLine(){
    	//if the current tag is a key element then put it on a new line.
    	if(this.isKeyElement){
    		return "\n" + super.getNewLine();
    	} else {
    		return super.getNewLine();
    	}
    }
}
