/*
 * Serves the site-file manager pages through Struts dispatch: a request parameter picks one of
 * these handlers, and each handler reads and updates the shared WebSiteForm and returns a named
 * forward. Browsing builds a file tree from a FileLocator, or from a WorksheetLocator for
 * worksheets, and stores it as a request attribute. The delete, create-folder and upload handlers
 * call the FileLocator and then run browseFiles, so the page shows the updated tree. Failures from
 * the locator become saved ActionMessages rather than exceptions. Every page has a popup variant,
 * used when the form is in file-selection mode.
 */
package com.tallezo.velrenor.contentmanager.website.struts.action;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.contentmanager.website.bean.FileEntryBean;
import com.tallezo.velrenor.contentmanager.website.logic.FileLocator;
import com.tallezo.velrenor.contentmanager.website.logic.WorksheetLocator;
import com.tallezo.velrenor.contentmanager.website.struts.actionform.WebSiteForm;
import com.tallezo.velrenor.exception.VelreNorException;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.utilities.struts.ActionUtils;

import gateway.ClassConf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.actions.DispatchAction;

/**
 * Action class to support mapping site files
 * 
 */
public class WebSiteAction extends DispatchAction {

	/**
	 * Forward names resolved through mapping.findForward; each page has a plain and a popup name,
	 * and the popup name is chosen whenever the form's selectFile flag is set.
	 */
	private static final String FORWARD_SITE_BROWSER = "siteBrowser";
	private static final String FORWARD_SITE_BROWSER_POPUP = "siteBrowserPopup";
	private static final String FORWARD_NEW_FOLDER = "newFolder";
	private static final String FORWARD_NEW_FOLDER_POPUP = "newFolderPopup";
	private static final String FORWARD_UPLOAD_FILE = "uploadFile";
	private static final String FORWARD_UPLOAD_FILE_POPUP = "uploadFilePopup";
	private static final String FORWARD_SELECT_FILE = "fileSelected";
	/**
	 * Request attribute keys under which the browse handlers store the resource owner's name and
	 * the built tree.
	 */
	private static final String REQUEST_ATTRIBUTE_FILE_TREE_ROOT = "fileTreeRoot";
	private static final String REQUEST_ATTRIBUTE_FILE_TREE = "fileTree";


