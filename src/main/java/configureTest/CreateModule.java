package configureTest;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.ClassConf;
import gateway.DeploymentDescriptor;
import gateway.question.xml.CM;
import gateway.question.xml.CMUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes a course module to a zip file in a thread of its own; MonitorModuleProcessing watches
 * it (session "save.module") and sends the file when it is done.
 */
public class CreateModule implements Runnable {

    private final ClassConf cc;
    private final File module;
    private final CM cm;
    private String moduleName;
    private String[] rootURLs;
    private volatile boolean done = false;
    private volatile String error = null;

    public CreateModule(ClassConf cc, File module, CM cm) {
        this.cc = cc;
        this.module = module;
        this.cm = cm;
    }

    /**
     * Modules of the old descriptor format are not written again: the thread ends with an error.
     */
    public CreateModule(ClassConf cc, File module, DeploymentDescriptor dd) {
        this(cc, module, (CM) null);
    }

    public void run() {
        try {
            if (cm == null) {
                throw new IllegalStateException(MessageUtils.getMessage("ManageModules.Error.LegacyModuleNotSaved"));
            }
            ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(module));
            try {
                if (rootURLs == null) {
                    CMUtils.writeToZip(cm, zout);
                } else {
                    CMUtils.writeToZip(cm, zout, rootURLs);
                }
            } finally {
                zout.close();
            }
        } catch (Throwable e) {
            error = e.getMessage() == null ? e.toString() : e.getMessage();
            module.delete();
        } finally {
            done = true;
        }
    }

    public boolean isDone() {
        return done;
    }

    /** The reason the module could not be written, or null. */
    public String getError() {
        return error;
    }

    public File getModule() {
        return module;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setRootURLs(String[] rootURLs) {
        this.rootURLs = rootURLs;
    }
}
