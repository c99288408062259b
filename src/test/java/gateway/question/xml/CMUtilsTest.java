/*
 * Builds one module holding a question for each type string, one group and one assignment. It
 * exports the module with CMUtils.writeTo or writeToZip and imports it with cmFromIS. It then
 * checks the result by writing the imported module again and comparing the XML text.
 */
package gateway.question.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;

import configureTest.ZipUnpacker;
import configureTest.ZipUnpackerException;

import gateway.question.xml.assignment.Asgmt;
import gateway.question.xml.module.Mod;
import gateway.question.xml.question.Ques;
import gateway.question.xml.questionGroup.Group;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Course module XML: every question type survives export and import, in a manifest and in a
 * module zip; a malformed file is refused.
 */
public class CMUtilsTest {

    /**
     * Questions are built in this order and compared by index, so the order in the imported module
     * must match.
     */
    private static final String[] TYPES = { "Multiple Choice", "Non Permuting Multiple Choice", "True False",
            "Multiple Selection", "Non Permuting Multiple Selection", "Matching", "Clickable Image", "Essay",
            "Key Words", "Short Phrase", "List - TEXT display", "List - MENU display", "Flash", "Applet", "Numeric",
            "Formula", "Restricted Formula", "Dimensioned Formula", "Formula Mod C", "Multi Formula", "Formula List",
            "Ntuple", "Equation", "Maple", "Palette", "Sketch", "Html5sketch", "Html5fbd", "Multipart", "Inline",
            "Adaptive Inline", "Plain Number", "Dimensioned Number", "Multipart Formula", "Matrix", "Blanks",
            "Spreadsheet" };

    /**
     * Every uid is random, so each call builds a different module; each test compares only within
     * a module it built itself.
     */
    private static CM module() {
        CM cm = new CM();
        cm.module = new Mod(0L, "round trip", "every question type", "foo");
        cm.questions = new Vector<Ques>();
        for (String type : TYPES) {
            cm.questions.add(new Ques(type, UUID.randomUUID().toString()));
        }
        cm.questionGroups = new Vector<Group>();
        cm.questionGroups.add(new Group(UUID.randomUUID().toString()));
        cm.assignments = new Vector<Asgmt>();
        cm.assignments.add(new Asgmt("false", UUID.randomUUID().toString()));
        return cm;
    }

    private static String xml(CM cm) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The third argument is null here, while writeToZip below gets a pattern list; both tests
        // compare XML written this way.
        CMUtils.writeTo(cm, out, null);
        // Decoded as UTF-8 to match the getBytes("UTF-8") used when reading it back.
        return out.toString("UTF-8");
    }

    @Test
    public void everyQuestionTypeSurvivesTheManifest() throws Exception {
        CM cm = module();
        String exported = xml(cm);
        CM imported = CMUtils.cmFromIS(new ByteArrayInputStream(exported.getBytes("UTF-8")));
        assertEquals(TYPES.length, imported.questions.size());
        for (int i = 0; i < TYPES.length; i++) {
            assertEquals(cm.questions.get(i).uid.getVal(), imported.questions.get(i).uid.getVal());
        }
        // The re-export must equal the first export exactly, so import keeps every written value
        // and the element order.
        assertEquals(exported, xml(imported));
    }

    @Test
    public void moduleZipRoundTrip() throws Exception {
        CM cm = module();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zout = new ZipOutputStream(bytes);
        // The regular expression matches web/, then one path segment without a slash, then
        // /Public_Html/.
        CMUtils.writeToZip(cm, zout, new String[] { "web/[^/]+/Public_Html/" });
        // The zip must be closed before it is read, because its central directory is written only
        // on close.
        zout.close();
        ZipUnpacker zip = new ZipUnpacker(new ByteArrayInputStream(bytes.toByteArray()));
        assertNotNull(zip.getEntry("manifest.xml"));
        CM imported = CMUtils.cmFromIS(zip.getEntry("manifest.xml"));
        // class web addresses travel as __BASE_URI__, set to the importing class's address
        assertEquals(xml(cm).replaceAll("web/[^/]+/Public_Html/", "__BASE_URI__"), xml(imported));
    }

    @Test
    public void malformedFilesAreRefused() throws Exception {
        try {
            // Plain text is not a zip archive and must make the unpacker throw
            // ZipUnpackerException.
            new ZipUnpacker(new ByteArrayInputStream("this is not a zip file".getBytes("UTF-8")));
            fail("not a zip");
        } catch (ZipUnpackerException expected) {
        }
        // These are a question element carrying only a uid, a document cut off mid-element, and a
        // root that names java.io.File instead of courseModule. cmFromIS must throw
        // ServiceProviderException for each of them.
        String[] manifests = { "<courseModule><questions><question uid=\"x\"/></questions></courseModule>",
                "<courseModule><module id=\"0\"><name>cut", "<java.io.File><path>/etc</path></java.io.File>" };
        for (String manifest : manifests) {
            try {
                CMUtils.cmFromIS(new ByteArrayInputStream(manifest.getBytes("UTF-8")));
                fail("accepted " + manifest);
            } catch (ServiceProviderException expected) {
            }
        }
    }
}
