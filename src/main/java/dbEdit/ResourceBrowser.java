package dbEdit;

import server.cgi.JavaCGI;

/**
 * Picks a file of the class web site for the question being edited: the web site browser in its
 * file-choosing form.
 */
public class ResourceBrowser extends DbEdit {

	public void run() {
		JavaCGI.forward("/contentmanager/WebSite.do?actionID=browseFiles&selectFile=true", getHttpServletRequest(),
				getHttpServletResponse());
	}
}
