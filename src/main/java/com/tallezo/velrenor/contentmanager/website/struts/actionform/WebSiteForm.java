/*
 * Carries the fields of the class web site pages between the browser and the actions through
 * Struts, which fills the form by its setters and reads it by its getters. The two folder setters
 * turn null into an empty string, so rootFolder and currentFolder are never null. resetNewFolder
 * and resetUploadFile put the new-folder and upload fields back to their starting values and clear
 * what an earlier submission left in them.
 */
package com.tallezo.velrenor.contentmanager.website.struts.actionform;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * The class web site pages: the folder shown, the file chosen, a new folder's name and an
 * uploaded file (a regular file or a zip archive to unpack). selectFile marks the pop-up used to
 * pick a file for an editor.
 */
public class WebSiteForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String actionID;
	/**
	 * Both folder fields start as empty strings rather than null, and their setters keep them that
	 * way.
	 */
	private String rootFolder = "";
	private String currentFolder = "";
	private boolean selectFile;
	private String publicUrl;
	private String fileName;
	private String linkUrl;
	private String newFolderName;
	private FormFile uploadFile;
	/**
	 * The upload kind starts as "regular", the same value that resetUploadFile restores.
	 */
	private String uploadFileType = "regular";
	/**
	 * Starts empty rather than null, like the value that resetUploadFile puts back.
	 */
	private String saveFileName = "";

	public void resetNewFolder() {
		newFolderName = "";
	}

	/**
	 * Clears all three upload fields together: the file becomes null, its kind goes back to
	 * "regular" and the save name becomes empty.
	 */
	public void resetUploadFile() {
		uploadFile = null;
		uploadFileType = "regular";
		saveFileName = "";
	}

	public String getActionID() { return actionID; }
	public void setActionID(String actionID) { this.actionID = actionID; }
	public String getRootFolder() { return rootFolder; }
	/**
	 * A null from the request becomes "", so the field keeps the empty-string default it started
	 * with; setCurrentFolder does the same.
	 */
	public void setRootFolder(String rootFolder) { this.rootFolder = rootFolder == null ? "" : rootFolder; }
	public String getCurrentFolder() { return currentFolder; }
	public void setCurrentFolder(String currentFolder) { this.currentFolder = currentFolder == null ? "" : currentFolder; }
	public boolean isSelectFile() { return selectFile; }
	public void setSelectFile(boolean selectFile) { this.selectFile = selectFile; }
	public String getPublicUrl() { return publicUrl; }
	public void setPublicUrl(String publicUrl) { this.publicUrl = publicUrl; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getLinkUrl() { return linkUrl; }
	public void setLinkUrl(String linkUrl) { this.linkUrl = linkUrl; }
	public String getNewFolderName() { return newFolderName; }
	public void setNewFolderName(String newFolderName) { this.newFolderName = newFolderName; }
	public FormFile getUploadFile() { return uploadFile; }
	public void setUploadFile(FormFile uploadFile) { this.uploadFile = uploadFile; }
	public String getUploadFileType() { return uploadFileType; }
	public void setUploadFileType(String uploadFileType) { this.uploadFileType = uploadFileType; }
	public String getSaveFileName() { return saveFileName; }
	public void setSaveFileName(String saveFileName) { this.saveFileName = saveFileName; }
}