	/**
	 * DispatchAction calls this when the request carries no method parameter, so the default view
	 * is the file browser.
	 */
	public ActionForward unspecified(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {
		return browseFiles(mapping, form, request, response);
	}


	/**
	 * Copies the class's public HTML URL into the form, then builds the tree for the form's root
	 * and current folders and stores it under fileTree. The tree root attribute is set only when a
	 * resource owner exists; otherwise it stays absent.
	 */
	public ActionForward browseFiles(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {

		WebSiteForm theForm = (WebSiteForm)form;

		ClassConf classConf = ActionUtils.getClassConf(request);
		theForm.setPublicUrl(classConf.getPublicHtmlURL().toString());

		ClassDTO owner = ActionUtils.getResourceOwner(request);
		if (owner != null) {
			request.setAttribute(REQUEST_ATTRIBUTE_FILE_TREE_ROOT, owner.getName());	
		}		

		// set up the file tree
		request.setAttribute(REQUEST_ATTRIBUTE_FILE_TREE,
				new FileLocator(ActionUtils.getClassConf(request)).getFileTree(theForm.getRootFolder(),
						theForm.getCurrentFolder(),
						new ArrayList<FileEntryBean>()));


		return (theForm.isSelectFile() ? mapping.findForward(FORWARD_SITE_BROWSER_POPUP) : mapping.findForward(FORWARD_SITE_BROWSER) );


	}

	
	/**
	 * Same flow as browseFiles, but the tree comes from WorksheetLocator; it returns the same
	 * browser forwards.
	 */
	public ActionForward browseWorksheets(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {

		WebSiteForm theForm = (WebSiteForm)form;

		ClassConf classConf = ActionUtils.getClassConf(request);
		theForm.setPublicUrl(classConf.getPublicHtmlURL().toString());

		ClassDTO owner = ActionUtils.getResourceOwner(request);
		if (owner != null) {
			request.setAttribute(REQUEST_ATTRIBUTE_FILE_TREE_ROOT, owner.getName());	
		}		

		// set up the file tree
		request.setAttribute(REQUEST_ATTRIBUTE_FILE_TREE,
				new WorksheetLocator(ActionUtils.getClassConf(request)).getFileTree(theForm.getRootFolder(),
						theForm.getCurrentFolder(),
						new ArrayList<>()));


		return (theForm.isSelectFile() ? mapping.findForward(FORWARD_SITE_BROWSER_POPUP) : mapping.findForward(FORWARD_SITE_BROWSER) );


	}

	
	public ActionForward selectFile(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {

		WebSiteForm theForm = (WebSiteForm)form;
		String homeDir = ActionUtils.getClassConf(request).getPublicHtmlURL().toString();

		// The folder gets a trailing slash only when it is non-empty, so folder "img" with file
		// "a.png" gives homeDir + "img/a.png", while an empty folder gives homeDir + "a.png".
		String theLink = homeDir + ("".equals(theForm.getCurrentFolder()) ? theForm.getCurrentFolder() : theForm.getCurrentFolder() + "/") + theForm.getFileName();

		// set the link url 
		theForm.setLinkUrl(theLink);
		return mapping.findForward(FORWARD_SELECT_FILE);

	}
	
	

	public ActionForward deleteFolder(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {

		WebSiteForm theForm = (WebSiteForm)form;

		// delete the folder
		theForm.setCurrentFolder(new FileLocator(ActionUtils.getClassConf(request)).deleteFolder(theForm.getCurrentFolder()));

		return browseFiles(mapping, form, request, response);

	}


	public ActionForward deleteFile(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {

		WebSiteForm theForm = (WebSiteForm)form;

		// A failed delete is reported as messages, but the browser is still shown; createNewFolder
		// and uploadFile instead return to their entry pages on failure.
		try {
			// delete the file
			new FileLocator(ActionUtils.getClassConf(request)).deleteFile(theForm.getCurrentFolder(),
					theForm.getFileName());
		} catch (VelreNorException e) {
			ActionMessages msgs = new ActionMessages();
			e.addMessage(msgs);
			saveMessages(request, msgs);
		}

		return browseFiles(mapping, form, request, response);

	}
	

	public ActionForward showNewFolder(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {

		WebSiteForm theForm = (WebSiteForm)form;

		// Clears earlier new-folder input so the entry page starts empty.
		theForm.resetNewFolder();

		return (theForm.isSelectFile() ? mapping.findForward(FORWARD_NEW_FOLDER_POPUP) : mapping.findForward(FORWARD_NEW_FOLDER));

	}


	public ActionForward createNewFolder(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {

		WebSiteForm theForm = (WebSiteForm)form;
		FileLocator fileLocator = new FileLocator(ActionUtils.getClassConf(request));

		try {

			// On success the new folder becomes the current folder for the browse that follows.
			theForm.setCurrentFolder(fileLocator.makeDirectory(theForm.getCurrentFolder(), theForm.getNewFolderName()));

		} catch (VelreNorException e) {
			ActionMessages msgs = new ActionMessages();
			e.addMessage(msgs);
			saveMessages(request, msgs);
			return (theForm.isSelectFile() ? mapping.findForward(FORWARD_NEW_FOLDER_POPUP) : mapping.findForward(FORWARD_NEW_FOLDER));

		}

		return browseFiles(mapping, form, request, response);

	}


	public ActionForward showUploadFile(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {

		WebSiteForm theForm = (WebSiteForm)form;

		theForm.resetUploadFile();

		return (theForm.isSelectFile() ? mapping.findForward(FORWARD_UPLOAD_FILE_POPUP) : mapping.findForward(FORWARD_UPLOAD_FILE));

	}


	public ActionForward uploadFile(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {

		WebSiteForm theForm = (WebSiteForm)form;
		FileLocator fileLocator = new FileLocator(ActionUtils.getClassConf(request));
		
		// Takes the text after the last dot, so "Notes.PDF" gives "PDF". A name with no dot gives
		// lastIndexOf -1, so the whole name is used as the extension.
		String fileExtension = theForm.getUploadFile().getFileName().substring(theForm.getUploadFile().getFileName().lastIndexOf('.') + 1);
		String RESOURCE_FILE_EXTENSIONS_TAG = "FILE_EXTENSIONS";
		String fileExtensions = VelreNorSystemConfiguration.getProperty(RESOURCE_FILE_EXTENSIONS_TAG);
		// Whitespace is stripped before splitting, so a property value "pdf, png ,zip" yields
		// {pdf, png, zip}. The configured entries are not lowercased; only the uploaded extension
		// is.
		Set<String> allowedFileExtensions = new HashSet<String>(Arrays.asList(fileExtensions.replaceAll("\\s+","").split(",")));
		
		// The type check runs only for non-empty uploads; an empty one skips it and is caught by
		// the next check instead. Both error paths clear the save file name and return to the
		// upload page.
		if(theForm.getUploadFile().getFileSize() > 0 && !allowedFileExtensions.contains(fileExtension.toLowerCase())) {
			ActionMessages msgs = new ActionMessages();
			ActionMessage msg = new ActionMessage("FileType.Error.FileExtension.NotSupported", theForm.getUploadFile().getFileName());
			msgs.add("org.apache.struts.action.ERROR", msg);
			saveMessages(request, msgs);
			theForm.setSaveFileName("");
			return (theForm.isSelectFile() ? mapping.findForward(FORWARD_UPLOAD_FILE_POPUP) : mapping.findForward(FORWARD_UPLOAD_FILE));
		}
		
		// Check for no file uploaded
		if (theForm.getUploadFile().getFileSize() <= 0) {
			ActionMessages msgs = new ActionMessages();
			ActionMessage msg = new ActionMessage("msg.FileLocator.Upload.FileNotFound");
			msgs.add("org.apache.struts.action.ERROR", msg);
			saveMessages(request, msgs);
			theForm.setSaveFileName("");
			return (theForm.isSelectFile() ? mapping.findForward(FORWARD_UPLOAD_FILE_POPUP) : mapping.findForward(FORWARD_UPLOAD_FILE));
		}

		try {
			// Only the exact value "regular" goes to uploadRegularFile with the chosen save name.
			// Any other value, including null, sends the upload to uploadZipArchive with just the
			// current folder.
			if ("regular".equals(theForm.getUploadFileType())) {

				fileLocator.uploadRegularFile(theForm.getUploadFile(),
						theForm.getCurrentFolder(), theForm.getSaveFileName());

			} else {

				fileLocator.uploadZipArchive(theForm.getUploadFile(),
						theForm.getCurrentFolder());

			}


		} catch (VelreNorException e) {
			ActionMessages msgs = new ActionMessages();
			e.addMessage(msgs);
			saveMessages(request, msgs);
			return (theForm.isSelectFile() ? mapping.findForward(FORWARD_UPLOAD_FILE_POPUP) : mapping.findForward(FORWARD_UPLOAD_FILE));

		}

		// Reaching here means the locator raised no VelreNorException, so the refreshed tree is
		// shown.
		return browseFiles(mapping, form, request, response);

	}

}
