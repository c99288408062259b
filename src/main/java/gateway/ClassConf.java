/*
 * Represents one class of the gateway, built on its ClassDTO: it works out the class's folders and
 * public web URL, reads its assignments through the AssignmentCache, and saves, shares and removes
 * assignments in transactions of the request's Session. Saving writes the shared AssignmentContent
 * first, then the assignment_class row that places it in this class, and can add that row to
 * descendant classes. Installed course modules and legacy deployment descriptors are kept as
 * numbered XML files in folders under the class home. cmFiles records which file each module read
 * or added by this instance came from.
 */
package gateway;

import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.monitor.AssignmentCache;
import com.tallezo.velrenor.gateway.system.ClassRelationshipManager;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.qbeditor.beans.ImportBean;

import gateway.question.xml.CM;
import gateway.question.xml.CMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.struts.util.LabelValueBean;

/**
 * One class of the gateway: its record (ClassDTO), its folders under the gateway home, its
 * assignments (through the AssignmentCache) and its installed course modules.
 * Folders: &lt;home&gt;/&lt;dirname&gt; with tests/, installed/ (deployment descriptors) and installed9/
 * (course modules); the public web folder is &lt;home&gt;/html/web/&lt;dirname&gt;/Public_Html.
 */
public class ClassConf {

    /** An assignment could not be saved for the class. */
    public static class AssignmentSaveException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * May be null, in which case the message shows an empty class name.
         */
        private final ClassConf classConf;

        public AssignmentSaveException(ClassConf classConf, String message) {
            super(message);
            this.classConf = classConf;
        }

