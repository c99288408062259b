/*
 * Reads text values after trimming them and turns the character-reference pairs back into literal
 * [[ and ]], which reverses the escaping that CMUtilsWriter applies inside CDATA.
 */
package gateway.question.xml;

import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.io.xml.XppReader;

import java.io.Reader;

class CMUtilsReader extends XppReader {

    final CMUtilsDriver outer;

    CMUtilsReader(CMUtilsDriver outer, Reader xml, XmlFriendlyReplacer replacer) {
        super(xml, replacer);
        this.outer = outer;
    }

    protected String pullText() {
    	return  super.pullText().trim().replaceAll("&#x005B;&#x005B;", "\\[\\[").replaceAll("&#x005D;&#x005D;", "]]");
    }
    
}
