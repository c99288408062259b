package configureTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A zip file read into memory, so that each entry can be read any number of times and the
 * unpacker can be kept between requests. Html content converted from the entries can be kept
 * beside them.
 */
public class ZipUnpacker implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
    private final LinkedHashMap<String, String> htmlContent = new LinkedHashMap<String, String>();

    /**
     * The entry names, to be walked as an Enumeration or in a for loop.
     */
    public static class Entries implements Enumeration<String>, Iterable<String> {
        private final List<String> names;
        private int next = 0;

        Entries(List<String> names) {
            this.names = names;
        }

        public boolean hasMoreElements() {
            return next < names.size();
        }

        public String nextElement() {
            return names.get(next++);
        }

        public Iterator<String> iterator() {
            return names.iterator();
        }
    }

    /**
     * Reads the whole zip; a stream that holds no zip entry is refused.
     */
    public ZipUnpacker(InputStream in) throws ZipUnpackerException {
        try {
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = zin.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                entries.put(entry.getName(), out.toByteArray());
            }
        } catch (IOException e) {
            throw new ZipUnpackerException("The file is not a valid zip file: " + e.getMessage(), e);
        }
        if (entries.isEmpty()) {
            throw new ZipUnpackerException("The file is not a valid zip file or is empty");
        }
    }

    public Entries getEntries() {
        return new Entries(new ArrayList<String>(entries.keySet()));
    }

    /**
     * @return a new stream over the entry, or null if there is no such entry
     */
    public ByteArrayInputStream getEntry(String name) {
        byte[] data = entries.get(name);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /**
     * Writes the entry to the target file, creating its folders; a folder entry creates the folder.
     */
    public void extractTo(File target, String name) throws ZipUnpackerException {
        byte[] data = entries.get(name);
        if (data == null) {
            throw new ZipUnpackerException("No entry " + name);
        }
        if (name.endsWith("/")) {
            target.mkdirs();
            return;
        }
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            out.write(data);
        } catch (IOException e) {
            throw new ZipUnpackerException("Cannot write " + target + ": " + e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void addHtmlContent(String path, String html) {
        htmlContent.put(path, html);
    }

    public String getHtmlContent(String path) {
        return htmlContent.get(path);
    }

    public Iterable<String> getHtmlContentKeys() {
        return new ArrayList<String>(htmlContent.keySet());
    }
}
