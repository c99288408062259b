/*
 * Serves repeated requests for the same module save. While the CreateModule thread in the session
 * is still running, each request shows the waiting page again. Once the thread is done, the
 * request clears the session attribute and then either reports the thread's error or streams the
 * zip and deletes it.
 */
package configureTest;

import com.tallezo.velrenor.application.MessageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import skin.StdFrame;

/**
 * Watches the CreateModule thread held in the session ("save.module"): shows a page that
 * reloads itself until the module zip is written, then sends the zip as a download.
 */
public class MonitorModuleProcessing extends ConfigureTest {

    private static final File MONITOR = new File(ManageModules.HOME, "monitor.html");

    public void run() {
        // A null here means that no save was started in this session, or that a finished one was
        // already collected.
        CreateModule crm = (CreateModule) getSession().getAttribute("save.module");
        if (crm == null) {
            die(MessageUtils.getMessage("ManageModules.Error.NoInstalledCMSelected"));
            return;
        }
        if (!crm.isDone()) {
            StdFrame fr = new StdFrame(this);
            fr.setModuleTitle(MessageUtils.getMessage("ManageModules.ModuleTile.CourseModules"));
            // The page posts back to this same class, so each reload runs this method again and
            // checks the thread anew.
            fr.setAction(MonitorModuleProcessing.class.getName());
            fr.setContent(MONITOR);
            fr.manage();
            return;
        }
        // The attribute is removed before the error check, so a later request does not find a
        // thread that has already been reported.
        getSession().removeAttribute("save.module");
        if (crm.getError() != null) {
            die(crm.getError());
            return;
        }
        File module = crm.getModule();
        HttpServletResponse response = getHttpServletResponse();
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + crm.getModuleName() + "\"");
        response.setContentLength((int) module.length());
        InputStream in = null;
        try {
            in = new FileInputStream(module);
            OutputStream out = response.getOutputStream();
            IOUtils.copy(in, out);
            out.flush();
        } catch (IOException e) {
            die(e.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
            // The zip is deleted in the finally block, so it is removed whether or not the copy
            // succeeded.
            module.delete();
        }
    }
}
