/*
 * Holds a course module's manifest in memory and converts it to and from XML. Reading turns the
 * root element into the module entry and each resource element into a typed Resource. write builds
 * the same shape back, so a manifest that is read, changed with add or remove, and saved keeps its
 * form. The typed getters filter one shared resource list, and save writes to the file that
 * setFile must set first.
 */
package gateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The manifest of a legacy course module: the module's own entry and the question banks,
 * assignments and web folders it holds. As XML:
 * &lt;module id name description uri&gt;&lt;resource type id name description uri/&gt;...&lt;/module&gt;
 * with type 1 question bank, 2 assignment, 3 web folder.
 */
public class DeploymentDescriptor {

    /**
     * These are the values of the resource type attribute. A manifest may hold other numbers,
     * which are kept and written back but returned by no getter.
     */
    public static final int QUESTION_BANK = 1;
    public static final int ASSIGNMENT = 2;
    public static final int WEB_FOLDER = 3;

    /** One entry of a manifest. */
    public static class Resource {

        private long id;
        private final String name;
        private final String description;
        private final URI uri;
        private final int type;

        public Resource(long id, String name, String description, URI uri, int type) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.uri = uri;
            this.type = type;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public URI getURI() {
            return uri;
        }

        int getType() {
            return type;
        }
    }

    private final Resource module;
    private final List<Resource> resources = new ArrayList<Resource>();
    private File file;

    public DeploymentDescriptor(Resource module) {
        this.module = module;
    }

    public DeploymentDescriptor(InputStream in) throws DeploymentDescriptorException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            // The root element itself is the module entry. It is read with type 0, which matches
            // none of the constants, and write emits no type for it.
            module = read(root, 0);
            // getElementsByTagName returns matching descendants at any depth in document order, so
            // the list keeps the file's order.
            NodeList list = root.getElementsByTagName("resource");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                // A missing or non-numeric type attribute makes parseInt throw, and that is
                // wrapped below like any other failure.
                resources.add(read(e, Integer.parseInt(e.getAttribute("type"))));
            }
        } catch (Exception e) {
            // Parser, number and URI syntax errors all come out as this one checked exception,
            // carrying the cause's message.
            throw new DeploymentDescriptorException(e.getMessage(), e);
        }
    }

    private static Resource read(Element e, int type) throws Exception {
        String id = e.getAttribute("id");
        // An absent id attribute reads as the empty string and becomes 0, and an absent uri gives
        // an empty URI rather than failing.
        return new Resource(id.length() == 0 ? 0 : Long.parseLong(id), e.getAttribute("name"), e.getAttribute("description"),
                new URI(e.getAttribute("uri")), type);
    }

    public String getName() {
        return module.getName();
    }

    public String getDescription() {
        return module.getDescription();
    }

    public Resource[] getQuestionBanks() {
        return get(QUESTION_BANK);
    }

    public Resource[] getAssignments() {
        return get(ASSIGNMENT);
    }

    public Resource[] getWebFolders() {
        return get(WEB_FOLDER);
    }

    /**
     * Copies matches, in insertion order, into a fresh array, so callers may change the array
     * without touching the manifest, though the Resource objects are shared.
     */
    private Resource[] get(int type) {
        List<Resource> list = new ArrayList<Resource>();
        for (Resource r : resources)
            if (r.getType() == type)
                list.add(r);
        return list.toArray(new Resource[list.size()]);
    }

    public void add(Resource r) {
        resources.add(r);
    }

    /**
     * Resource does not override equals, so only the very instance returned by a getter or passed
     * to add is removed.
     */
    public void remove(Resource r) {
        resources.remove(r);
    }

    /**
     * Looks at resources only, so a manifest holding just its module entry counts as empty.
     */
    public boolean isEmpty() {
        return resources.isEmpty();
    }

    File getFile() {
        return file;
    }

    void setFile(File file) {
        this.file = file;
    }

    /** Writes the manifest back to the class's install record it came from. */
    public void save() throws IOException {
        // The stream is opened before the try, so finally closes it even when write throws.
        OutputStream out = new FileOutputStream(file);
        try {
            write(out);
        } finally {
            out.close();
        }
    }

    void write(OutputStream out) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // A null name, description or URI is written as an empty attribute, which read turns
            // into an empty string or an empty URI rather than null.
            Element root = element(doc, "module", module);
            doc.appendChild(root);
            for (Resource r : resources) {
                Element e = element(doc, "resource", r);
                // Only resources get a type attribute, matching the 0 that read gives the module.
                e.setAttribute("type", String.valueOf(r.getType()));
                root.appendChild(e);
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Element element(Document doc, String tag, Resource r) {
        Element e = doc.createElement(tag);
        e.setAttribute("id", String.valueOf(r.getId()));
        e.setAttribute("name", r.getName() == null ? "" : r.getName());
        e.setAttribute("description", r.getDescription() == null ? "" : r.getDescription());
        e.setAttribute("uri", r.getURI() == null ? "" : r.getURI().toString());
        return e;
    }
}
