package gateway.util;

import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.system.SystemConf;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Maps files of the public web folders (under SystemConf.PUBLIC_HTML) to the URIs that address
 * them, and back. A file's relative URI is its path below PUBLIC_HTML, e.g.
 * "web/Class01/Public_Html/a.png"; its absolute URI is the server URL followed by that path.
 */
public class ResourceLocator {

    /** The resource does not lie in a public web folder. */
    public class InvalidResource extends Exception {
        private static final long serialVersionUID = 1L;

        public InvalidResource(String msg) {
            super(msg);
        }
    }

    private final File file;

    public ResourceLocator(String path) {
        this(new File(path));
    }

    public ResourceLocator(File file) {
        this.file = file;
    }

    /**
     * The URI of this resource: the path below PUBLIC_HTML when relative, else the server URL
     * followed by that path.
     */
    public String getResourceURI(boolean relative) throws InvalidResource {
        String path;
        try {
            String base = SystemConf.PUBLIC_HTML.getCanonicalPath() + File.separator;
            String f = file.getCanonicalPath();
            if (!f.startsWith(base))
                throw new InvalidResource(file.getPath());
            path = f.substring(base.length()).replace(File.separatorChar, '/');
        } catch (IOException e) {
            throw new InvalidResource(e.getMessage());
        }
        return relative ? path : GatewayService.getServerURL().toString() + path;
    }

    /** The file that a relative or absolute URI of a public web folder addresses. */
    public static File getFileByURI(String uri) throws URISyntaxException {
        return getFileByURI(new URI(uri.replace(" ", "%20")));
    }

    public static File getFileByURI(URI uri) {
        String path = uri.getPath();
        if (uri.isAbsolute() || path.startsWith("/")) {
            // drop the context path: the rest follows it, e.g. /ctx/web/... gives web/...
            String context = GatewayService.getContextName();
            if (context != null && !"/".equals(context) && path.startsWith(context + "/"))
                path = path.substring(context.length());
            while (path.startsWith("/"))
                path = path.substring(1);
        }
        return new File(SystemConf.PUBLIC_HTML, path);
    }
}