        public String getUserFriendlyMessage() {
            return com.tallezo.velrenor.application.MessageUtils.getMessage("ClassConf.Error.AssignmentSave",
                    new Object[] {classConf == null ? "" : classConf.getClassName(), getMessage()});
        }
    }

    private ClassDTO classDTO;
    /**
     * True only when the tests folder and the public web folder both exist after setClassDTO tried
     * to create them.
     */
    private boolean initialized;

    public ClassConf(ClassDTO classDTO) {
        setClassDTO(classDTO);
    }

    public ClassDTO getClassDTO() {
        return classDTO;
    }

    /** Takes the record and makes the class's folders; the class is initialized when they exist. */
    public void setClassDTO(ClassDTO classDTO) {
        this.classDTO = classDTO;
        // mkdirs creates missing parents and leaves existing folders alone; its result is ignored,
        // and isDirectory decides initialized.
        getTestsDir().mkdirs();
        getPublicHtmlDir().mkdirs();
        initialized = getTestsDir().isDirectory() && getPublicHtmlDir().isDirectory();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public long getClassId() {
        return classDTO.getCid();
    }

    public String getClassName() {
        return classDTO.getName();
    }

    public String getCourseId() {
        return classDTO.getCourseId();
    }

    public void setCourseId(String courseId) {
        classDTO.setCourseId(courseId);
    }

    public long getInstructorId() {
        return classDTO.getInstructorId();
    }

    /** The class this one is shared from, or null. */
    public ClassConf getParent() {
        Long parent = classDTO.getParentId();
        // A null or 0 parent id both mean there is no parent.
        return parent == null || parent.longValue() == 0 ? null : ClassRelationshipManager.getClassConf(parent);
    }

    // ------------------------------------------------------------------ folders

    private String getDirName() {
        String d = classDTO.getDirName();
        // The dirname is trimmed; a blank or missing one falls back to class plus the id, e.g.
        // class 42 gives class42.
        return d != null && d.trim().length() > 0 ? d.trim() : "class" + classDTO.getCid();
    }

    public File getHomeDir() {
        return new File(GatewayService.getGatewayHome(), getDirName());
    }

    public File getTestsDir() {
        return new File(getHomeDir(), "tests");
    }

    public File getPublicHtmlDir() {
        // The relative URL string also serves as the path under SystemConf.PUBLIC_HTML, with its
        // slashes turned into the platform separator.
        return new File(SystemConf.PUBLIC_HTML, getRelativePublicHtmlURLString().replace('/', File.separatorChar));
    }

    /** The public web folder's URL relative to the server URL: web/&lt;dirname&gt;/Public_Html/. */
    public String getRelativePublicHtmlURLString() {
        return "web/" + getDirName() + "/Public_Html/";
    }

    public URL getPublicHtmlURL() {
        try {
            // Resolves the relative string against the server URL; a MalformedURLException becomes
            // unchecked.
            return new URL(GatewayService.getServerURL(), getRelativePublicHtmlURLString());
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "web_folders" and the sub-folders of the public web folder, as module resources name them. */
    public List<String> getWebFolderNames() {
        List<String> names = new ArrayList<String>();
        // Passing the root's absolute path length lets each folder be named by its path below the
        // root.
        addWebFolders(names, getPublicHtmlDir(), getPublicHtmlDir().getAbsolutePath().length());
        return names;
    }

    private static void addWebFolders(List<String> names, File dir, int root) {
        if (dir.isDirectory()) {
            // Example: the root gives web_folders, and a sub-folder images/icons gives
            // web_folders/images/icons. Files are visited too, but only folders are added.
            names.add(("web_folders" + dir.getAbsolutePath().substring(root)).replace(File.separatorChar, '/'));
            File[] files = dir.listFiles();
            // Sorting gives a stable order: each folder comes before its own sub-folders, and
            // siblings are in name order.
            Arrays.sort(files);
            for (File f : files)
                addWebFolders(names, f, root);
        }
    }

    // ------------------------------------------------------------------ assignments

    /** The class's assignments, its own and those a parent shares with it, in their order. */
    public List<Assignment> getAssignments() {
        return AssignmentCache.getInstance().getAssignments(getClassId(), null);
    }

    public Assignment getAssignmentByAssignmentClassId(long assignmentClassId) {
        return AssignmentCache.getInstance().getAssignmentByAssignmentClassId(getClassId(), assignmentClassId);
    }

    public Assignment getAssignment(AssignmentDTO dto) {
        return getAssignmentByContentId(dto.getId());
    }

    public Assignment getAssignmentByContentId(long contentId) {
        return AssignmentCache.getInstance().getAssignmentByContentId(getClassId(), contentId);
    }

    public Assignment getAssignmentByName(String name) {
        // The first assignment with exactly this name wins; null when none matches.
        for (Assignment a : getAssignments())
            if (a.getName() != null && a.getName().equals(name))
                return a;
        return null;
    }

    public boolean containsAssignment(Assignment assignment) {
        // Membership is checked by assignment-class id, not by content.
        return getAssignmentByAssignmentClassId(assignment.getAssignmentClassId()) != null;
    }

    /** The content ids of the class's assignments. */
    public List<Long> getAssignmentContentIdList() {
        List<Long> ids = new ArrayList<Long>();
        for (Assignment a : getAssignments())
            ids.add(a.getContentId());
        return ids;
    }

    public void addAssignment(Assignment assignment, boolean toDescendents, UUID author) throws AssignmentSaveException {
        // Appends at the end, using the current number of assignments as the position.
        addAssignment(getAssignments().size(), assignment, toDescendents, author);
    }

    /**
     * Saves a new assignment at position pos of the class; with toDescendents the classes that
     * share this one get it too.
     */
    public void addAssignment(int pos, Assignment assignment, boolean toDescendents, UUID author) throws AssignmentSaveException {
        save(assignment, pos, toDescendents, author);
    }

    /** Saves the changes of one of the class's assignments (a new one is added). */
    public void updateAssignment(Assignment assignment, boolean toDescendents, UUID author) throws AssignmentSaveException {
        // -1 tells save to append if the assignment proves to be new to the class.
        save(assignment, -1, toDescendents, author);
    }

    /**
     * Synchronized on this ClassConf so two saves through the same instance cannot interleave
     * their position shifts. The work runs in one Session transaction, which any exception rolls
     * back; the error is then reported as AssignmentSaveException.
     */
    private synchronized void save(Assignment a, int pos, boolean toDescendents, UUID author) throws AssignmentSaveException {
        // Binds the assignment to this class before anything is written.
        a.classConf = this;
        try {
            Connection c = AssignmentContent.session().beginTransaction();
            try {
                // The content is saved first so a new content has its id before any
                // assignment_class row refers to it.
                a.content.save(c, getClassId(), author);
                // An assignment without a class id may still have a row for this class; finding it
                // here keeps a second row from being inserted.
                if (a.getAssignmentClassId() == 0) {
                    Object[] row = AssignmentContent.queryRow(c, "SELECT id FROM assignment_class WHERE assignmentid = ? AND classid = ?",
                            a.getContentId(), getClassId());
                    if (row != null)
                        a.setAssignmentClassId(((Number) row[0]).longValue());
                }
                Timestamp now = new Timestamp(System.currentTimeMillis());
                if (a.getAssignmentClassId() == 0) {
                    // A negative position means append, e.g. with 3 assignments pos becomes 3.
                    if (pos < 0)
                        pos = getAssignments().size();
                    // Rows at or after pos move down one place: orders 0, 1, 2 with pos 1 become
                    // 0, 2, 3, and the new row takes 1.
                    AssignmentContent.update(c, "UPDATE assignment_class SET orderid = orderid + 1, lastmodified = ?"
                            + " WHERE classid = ? AND orderid >= ?", now, getClassId(), pos);
                    a.setOrderId(pos);
                    a.setAssignmentClassId(insertAssignmentClass(c, a, getClassId(), now));
                } else {
                    // An existing row only gets its policies and timestamp updated; its position
                    // stays the same.
                    AssignmentContent.update(c, "UPDATE assignment_class SET policies = ?, lastmodified = ? WHERE id = ?",
                            a.getPolicyText(), now, a.getAssignmentClassId());
                }
                // every class showing the content loads it again
                AssignmentContent.update(c, "UPDATE assignment_class SET lastmodified = ? WHERE assignmentid = ?", now, a.getContentId());
                if (toDescendents) {
                    // Each descendant without a row for this content gets one with the
                    // assignment's order id and policy text.
                    for (ClassConf d : ClassRelationshipManager.addCCDescendents(getClassId(), new ArrayList<ClassConf>()))
                        d.share(c, a, now);
                }
                AssignmentContent.session().commit();
            } catch (Exception e) {
                AssignmentContent.session().rollback();
                throw e;
            }
        } catch (Exception e) {
            // Only the exception's message is passed on to the user-facing exception.
            throw new AssignmentSaveException(this, e.getMessage());
        }
    }

    private static long insertAssignmentClass(Connection c, Assignment a, long classId, Timestamp now) throws SQLException {
        return ((Number) AssignmentContent.queryRow(c, "INSERT INTO assignment_class (assignmentid, classid, lastmodified, orderid, policies)"
                + " VALUES (?,?,?,?,?) RETURNING id", a.getContentId(), classId, now, a.getOrderId(), a.getPolicyText())[0]).longValue();
    }

    /** Gives this class the assignment of a parent, unless it has it already. */
    private void share(Connection c, Assignment a, Timestamp now) throws SQLException {
        // Existing rows are left as they are, so sharing again adds no duplicate.
        if (AssignmentContent.queryRow(c, "SELECT id FROM assignment_class WHERE assignmentid = ? AND classid = ?",
                a.getContentId(), getClassId()) == null)
            insertAssignmentClass(c, a, getClassId(), now);
    }

    /** Gives a class that shares this one (e.g. a new one) each of this class's assignments. */
    public void updateAssignmentsInDescendent(ClassConf descendent) {
        try {
            // All descendant rows are added in one transaction; any failure rolls them all back
            // and is rethrown unchecked.
            Connection c = AssignmentContent.session().beginTransaction();
            try {
                Timestamp now = new Timestamp(System.currentTimeMillis());
                for (Assignment a : getAssignments())
                    descendent.share(c, a, now);
                AssignmentContent.session().commit();
            } catch (Exception e) {
                AssignmentContent.session().rollback();
                throw e;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the assignment out of the class (and the classes sharing it); the content goes when no class has it. */
    public void removeAssignment(AssignmentDTO dto, boolean fromDescendents) throws AssignmentSaveException {
        try {
            Connection c = AssignmentContent.session().beginTransaction();
            try {
                // Collects the classes to detach: this one and, with fromDescendents, every
                // descendant.
                List<Long> classes = new ArrayList<Long>();
                classes.add(getClassId());
                if (fromDescendents)
                    for (ClassConf d : ClassRelationshipManager.addCCDescendents(getClassId(), new ArrayList<ClassConf>()))
                        classes.add(d.getClassId());
                for (Long cid : classes)
                    AssignmentContent.update(c, "DELETE FROM assignment_class WHERE assignmentid = ? AND classid = ?", dto.getId(), cid);
                // Content still used by any class keeps its rows. Only when no assignment_class
                // row is left are its group maps, groups, branches and assignment row deleted,
                // children first.
                if (AssignmentContent.queryRow(c, "SELECT id FROM assignment_class WHERE assignmentid = ?", dto.getId()) == null) {
                    AssignmentContent.update(c, "DELETE FROM assignment_question_group_map WHERE groupid IN"
                            + " (SELECT id FROM assignment_question_group WHERE assignmentid = ?)", dto.getId());
                    AssignmentContent.update(c, "DELETE FROM assignment_question_group WHERE assignmentid = ?", dto.getId());
                    AssignmentContent.update(c, "DELETE FROM assignment_branch WHERE assignmentid = ?", dto.getId());
                    AssignmentContent.update(c, "DELETE FROM assignment WHERE id = ?", dto.getId());
                }
                AssignmentContent.session().commit();
            } catch (Exception e) {
                AssignmentContent.session().rollback();
                throw e;
            }
        } catch (Exception e) {
            throw new AssignmentSaveException(this, e.getMessage());
        }
        // Runs only after a successful commit, so the cache reloads this class's assignments when
        // next asked.
        AssignmentCache.getInstance().unloadClass(getClassId());
    }

    /**
     * Prerequisites name assignments of the class by their content's uid, which an imported
     * assignment keeps; Assignment.getAdvancedPolicy resolves them whenever it is asked, so nothing
     * is to resolve here.
     */
    public void updateAdvancedPolicyFromPrerequ(Assignment assignment) {
        updateAdvancedPolicyFromPrerequ(assignment, false);
    }

    public void updateAdvancedPolicyFromPrerequ(Assignment assignment, boolean toDescendents) {
    }

    /** The class's own assignments for a list: name and assignment-class id. */
    public List<LabelValueBean> getLocalAssignmentBeans() {
        List<LabelValueBean> beans = new ArrayList<LabelValueBean>();
        for (Assignment a : getAssignments())
            if (!a.isInherited())
                beans.add(new LabelValueBean(a.getName(), String.valueOf(a.getAssignmentClassId())));
        return beans;
    }

    public List<LabelValueBean> getLocalAssignmentUidBeans() {
        List<LabelValueBean> beans = new ArrayList<LabelValueBean>();
        for (Assignment a : getAssignments())
            if (!a.isInherited())
                beans.add(new LabelValueBean(a.getName(), String.valueOf(a.getContent().getUid())));
        return beans;
    }

    /** The class's question banks (its question groups): name and id. */
    public List<LabelValueBean> getQuestionGroupBeans() {
        List<LabelValueBean> beans = new ArrayList<LabelValueBean>();
        for (QuestionGroupDTO g : getQuestionGroups())
            beans.add(new LabelValueBean(g.getName(), String.valueOf(g.getId())));
        return beans;
    }

    public List<LabelValueBean> getQuestionGroupUidBeans() {
        List<LabelValueBean> beans = new ArrayList<LabelValueBean>();
        for (QuestionGroupDTO g : getQuestionGroups())
            beans.add(new LabelValueBean(g.getName(), String.valueOf(g.getUid())));
        return beans;
    }

    private List<QuestionGroupDTO> getQuestionGroups() {
        try {
            // Service failures become an unchecked IllegalStateException.
            return ServiceFactory.questionGroupService().findGroups(classDTO);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves a legacy question bank read for this class into the database. */
    public void setTestbank(String name, Test test, ImportBean importBean) throws Exception {
        // The owner and the testbank are set before saveToDB writes the test.
        test.setOwner(this);
        test.setTestbank(new Testbank(this, name));
        test.saveToDB(importBean);
    }

    // ------------------------------------------------------------------ students

    public Student getStudent(UserDTO user) {
        return new Student(user, this);
    }

    public Student getStudent(String login) {
        try {
            // Returns null when no profile has this login; service failures are rethrown
            // unchecked.
            UserDTO user = ServiceFactory.profileService().findProfileByLogin(login);
            return user == null ? null : new Student(user, this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ installed modules

    private File[] installed(String dir) {
        File[] files = new File(getHomeDir(), dir).listFiles();
        // A missing folder, where listFiles gives null, counts as empty. Sorting by name puts the
        // zero-padded numbers in install order.
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    private File nextFile(String dir) {
        File d = new File(getHomeDir(), dir);
        d.mkdirs();
        File[] files = installed(dir);
        // The next number is one more than the last file's: with 000000.xml and 000001.xml
        // present, the next file is 000002.xml. An empty folder starts at 000000.xml.
        int n = files.length == 0 ? 0 : Integer.parseInt(files[files.length - 1].getName().replace(".xml", "")) + 1;
        return new File(d, String.format("%06d.xml", n));
    }

    /** The course modules installed in the class, in the order they were installed. */
    public List<CM> getDeployedCMs() {
        List<CM> list = new ArrayList<CM>();
        // Each call parses the files again and records the file behind each newly created CM
        // object.
        for (File f : installed("installed9")) {
            CM cm = (CM) CMUtils.createCMXStream().fromXML(f);
            cmFiles.put(cm, f);
            list.add(cm);
        }
        return list;
    }

    /**
     * Identity map: removeCM only finds the CM objects this instance read in getDeployedCMs or
     * wrote in addCM, not equal copies of them.
     */
    private final java.util.Map<Object, File> cmFiles = new java.util.IdentityHashMap<Object, File>();

    public int getDeployedCMsLength() {
        return installed("installed9").length;
    }

    public void addCM(CM cm) throws ServiceProviderException {
        File f = nextFile("installed9");
        try {
            // Written as UTF-8; the writer is closed even when serialization fails.
            Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
            try {
                CMUtils.createCMXStream().toXML(cm, w);
            } finally {
                w.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Recorded so removeCM can delete this file.
        cmFiles.put(cm, f);
    }

    public void removeCM(CM cm) {
        // Unknown CMs are ignored; removing the entry stops the same object from deleting a file
        // twice.
        File f = cmFiles.remove(cm);
        if (f != null)
            f.delete();
    }

    /** The deployment descriptors of the legacy modules installed in the class. */
    public List<DeploymentDescriptor> getDeploymentDescriptors() {
        List<DeploymentDescriptor> list = new ArrayList<DeploymentDescriptor>();
        for (File f : installed("installed")) {
            try {
                InputStream in = new FileInputStream(f);
                try {
                    // The descriptor keeps its file so removeDeploymentDescriptor can delete it;
                    // any read error is reported with the file's path.
                    DeploymentDescriptor dd = new DeploymentDescriptor(in);
                    dd.setFile(f);
                    list.add(dd);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                throw new IllegalStateException(f + ": " + e.getMessage(), e);
            }
        }
        return list;
    }

    public int getDeploymentDescriptorsLength() {
        return installed("installed").length;
    }

    public void addDeploymentDescriptor(DeploymentDescriptor dd) throws IOException {
        // The descriptor gets the next numbered file before save writes it.
        dd.setFile(nextFile("installed"));
        dd.save();
    }

    public void removeDeploymentDescriptor(DeploymentDescriptor dd) {
        // A descriptor without a file is ignored.
        if (dd.getFile() != null)
            dd.getFile().delete();
    }
}
