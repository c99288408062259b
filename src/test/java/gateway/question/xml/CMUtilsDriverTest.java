/*
 * Checks that XStream with a CMUtilsDriver writes the name field as CDATA, padded by two spaces
 * and with square brackets as character references, escapes other fields as usual, and reads both
 * back unchanged.
 */
package gateway.question.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;

import org.junit.Test;

public class CMUtilsDriverTest {

    public static class Item {
        String name;
        String other;
    }

    @Test
    public void formattedFieldsGoAsCdataAndDoubleBracketsSurviveTheRoundTrip() {
        XmlFriendlyReplacer replacer = new XmlFriendlyReplacer("__", "_");
        XStream xstream = new XStream(new CMUtilsDriver(replacer, replacer));
        xstream.allowTypes(new Class[] { Item.class });
        xstream.alias("item", Item.class);
        Item item = new Item();
        item.name = "a[[b]]c";
        item.other = "x<y";

        String xml = xstream.toXML(item);

        // With the brackets written as references, the "]]" inside the value cannot end the CDATA
        // section early.
        assertTrue(xml, xml.contains("<name><![CDATA[  a&#x005B;&#x005B;b&#x005D;&#x005D;c  ]]></name>"));
        assertTrue(xml, xml.contains("<other>x&lt;y</other>"));
        Item back = (Item) xstream.fromXML(xml);
        assertEquals("a[[b]]c", back.name);
        assertEquals("x<y", back.other);
    }
}
