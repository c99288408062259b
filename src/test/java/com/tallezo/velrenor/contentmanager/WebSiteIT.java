package com.tallezo.velrenor.contentmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** The class web site: a folder created, a file uploaded into it and deleted, the folder deleted. */
public class WebSiteIT {

    @Test
    public void browseCreateUploadAndDelete() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.newClass(admin));
        admin.get("/contentmanager/WebSite.do", "actionID", "browseFiles");
        assertTrue(admin.page, admin.page.contains("id=\"fileTree\""));
        admin.post("/contentmanager/WebSite.do", "actionID", "createNewFolder", "currentFolder", "", "newFolderName", "itfolder");
        assertTrue(admin.page, admin.page.contains("itfolder/"));
        admin.upload("/contentmanager/WebSite.do", "uploadFile", "notes.txt", "some notes", "actionID", "uploadFile",
                "currentFolder", "itfolder", "uploadFileType", "regular", "saveFileName", "notes.txt");
        admin.get("/contentmanager/WebSite.do", "actionID", "browseFiles", "currentFolder", "itfolder");
        assertTrue(admin.page, admin.page.contains("notes.txt"));
        admin.get("/contentmanager/WebSite.do", "actionID", "deleteFile", "currentFolder", "itfolder", "fileName", "notes.txt");
        admin.get("/contentmanager/WebSite.do", "actionID", "deleteFolder", "currentFolder", "itfolder");
        admin.get("/contentmanager/WebSite.do", "actionID", "browseFiles");
        assertFalse(admin.page, admin.page.contains("itfolder/"));
    }
}
