/*
 * Extends XStream's XPP driver so that it produces CMUtilsReader and CMUtilsWriter instead of the
 * default reader and writer. Both are given the same replacer, while the base replacer goes to the
 * superclass.
 */
package gateway.question.xml;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.Reader;
import java.io.Writer;

class CMUtilsDriver extends XppDriver {
    private final XmlFriendlyReplacer replacer;

    CMUtilsDriver(XmlFriendlyReplacer base, XmlFriendlyReplacer replacer) {
        super(base);

        this.replacer = replacer;
    }

    public HierarchicalStreamReader createReader(Reader xml) {
        return new CMUtilsReader(this, xml, replacer);
    }

    public HierarchicalStreamWriter createWriter(Writer out) {
        return new CMUtilsWriter(this, out, replacer);
    } 
}
