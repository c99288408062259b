/*
 * Drives the course-module pages of one class. run() reads the request value actionID, checks the
 * ClassPrivilege that action needs and calls one handler. Each handler either fills cgi values and
 * renders a template through the frame fr built in init(), or changes stored data and then redraws
 * the list with doDisplay(). Two manifest formats live side by side: CM objects, handled by the
 * methods and checkbox names that contain 9, and legacy DeploymentDescriptor files. Creating a
 * module spans three requests whose form fields carry the choices forward. Importing spans two,
 * with the uploaded zip kept between them through Server.persist under the key uploadKey.
 */
package configureTest;

import com.google.common.io.Files;
import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.contentmanager.website.logic.FileLocator;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.assignment.IAssignmentServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.question.QuestionSearcher;
import com.tallezo.velrenor.persistence.service.questiongroup.IQuestionGroupServiceProvider;
import com.tallezo.velrenor.persistence.service.questionheader.IQuestionHeaderServiceProvider;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;
import com.tallezo.velrenor.qbeditor.beans.ImportBean;
import com.tallezo.velrenor.qbeditor.struts.action.addquestion.SaveQuestionAction;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.utilities.web.HTMLFilter;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import dbEdit.AddMultipartQuestion;

import gateway.Assignment;
import gateway.AssignmentContent;
import gateway.ClassConf;
import gateway.DeploymentDescriptor;
import gateway.DeploymentDescriptorException;
import gateway.Gateway;
import gateway.QuestionGroup;
import gateway.QuestionRef;
import gateway.Test;
import gateway.Topic;
import gateway.question.Fields;
import gateway.question.InitException;
import gateway.question.Question;
import gateway.question.UnknownModeException;
import gateway.question.xml.AssignmentsSplit;
import gateway.question.xml.CM;
import gateway.question.xml.CMUtils;
import gateway.question.xml.CMUtils.UnclosableInputStream;
import gateway.question.xml.GroupsSplit;
import gateway.question.xml.WebResourcesSplit;
import gateway.question.xml.assignment.Asgmt;
import gateway.question.xml.module.Mod;
import gateway.question.xml.questionGroup.Group;
import gateway.question.xml.webResource.Folder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.struts.util.LabelValueBean;

import server.ConfigReader;
import server.Server;

import skin.StdFrame;

import util.FileUtilities;
import util.ResponseInHtmlWrapper;

/**
 * Module Management
 *
 */
public class ManageModules extends Gateway {
    /**
     * Folder holding the page templates of this module; every template File below is resolved
     * against it. The templates for the CM manifest format sit in its modules9 sub-folder, the
     * others directly inside it.
     */
    protected static final File HOME = new File(ConfigureTest.CONFIGURE_TEST, "modules");
    /**
     * Upload form shared by module zips and html content zips; doUploadModule decides which load
     * action the form posts next.
     */
    private static final File OPEN = new File(HOME, "open.html");
    /**
     * Export page, shown by doSaveModule only after at least one installed module has been ticked
     * on the list page.
     */
    private static final File SAVE = new File(HOME, "save.html");
    /**
     * Steps one and two of creating a legacy module: ADD offers the selectable resources, and ADD2
     * shows the rows that getDescribeEntryRows builds from the choices.
     */
    private static final File ADD = new File(HOME, "add.html");
    private static final File ADD2 = new File(HOME, "add2.html");
    /**
     * Detail and preview pages for legacy DeploymentDescriptor modules; PREVIEW is shown by
     * doLoadModule before an uploaded legacy zip is installed.
     */
    private static final File DETAILS = new File(HOME, "details.html");
    private static final File PREVIEW = new File(HOME, "preview.html");

    /**
     * Counterparts of ADD, ADD2, DETAILS and PREVIEW for CM manifests, used by the handlers and
     * checkbox names that carry a 9.
     */
    private static final File ADD9 = new File(new File(HOME, "modules9"), "add9.html");
    private static final File ADD92 = new File(new File(HOME, "modules9"), "add92.html");
    private static final File DETAILS9 = new File(new File(HOME, "modules9"), "details9.html");
    private static final File PREVIEW9 = new File(new File(HOME, "modules9"), "preview9.html");

    /**
     * Landing page: doDisplay fills it with one checkbox table per manifest format, and most
     * handlers end by calling doDisplay, so this is the page seen after any change.
     */
    private static final File LIST = new File(HOME, "list.html");

    /**
     * Zip entry name read as the manifest. doLoadModule parses this same entry first as a CM and,
     * when that fails, as a DeploymentDescriptor, so both formats share the name.
     */
    public final static String MANIFEST = "manifest.xml";
    public final static String ERROR_NOTICE = "ERRORS.txt";

    /**
     * Marker replaced in question bank and assignment streams before they are parsed.
     * deployQuestionBanks and deployAssignments swap every match for the class's public html URL,
     * so __BASE_URI__/img/a.png becomes that URL followed by /img/a.png.
     */
    public final static String BASE_URI_IDENTIFIER = "__BASE_URI__";

    /**
     * Page frame for the current request. init creates it, and every handler adds content, crumbs
     * and buttons to it before calling manage, so init has to run before run().
     */
    private StdFrame fr;

    /**
     * Maps question bank names to BankDef objects.
     */
    private Map<String, BankDef> questionMap = new HashMap<String, BankDef>();

    /**
     * Set up fr.
     */
    public void init() {
        // Only the view privilege is checked here, before the base setup and before the frame
        // exists; run() later checks the stricter privilege that each action needs.
        verifyAuthorization(ClassPrivilege.VIEW_COURSE_MODULE);

        super.init();

        fr = new StdFrame(this);

        // Builds an inline script that declares one JavaScript string per localized alert, for
        // example var alertMustNameCourseModule followed by the message in double quotes.
        // Declarations are separated by newlines, with none after the last.
        String jsAlertVars = new StringBuilder("// strings for scripts.js\n").
            append("var alertMustNameCourseModule = \"").
                append(MessageUtils.getMessage("ConfigureTest.ManageModules.Alert.MustNameCourseModule")).append("\"\n").
            append("var alertThisWillExpungeAllSelectedItems = \"").
                append(MessageUtils.getMessage("ConfigureTest.ManageModules.Alert.ThisWillExpungeAllSelectedItems")).append("\"\n").
            append("var alertThisWillDeleteOnlyCourseModuleIndex = \"").
                append(MessageUtils.getMessage("ConfigureTest.ManageModules.Alert.ThisWillDeleteOnlyCourseModuleIndex")).append("\"\n").
            append("var alertMustSelectAtLeastOneCM = \"").
                append(MessageUtils.getMessage("ConfigureTest.ManageModules.Alert.MustSelectAtLeastOneCM")).append("\"\n").
            append("var alertMustSelectExactlyOneCM = \"").
                append(MessageUtils.getMessage("ConfigureTest.ManageModules.Alert.MustSelectExactlyOneCM")).append("\"").toString();
        // The inline declarations are registered with the frame before scripts.js, so they are
        // added ahead of the script file.
        fr.addInlineScript(jsAlertVars);
        fr.addScript("modules/configureTest/modules/scripts.js");

        fr.setModuleTitle(MessageUtils.getMessage("ManageModules.ModuleTile.CourseModules"));
    }

    /**
     * Run the module, according to the action provided by the user.
     */
    public void run() {
        // A missing actionID becomes the empty string, which matches no branch and lands in the
        // final else. Any unknown value does the same, such as the cancel action the buttons send
        // through doAction('cancel'); each of these shows the module list.
        String action = cgi.getProperty("actionID", "");

        // Actions ending in module9 work on CM manifests and the plain module actions on
        // DeploymentDescriptor files. Each branch checks its own privilege before its handler
        // runs: create for the add, upload and load steps, edit for install and save, delete for
        // removal, view for details.
        if (action.equals("add module9")) {
            verifyAuthorization(ClassPrivilege.CREATE_COURSE_MODULE);
            doAddModule9();

        } else if (action.equals("add module9 2")) {
            verifyAuthorization(ClassPrivilege.CREATE_COURSE_MODULE);
            doAddModule92();

        } else if (action.equals("add module9 3")) {
            verifyAuthorization(ClassPrivilege.CREATE_COURSE_MODULE);
            doAddModule93();

        } else if (action.equals("install module9")) {
            verifyAuthorization(ClassPrivilege.EDIT_COURSE_MODULE);
            doInstallModule9();

        } else if (action.equals("add module")) {
            verifyAuthorization(ClassPrivilege.CREATE_COURSE_MODULE);
            doAddModule();

        } else if (action.equals("add module 2")) {
            verifyAuthorization(ClassPrivilege.CREATE_COURSE_MODULE);
            doAddModule2();

        } else if (action.equals("add module 3")) {
            verifyAuthorization(ClassPrivilege.CREATE_COURSE_MODULE);
            doAddModule3();

        } else if (action.equals("install module")) {
            verifyAuthorization(ClassPrivilege.EDIT_COURSE_MODULE);
            doInstallModule();

        } else if (action.equals("upload module")) {
            verifyAuthorization(ClassPrivilege.CREATE_COURSE_MODULE);
            doUploadModule();

        } else if (action.equals("load module")) {
            verifyAuthorization(ClassPrivilege.CREATE_COURSE_MODULE);
            doLoadModule();

        } else if (action.equals("remove module")) {
            verifyAuthorization(ClassPrivilege.DELETE_COURSE_MODULE);
            doRemoveModule();

        } else if (action.equals("remove manifest")) {
            verifyAuthorization(ClassPrivilege.DELETE_COURSE_MODULE);
            doRemoveManifest();

        } else if (action.equals("save module")) {
            verifyAuthorization(ClassPrivilege.EDIT_COURSE_MODULE);
            doSaveModule();

        } else if (action.equals("save module 2")) {
            verifyAuthorization(ClassPrivilege.EDIT_COURSE_MODULE);
            doSaveModule2();

        } else if (action.equals("view module")) {
            verifyAuthorization(ClassPrivilege.VIEW_COURSE_MODULE);
            doViewModule();
        } else if (action.equals("upload html content")) {
            verifyAuthorization(ClassPrivilege.CREATE_COURSE_MODULE);
            doUploadModule(true);
        }  else if (action.equals("load html content")) {
            verifyAuthorization(ClassPrivilege.CREATE_COURSE_MODULE);
            // doLoadHtmlContent lets an IOException from reading zip entries escape; here its
            // stack trace is printed and its message is reported through die together with the
            // localized read error.
            try {
                doLoadHtmlContent();
            } catch (IOException e) {
                e.printStackTrace();
                die(MessageUtils.getMessage("ManageModules.Error.CannotReadImportedFile") + e.getMessage());
            }
        } else if (action.equals("install html content")) {
            verifyAuthorization(ClassPrivilege.CREATE_COURSE_MODULE);
            doInstallHtmlContent();
        } else {
            verifyAuthorization(ClassPrivilege.VIEW_COURSE_MODULE);
            doDisplay();
        }
    }

    public boolean isCheckConflictPage() {
        /* By returning false, it means no need to check the conflict of GUI editing during ConfigureTest module */
        return false;
    }

    /**
     * First step of creating a CM module. The lists offer the class's local assignments, question
     * groups and public web folders. appendIdOptions gives assignments and groups option values of
     * the form value_label, here a uid and a name, which doAddModule92 splits at the first
     * underscore to recover the uid.
     */
    private void doAddModule9() {
        ClassConf cc = getClassConf();

        StringBuffer sb = new StringBuffer();

        // if this is derived from a shared class make that apparent
        if(cc.getParent() != null) {
            // The flag is set only when the class has a parent, so the template can mark the page
            // as belonging to a class derived from a shared one.
            cgi.put("isShared", "true");
        }

        // get the available assignments
        List<LabelValueBean> asgns = cc.getLocalAssignmentUidBeans();

        // get the available question banks
        List<LabelValueBean> qbs = cc.getQuestionGroupUidBeans();

        // sb serves the first list and is then replaced with a fresh buffer before each later
        // list, so no list's options end up in the next cgi value.
        appendIdOptions(sb, asgns);
        cgi.put("assignment names", sb.toString());
        appendIdOptions(sb = new StringBuffer(), qbs);
        cgi.put("question bank names", sb.toString());

        appendStringOptions(sb = new StringBuffer(), getWebFolderNames());
        cgi.put("web folder names", sb.toString());

        // The OK button runs the page script doAdd92(), which leads to step two; the cancel button
        // sends the cancel action, which run() handles as a plain list display.
        fr.setContent(ADD9);
        fr.addCrumb("course_modules_add"); // Add New Course Module
        fr.setModuleTitle(MessageUtils.getMessage("ManageModules.ModuleTitle.NewModule"));
        fr.addButton(
                "cancel",
                MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Label"), "doAction('cancel')",
                MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Comment")); // Back to Course Modules page
        fr.addButton(
                "ok",
                MessageUtils.getMessage("ManageModules.Button.NextStep.Label"), "doAdd92()",
                MessageUtils.getMessage("ManageModules.Button.NextStep.Comment")); // Next Step
        fr.manage();
    }

    /**
     * Second step for CM modules. Question banks and assignments are described from the database
     * with read-only names. Web folders have no uid, so they go through getDescribeEntryRows,
     * which also adds an empty description field for each folder.
     */
    private void doAddModule92() {
        String s;

        s = getDescribeGroupOrAstRows(
                cgi.getMultipartProperty("selected question banks"),
                "qb", false);
        cgi.put("question banks", s);

        s = getDescribeGroupOrAstRows(
                cgi.getMultipartProperty("selected assignments"),
                "asgn", false);
        cgi.put("assignments", s);

        s = getDescribeEntryRows(
                cgi.getMultipartProperty("selected web folders"),
                "wf", false);
        cgi.put("web folders", s);

        // The create button runs the page script doAdd93(), the step that builds and stores the
        // manifest from the hidden rows written here.
        fr.setContent(ADD92);
        fr.addCrumb("course_modules_add"); // New Course Module
        fr.setModuleTitle(MessageUtils.getMessage("ManageModules.ModuleTitle.NewModule"));
        fr.addButton(
                "cancel",
                MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Label"), "doAction('cancel')",
                MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Comment")); // Back to Course Modules page
        fr.addButton(
                "ok",
                MessageUtils.getMessage("ManageModules.Button.CreateCM.Label"), "doAdd93()",
                MessageUtils.getMessage("ManageModules.Button.CreateCM.Comment")); // Create new course module
        fr.manage();
    }

    /** The values are of the form "uuid_name"; the uuid is used to look up the group or assignment. */
    private String getDescribeGroupOrAstRows(String[] values, String prefix, boolean editableName) {
        // An empty selection arrives as null and yields an empty string, leaving that section of
        // the template blank.
        if (values == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            // val is written back in the hidden prefix_i input. On the next request
            // readGroupsOrAstsFromEntryRows only checks that prefix_i exists, to know that row i
            // was shown.
            String val = quoteEscape(values[i].toString());

            // The id is the text before the first underscore, so a value U_Week_1 gives id U. The
            // name part after it is not used here, because name and description are loaded fresh
            // from the database below. A value with no underscore writes no row.
            int pos = val.indexOf("_");
            if (pos != -1) {
                String id, name, desc;
                // Any exception from UUID.fromString, from the lookup or from the getters makes
                // the loop continue, so an unknown or malformed uid simply produces no row.
                try {
                    id = val.substring(0, pos).trim();
                    // The prefix qb selects the question group service; every other prefix is
                    // treated as an assignment.
                    if (prefix.equals("qb")) {
                        QuestionGroupDTO groupDTO = ServiceFactory.questionGroupService().getGroup(UUID.fromString(id));
                        name = groupDTO.getName() != null ? groupDTO.getName() : "";
                        desc = groupDTO.getDescription() != null ? groupDTO.getDescription() : "";

                    } else {
                        AssignmentDTO astDTO = ServiceFactory.assignmentService().findByUid(UUID.fromString(id));
                        name = astDTO.getName() != null ? astDTO.getName() : "";
                        desc = astDTO.getDescription() != null ? astDTO.getDescription() : "";
                    }
                } catch (Exception e) {
                    continue;
                }

                // Name Description
                sb.append("<TR><TD WIDTH=\"50%\">");
                // Each row carries three hidden inputs numbered by i: prefix_i with the raw value,
                // prefix_id_i with the uid and prefix_name_i with the name. Row numbers follow the
                // position in values, so a skipped value leaves its number with no row.
                sb.append("<INPUT TYPE=\"hidden\"").append(" NAME=\"").append(prefix).append("_").append(i).append("\"")
                        .append(" VALUE=\"").append(val).append("\">");
                sb.append("<INPUT TYPE=\"hidden\"").append(" NAME=\"").append(prefix).append("_id_").append(i).append("\"")
                        .append(" VALUE=\"").append(quoteEscape(id)).append("\">");
                if (editableName) {
                    sb.append("<INPUT TYPE=\"text\" SIZE=\"15\"").append(" NAME=\"")
                            .append(prefix).append("_name_").append(i).append("\"").append(" VALUE=\"")
                            .append(quoteEscape(name)).append("\">");
                } else {
                    sb.append("<INPUT TYPE=\"hidden\" SIZE=\"15\"").append(" NAME=\"")
                            .append(prefix).append("_name_").append(i).append("\"").append(" VALUE=\"")
                            .append(quoteEscape(name)).append("\">");
                    // In read-only mode the name is also printed as cell text next to its hidden
                    // input. The description cell holds plain text with no input, unlike the one
                    // getDescribeEntryRows writes.
                    sb.append(name);
                }
                sb.append("</TD>\n");

                sb.append("<TD>");
                sb.append(desc);
                sb.append("</TD></TR>\n");
            }
        }
        return sb.toString();
    }

    /** Creates a course module from the selected groups, assignments and web folders. */
    private void doAddModule93() {
        // The URI is only a placeholder: the Mod built below stores its string form with id 0,
        // together with the trimmed name and description typed on step two.
        URI uri = null;
        String name = cgi.getProperty("name", "").trim();
        String description = cgi.getProperty("description", "").trim();

        // "foo" serves as a placeholder URI
        try {
            uri = new URI("foo");
        } catch (URISyntaxException e) {
            // no-op: we know the string is a valid URI string
        }

        CM cm = new CM();
        Mod module = new Mod(0, name, description, uri.toString());

        cm.module = module;

        // add the Group reference of the manifest
        cm.questionGroups = new Vector<Group>();
        // Groups and assignments are rebuilt from the uids in the qb_id_i and asgn_id_i fields,
        // each looked up again in the database, so only rows whose uid still resolves go into the
        // manifest.
        readGroupsOrAstsFromEntryRows(cm, "qb", "qbanks");

        // add the Asgmt reference of the manifest
        cm.assignments = new Vector<Asgmt>();
        readGroupsOrAstsFromEntryRows(cm, "asgn", "assignments");

        // add the web resources referenced in the manifest.
        cm.webResources = new Vector<Folder>();
        // Web folders have no database record, so readFromEntryRows builds them from the fields
        // typed on step two; it adds a Folder only for the web_folders base.
        readFromEntryRows(cm, "wf", "web_folders");

        // Any exception while storing the manifest is reported through die; the module list is
        // drawn afterwards by doDisplay.
        try {
            getClassConf().addCM(cm);
        } catch (Exception e) {
            die(MessageUtils.getMessage("ManageModules.Error.StoringManifestFile"));
        }

        doDisplay();
    }

    /**
     * Walks rows 0, 1, 2 and so on while prefix_i is present, so rows qb_0 and qb_1 with no qb_2
     * give two groups. Each uid is looked up again and wrapped as a manifest Group or Asgmt; a
     * lookup that throws skips only that row.
     */
    private void readGroupsOrAstsFromEntryRows(CM cm, String prefix, String uriBase) {
        for (int i = 0; cgi.getProperty(prefix + "_" + i) != null; i++) {
            String idString = cgi.getProperty(prefix + "_id_" + i, "").trim();

            try {
                if (prefix.equals("qb")) {
                    QuestionGroupDTO groupDTO = ServiceFactory.questionGroupService().getGroup(UUID.fromString(idString));

                    Group group = new Group(groupDTO);
                    cm.questionGroups.add(group);
                } else {
                    AssignmentDTO astDTO = ServiceFactory.assignmentService().findByUid(UUID.fromString(idString));

                    Asgmt asgmt = new Asgmt(astDTO);
                    cm.assignments.add(asgmt);
                }
            } catch (Exception e) {
                continue;
            }
        }

    }

    /**
     * Only the web_folders base adds anything. Each row becomes a Folder built from the id field,
     * the name, the typed description and the tag, which is the raw prefix_i value such as
     * web_folders/img. Rows are read until the first missing prefix_i.
     */
    private void readFromEntryRows(CM cm, String prefix, String uriBase) {
        String tag;
        for (int i = 0; (tag = cgi.getProperty(prefix + "_" + i)) != null; i++) {
            String name = cgi.getProperty(prefix + "_name_" + i, "").trim();
            String idString = cgi.getProperty(prefix + "_id_" + i, "").trim();
            String description = cgi.getProperty(prefix + "_description_" + i, "").trim();

            if (uriBase.equals("web_folders")) {
                Folder f = new Folder(idString, name, description, tag);
                cm.webResources.add(f);
            }
        }
    }

    /**
     * Installs a CM zip uploaded earlier by doLoadModule. The steps run in a fixed order: parse
     * the manifest, gather loose questions into their own group, trim the manifest against the
     * posted choices, deploy the content, trim again, then store the manifest on the class.
     */
    private void doInstallModule9() {
        ClassConf cc = getClassConf();

        // The key comes from the uploadKey field that doLoadModule filled with the value
        // Server.persist returned.
        ZipUnpacker zunpack = (ZipUnpacker) Server.restore(cgi.getProperty("uploadKey"), false);

        InputStream in = zunpack.getEntry(MANIFEST);
        CM manifest;
        try {
            // A parse failure is reported through die and the method returns before anything is
            // deployed.
            manifest = CMUtils.cmFromIS(in, cc);
        } catch (ServiceProviderException e) {
            die(MessageUtils.getMessage("ManageModules.Error.LoadingCourseModule") + e.getMessage());
            return;
        }

        // If Questions are in the manifest, but not in a question group in the manifest
        // then put them a new group called "Questions not in Groups".
        CMUtils.groupCMQuestionsNotInCMGroups(manifest);

        // The author uid comes from the session attribute rest_author_uid; a request whose session
        // lacks it gets a new random UUID.
        UUID createdBy = (UUID) getHttpServletRequest().getSession()
                .getAttribute("rest_author_uid");
        // REST session attribute will be non-null if call was via REST, not UI
        createdBy = (createdBy == null) ? UUID.randomUUID() : createdBy;

        // Trim the manifest before deployment
        CMUtils.trimPreDeploy(manifest, cc, cgi);

        // Create any new groups and questions and assignments in the manifest
        try {
            // Deployment sees the manifest as already trimmed by trimPreDeploy, which was handed
            // cgi and with it the checkbox values posted from the preview page.
            CMUtils.deployCourseModule(zunpack, manifest, cc, createdBy);
        } catch (ServiceProviderException e) {
            die(MessageUtils.getMessage("ManageModules.Error.DeployingCourseModule") + "\n" + e.getMessage());
        }

        // Trim the manifest after deployment and store it
        try {
            // trimPostDeploy runs before addCM, so the manifest stored on the class is the
            // post-deploy trimmed form; a storage failure is reported through die.
            CMUtils.trimPostDeploy(manifest);
            cc.addCM(manifest);
        } catch (ServiceProviderException e) {
            die(MessageUtils.getMessage("ManageModules.Error.StoringManifestFile") + "\n" + e.getMessage());
        }

        doDisplay();

    }

    /**
     * First step of creating a legacy module. It matches doAddModule9 except that the lists come
     * from getLocalAssignmentBeans and getQuestionGroupBeans, the template is ADD and the OK
     * button runs doAdd2().
     */
    private void doAddModule() {
        ClassConf cc = getClassConf();

        StringBuffer sb = new StringBuffer();

        // if this is derived from a shared class make that apparent
        if(cc.getParent() != null) {
            cgi.put("isShared", "true");
        }

        // get the available assignments
        List<LabelValueBean> asgns = cc.getLocalAssignmentBeans();

        // get the available question banks
        List<LabelValueBean> qbs = cc.getQuestionGroupBeans();

        appendIdOptions(sb, asgns);
        cgi.put("assignment names", sb.toString());
        appendIdOptions(sb = new StringBuffer(), qbs);
        cgi.put("question bank names", sb.toString());

        appendStringOptions(sb = new StringBuffer(), getWebFolderNames());
        cgi.put("web folder names", sb.toString());

        fr.setContent(ADD);
        fr.addCrumb("course_modules_add"); // Add New Course Module
        fr.setModuleTitle(MessageUtils.getMessage("ManageModules.ModuleTitle.NewModule"));
        fr.addButton(
                "cancel",
                MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Label"), "doAction('cancel')",
                MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Comment")); // Back to Course Modules page
        fr.addButton(
                "ok",
                MessageUtils.getMessage("ManageModules.Button.NextStep.Label"), "doAdd2()",
                MessageUtils.getMessage("ManageModules.Button.NextStep.Comment")); // Next Step
        fr.manage();
    }

    /**
     * Appends a series of id options to sb, with options from the given names (LabelValueBeans).
     */
    private void appendIdOptions(StringBuffer sb, List<LabelValueBean> names) {
        for (LabelValueBean bean : names) {
            // Option values join bean value and label with an underscore: value 42 with label Quiz
            // 1 gives 42_Quiz 1, shown as Quiz 1. The next step splits at the first underscore, so
            // the value part comes back whole only when it holds no underscore.
            sb.append("<OPTION VALUE=\"")
                    .append(quoteEscape(bean.getValue() + "_" + bean.getLabel())).append("\">");
            sb.append(bean.getLabel()).append("</OPTION>\n");
        }
    }

    /**
     * Append a series of options to sb, with options from the given names (LabelValueBeans).
     */
    private void appendStringOptions(StringBuffer sb, List<LabelValueBean> names) {
        for (LabelValueBean bean : names) {
            // Unlike appendIdOptions, the option value is the bean value alone, such as a web
            // folder path or a root URL.
            sb.append("<OPTION VALUE=\"").append(quoteEscape(bean.getValue())).append("\">");
            sb.append(bean.getLabel()).append("</OPTION>\n");
        }
    }

    /**
     * Lists the class's public html folder and its sub-folders as beans whose label and value are
     * both the web_folders path of the folder.
     */
    private List<LabelValueBean> getWebFolderNames() {
        ClassConf cc = getClassConf();

        File root = cc.getPublicHtmlDir();

        List<LabelValueBean> l = new ArrayList<LabelValueBean>();

        // The root's absolute path is passed down so that each folder's name can be cut to its
        // part below the root.
        appendWebFoldersIn(l, root, root.getAbsolutePath());
        return l;
    }

    /**
     * Lists base and its sub-folders, parents before their children,
     * skipping the imported and thumbnail folders.
     */
    private void appendWebFoldersIn(List<LabelValueBean> l, File base, String root) {
        // Plain files are ignored; only directories are listed and descended into.
        if (base.isDirectory()) {
            // s is the path below the root with forward slashes. For root /r/public_html and
            // folder /r/public_html/img/a, s is /img/a and the name is web_folders/img/a; the root
            // itself gives an empty s and the name web_folders.
            String s = base.getPath().substring(root.length()).replace(File.separatorChar, '/');
            // These are prefix tests, so the early return skips a matching folder's whole subtree,
            // and a sibling such as /ImportedQuestions2 is skipped too.
            if (s.startsWith("/ImportedQuestions")
                    || s.startsWith("/ImportedAssignments")
                    || s.startsWith("/ImportedGroups")
                    || s.startsWith("/_thumbs")) {
                return;
            }

            String name = ("web_folders" + base.getPath()
                    .substring(root.length())).replace(File.separatorChar, '/');
            l.add(new LabelValueBean(name, name));
            // A folder is added before its children, which are visited in the order listFiles
            // returns them, with no sorting.
            File[] list = base.listFiles();
            for (int i = 0; i < list.length; i++) {
                appendWebFoldersIn(l, list[i], root);
            }
        }
    }

    /**
     * Maps a web_folders URI path to a folder under the class's public html directory. It throws
     * IOException when the path has another prefix or resolves outside that directory.
     */
    public static File getWebFolder(ClassConf classConf, URI u) throws IOException {
        File base = classConf.getPublicHtmlDir();

        String s = u.getPath();
        // The bare path web_folders names the public html directory itself.
        if (s.equals("web_folders")) {
            return base;
        }

        if (!s.startsWith("web_folders")) {
            throw new IOException();
        }

        // The prefix is cut and separators converted, so web_folders/img/a becomes /img/a on a
        // system using slashes; new File(base, child) resolves that under base even with the
        // leading separator.
        s = s.substring(
                "web_folders".length())
                .replace('/', File.separatorChar);

        File f = new File(base, s);

        // require the valid folder to be a sub-folder of a course public_html directory
        try {
            // Canonical paths settle .. and links, so web_folders/../x resolves outside base and
            // is refused. Comparing against base plus a separator stops a sibling such as
            // public_html2 from passing as a child of public_html.
            String basePath = base.getCanonicalPath();
            String folderPath = f.getCanonicalPath();
            if (folderPath.equals(basePath) || folderPath.startsWith(basePath + File.separator)) {
                return f;
            }
        } catch (IOException ex) {
            // Any IO error should result in an exception
        }
        // Reached when the folder lies outside base or when canonicalization failed.
        throw new IOException();
    }

    private void doUploadModule() {
        doUploadModule(false);
    }

    /**
     * Marks the page as a multipart file upload and shows OPEN. nextAction names the action the
     * form posts next: load module for module zips, or load html content when htmlContent is true.
     */
    private void doUploadModule(boolean htmlContent) {
        cgi.put("file upload", "true");
        cgi.put("form enctype", "multipart/form-data");

        fr.setContent(OPEN);
        fr.addCrumb("course_modules_upload"); // Import a Course Module
        fr.setModuleTitle(MessageUtils.getMessage("ManageModules.ModuleTitle.UploadModule"));
        cgi.put("nextAction", !htmlContent ? "load module" : "load html content");
        fr.manage();
    }

    /**
     * Legacy step two: every list goes through getDescribeEntryRows, and only the web folder names
     * become editable text inputs.
     */
    private void doAddModule2() {
        String s;

        s = getDescribeEntryRows(
                cgi.getMultipartProperty("selected question banks"),
                "qb", false);
        cgi.put("question banks", s);

        s = getDescribeEntryRows(
                cgi.getMultipartProperty("selected assignments"),
                "asgn", false);
        cgi.put("assignments", s);

        s = getDescribeEntryRows(
                cgi.getMultipartProperty("selected web folders"),
                "wf", true);
        cgi.put("web folders", s);

        fr.setContent(ADD2);
        fr.addCrumb("course_modules_add"); // New Course Module
        fr.setModuleTitle(MessageUtils.getMessage("ManageModules.ModuleTitle.NewModule"));
        fr.addButton(
                "cancel",
                MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Label"), "doAction('cancel')",
                MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Comment")); // Back to Course Modules page
        fr.addButton(
                "ok",
                MessageUtils.getMessage("ManageModules.Button.CreateCM.Label"), "doAdd3()",
                MessageUtils.getMessage("ManageModules.Button.CreateCM.Comment")); // Create new course module
        fr.manage();
    }

    /**
     * Produce an HTML table snippet that describes the question banks,
     * assignments or web folders referenced by a new module.
     *
     * @param values The selected option values.
     * @param prefix String that describes the type of object (e.g. "qb" or "asgn") that is listed. It is used as a prefix for the html references.
     * @param editableName When false, render the name as text instead of in an editable html form element.
     * @return String containing an html table.
     */
    private String getDescribeEntryRows(String[] values, String prefix, boolean editableName) {
        if (values == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            // val is the escaped raw value kept in the hidden prefix_i input; readFromEntryRows
            // reads it back as the tag, which for web folders is the folder path.
            String val = quoteEscape(values[i].toString());

            String name = values[i].toString();
            // id stays 0 unless the prefix is qb or asgn and the value has an underscore: 42_Quiz
            // 1 gives id 42 and name Quiz 1, while a web folder value web_folders/img keeps id 0
            // and the whole path as its name.
            String id = "0";

            if ("qb".equals(prefix) || "asgn".equals(prefix)) {
                int pos = name.indexOf("_");
                if (pos != -1) {
                    id = name.substring(0, pos);
                    name = name.substring(pos + 1);
                }
            }

            // name description
            sb.append("<TR><TD WIDTH=\"50%\">");
            // Same hidden input scheme as getDescribeGroupOrAstRows: prefix_i, prefix_id_i and
            // prefix_name_i numbered by position, with the name as a text input when it is
            // editable.
            sb.append("<INPUT TYPE=\"hidden\"").append(" NAME=\"").append(prefix).append("_").append(i).append("\"")
                    .append(" VALUE=\"").append(val).append("\">");
            sb.append("<INPUT TYPE=\"hidden\"").append(" NAME=\"").append(prefix).append("_id_").append(i).append("\"")
                    .append(" VALUE=\"").append(quoteEscape(id)).append("\">");
            if (editableName) {
                sb.append("<INPUT TYPE=\"text\" SIZE=\"15\"").append(" NAME=\"")
                        .append(prefix).append("_name_").append(i).append("\"").append(" VALUE=\"")
                        .append(quoteEscape(name)).append("\">");
            } else {
                sb.append("<INPUT TYPE=\"hidden\"").append(" NAME=\"").append(prefix).append("_name_").append(i).append("\"")
                        .append(" VALUE=\"").append(quoteEscape(name)).append("\">");
                sb.append(name);
            }
            sb.append("</TD>\n");

            sb.append("<TD>");
            // The description input starts empty; whatever the user types comes back as
            // prefix_description_i.
            sb.append("<INPUT TYPE=\"text\" SIZE=\"45\" ")
                    .append("NAME=\"").append(prefix).append("_description_").append(i).append("\">");
            sb.append("</TD></TR>\n");
        }
        return sb.toString();
    }

    /**
     * Builds a legacy module from step two's fields: a root resource with id 0 and type 0, then
     * one resource per row, passing type 1 for qb rows, 2 for asgn rows and 3 for wf rows.
     */
    private void doAddModule3() {
        URI uri = null;
        String name = cgi.getProperty("name", "").trim();
        String description = cgi.getProperty("description", "").trim();

        // "foo" serves as a placeholder URI
        try {
            uri = new URI("foo");
        } catch (URISyntaxException e) {
            // no-op: we know that "foo" is a valid URI string
        }

        DeploymentDescriptor.Resource res = new DeploymentDescriptor.Resource(
                0, name, description, uri, 0);
        DeploymentDescriptor dd = new DeploymentDescriptor(res);

        readFromEntryRows(dd, "qb", "qbanks", 1);
        readFromEntryRows(dd, "asgn", "assignments", 2);
        readFromEntryRows(dd, "wf", "web_folders", 3);

        try {
            // Only an IOException from storing the descriptor is caught; it is reported through
            // die, and the list is drawn afterwards.
            getClassConf().addDeploymentDescriptor(dd);
        } catch (IOException e) {
            die(MessageUtils.getMessage("ManageModules.Error.StoringManifestFile"));
        }

        doDisplay();
    }

    /**
     * Reads rows 0, 1, 2 and so on until prefix_i is missing, adding one Resource per row with the
     * typed name and description and the given type.
     */
    private void readFromEntryRows(DeploymentDescriptor dd, String prefix, String uriBase, int type) {
        String tag;
        for (int i = 0; (tag = cgi.getProperty(prefix + "_" + i)) != null; i++) {
            try {
                String name = cgi.getProperty(prefix + "_name_" + i, "").trim();
                String idString = cgi.getProperty(prefix + "_id_" + i, "").trim();
                String description = cgi.getProperty(prefix + "_description_" + i, "").trim();
                DeploymentDescriptor.Resource r;

                if (uriBase.equals("web_folders")) {
                    // A web folder keeps its path as its URI, for example web_folders/img, which
                    // getWebFolder and deployWebFolders later resolve against the public html
                    // directory.
                    URI uri = new URI(tag);
                    r = new DeploymentDescriptor.Resource(0, name, description, uri, type);

                } else {
                    // Other resources get a URI built from the base and the row, such as
                    // qbanks/qb_0 for the first question bank row.
                    URI uri = new URI(uriBase + "/" + prefix + "_" + i);

                    long id;
                    try {
                        // The id field is parsed as a long. Anything unparsable, including the
                        // empty string, becomes 0, which later code reads as no id, so matching
                        // falls back to the name.
                        id = Long.parseLong(idString);
                    } catch (Exception e) {
                        id = 0;
                    }

                    r = new DeploymentDescriptor.Resource(id, name, description, uri, type);
                }

                dd.add(r);
            } catch (URISyntaxException e) {
                // skip entries whose URI cannot be built
            }
        }
    }

    /**
     * Reads an uploaded module zip, detects its manifest format, persists the unpacker for the
     * install step and shows a preview with one checkbox per resource.
     */
    private void doLoadModule() {
        ZipUnpacker zunpack = null;
        try {
            Object stream;

            // The upload arrives as the request attribute uploadfilestream; when that is absent
            // the error is reported and the method returns.
            if ((stream = getHttpServletRequest().getAttribute("uploadfilestream")) == null) {
                die(MessageUtils.getMessage("ManageModules.Error.NoModuleInRequest"));
                return;
            }

            BufferedInputStream bin = (BufferedInputStream) stream;
            zunpack = new ZipUnpacker(bin);
        } catch (ZipUnpackerException e) {
            die(MessageUtils.getMessage("ManageModules.Error.CannotReadImportedFile") + e.getMessage());
            return;
        }

        // A zip with no manifest.xml entry is refused as an invalid module file.
        InputStream in = zunpack.getEntry(MANIFEST);
        if (in == null) {
            die(MessageUtils.getMessage("ManageModules.Error.InvalidCMFile"));
            return;
        }

        Object manifest;
        try {
            // The CM format is tried first. If it throws, a new stream is fetched for the same
            // entry and parsed as a DeploymentDescriptor; when both fail, both error messages are
            // reported together.
            manifest = CMUtils.cmFromIS(in, getClassConf());
        } catch (ServiceProviderException e) {
            try {
                in = zunpack.getEntry(MANIFEST);
                manifest = new DeploymentDescriptor(in);
            } catch (DeploymentDescriptorException e1) {
                die(MessageUtils.getMessage("ManageModules.Error.LoadingCourseModule") + "\n" + e.getMessage() + "\n" + e1.getMessage());
                return;
            }
        }

        // The lifetime passed is the session's maximum idle interval times 1000, so an interval of
        // 1800 gives 1,800,000.
        String persistKey = Server.persist(zunpack,
                getSession().getMaxInactiveInterval() * 1000);

        StringBuffer sb;
        String jsInstallMethod;

        // The manifest's runtime type selects the preview template and the install script. For a
        // CM, loose questions are first gathered into their own group, so the preview lists them
        // too.
        if (manifest instanceof CM) {
            // If Questions are in the manifest, but not in a question group in the manifest
            // then put them a new group called "Questions not in Groups".
            CMUtils.groupCMQuestionsNotInCMGroups((CM) manifest);

            // k is 0, so preview checkboxes are named qb_0_i, as_0_i and wf_0_i, the same names
            // that deployQuestionBanks, deployAssignments and deployWebFolders look for.
            appendIncomingCMAsTable(sb = new StringBuffer(), 0, (CM) manifest, false);
            fr.setContent(PREVIEW9);
            jsInstallMethod = "doInstallModule9()";

        } else {
            // The legacy preview passes false for filterLockedResources, so every row gets a
            // checkbox, and rows already present in the class are marked installed.
            appendDeploymentDescriptorAsTable(sb = new StringBuffer(), 0, (DeploymentDescriptor) manifest, false);
            fr.setContent(PREVIEW);
            jsInstallMethod = "doInstallModule()";
        }

        cgi.put("manifest", sb.toString());
        // The persist key goes into uploadKey, where both install handlers read it to restore this
        // unpacker.
        hide("uploadKey", persistKey);
        fr.addCrumb("course_modules_load"); // Import and Install a Course Module
        fr.setModuleTitle(MessageUtils.getMessage("ManageModules.ModuleTitle.ImportModule"));
        fr.addButton(
                "cancel",
                MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Label"), "doAction('cancel')",
                MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Comment")); // Back to Course Modules page
        // The install button calls the script chosen above, doInstallModule9() or
        // doInstallModule(), matching the manifest format.
        fr.addButton(
                "install",
                MessageUtils.getMessage("ManageModules.Button.Install.Label"), jsInstallMethod,
                MessageUtils.getMessage("ManageModules.Button.Install.Comment")); // Install
        fr.manage();
    }

    /**
     * Reads an html content zip. Every html page is scanned for links, rewritten and stored back
     * on the unpacker; every other entry is classed by file name. A JSP summary is then shown,
     * with the unpacker persisted for doInstallHtmlContent.
     */
    private void doLoadHtmlContent() throws IOException {
        ZipUnpacker zunpack = null;
        try {
            Object stream;

            if ((stream = getHttpServletRequest().getAttribute("uploadfilestream")) == null) {
                die(MessageUtils.getMessage("ManageModules.Error.NoModuleInRequest"));
                return;
            }

            BufferedInputStream bin = (BufferedInputStream) stream;
            zunpack = new ZipUnpacker(bin);
        } catch (ZipUnpackerException e) {
            die(MessageUtils.getMessage("ManageModules.Error.CannotReadImportedFile") + e.getMessage());
            return;
        }

        fr.setModuleTitle(MessageUtils.getMessage("ManageModules.ModuleTitle.ImportHtmlContent"));

        // htmlpages maps each html entry to its link warnings, and resources maps each other entry
        // to an extension message; both go to the JSP.
        Map<String, String> htmlpages = new HashMap<String, String>();
        Map<String, String> resources = new HashMap<String, String>();
        // Non-html entries are judged by the FileLocator filename filter: a rejected name is
        // listed with an unsupported-extension message, an accepted one with an empty message.
        FilenameFilter allowedFileExtensions = new FileLocator().getFilenameFilter();

        ClassConf cc = getClassConf();
        File recordDir = cc.getPublicHtmlDir();

        // find all html elements containing attribute href or src. e.g.  <a ... href="url"> <img ... src="url" />
        // group 1 of the pattern is the attribute name, group 2 is the url.
        Pattern res = Pattern.compile("<(?:a|img)[^<]*(href|src)=\"([^\"\\s]+)\"[^>]*>");

        // Entries are handled in the order getEntries returns them, and html files are recognized
        // by extension only.
        for (String fullfilepath : zunpack.getEntries()) {
            if (isHtmlFile(fullfilepath)) {
                // process only html file. handling non-html files in deploy phase

                // the html content string to be proccessed or modified
                InputStream in = zunpack.getEntry(fullfilepath);
                StringWriter writer = new StringWriter();

                // The page is decoded as UTF-8 into a StringWriter, whose buffer c is then edited
                // in place.
                IOUtils.copy(in, writer, "UTF-8");
                StringBuffer c = writer.getBuffer();

                StringBuffer warning = new StringBuffer();
                Matcher matcher = res.matcher(c.toString());
                // Matching runs on a copy taken before any edit, so match offsets refer to the
                // original text. Each insertion is shifted by c.length() minus regionEnd(), the
                // count of characters already inserted: with a 5-character prefix, links at
                // original offsets 20 and 60 get it at 20 and then at 65.
                while(matcher.find()) {
                    String type = matcher.group(1);

                    String link = matcher.group(2);

                    // Existence is checked for every src, and for hrefs whose last path part has
                    // an extension: href notes.pdf is checked, href #top is not. The prefix
                    // insertion below happens for every match either way.
                    if ( (type.equalsIgnoreCase("href") && Files.getFileExtension(link).length() > 0)||
                         type.equalsIgnoreCase("src")) {

                        // The link is looked up relative to the public html directory and as a zip
                        // entry; when neither holds it, a warning line naming the link is added
                        // for this page.
                        File target = new File(recordDir, link);
                        // if target file resides in course root dir then it was imported before
                        // or if it exists in zip file .. it will be imported or overwrite duplicates
                        if ( !target.exists() && zunpack.getEntry(link) == null)  {
                            warning.append("<span>" + link + " doesn't exist. </span><br>");
                        }
                    }

                    // insert the relative public html URL right after type=", past the prefixes inserted before
                    c.insert(matcher.start(2) + c.length() - matcher.regionEnd(), cc.getRelativePublicHtmlURLString());

                }

                // Each page maps to its warnings, or to an empty string when every checked link
                // was found.
                htmlpages.put(fullfilepath, warning.toString());

                // The rewritten page replaces the original on the unpacker; createHtmlQuestions
                // later reads it through getHtmlContentKeys and getHtmlContent.
                zunpack.addHtmlContent(fullfilepath, c.toString());
            } else {
                // handle non-html as resources
                File target = new File(recordDir, fullfilepath);
                if ( !allowedFileExtensions.accept(recordDir, fullfilepath)) {
                    resources.put(fullfilepath, MessageUtils.getMessage("StaticFileServer.Error.FileExtension.NotSupport"));
                } else {
                    resources.put(fullfilepath, "");
                }
            }
        }

        // The request comes from the UTF8Filter web context; the key and both maps are set on it
        // as attributes for htmlContentZipInfo.jsp.
        HttpServletRequest request = UTF8Filter.webContext().getHttpServletRequest();
        // The unpacker, now holding the rewritten pages, is persisted with the session's idle
        // interval times 1000, the same lifetime doLoadModule uses.
        String persistKey = Server.persist(zunpack, getSession().getMaxInactiveInterval() * 1000);

        request.setAttribute("uploadKey", persistKey);
        request.setAttribute("htmlpages", htmlpages);
        request.setAttribute("resources", resources);

        // The wrapper collects the JSP's output, which is then handed to fr.manage; a dispatch
        // failure is reported through die.
        ResponseInHtmlWrapper html = new ResponseInHtmlWrapper(cgi.getResponse());

        //render htmlContentZipInfo.jsp
        try {
            request.getRequestDispatcher("/WEB-INF/modules/configureTest/jsp/htmlContentZipInfo.jsp")
                .include(request, html);
        } catch (ServletException e) {
            die(MessageUtils.getMessage("ManageModules.Error.CannotReadImportedFile") + e.getMessage());
            return;
        } catch (IOException e) {
            die(MessageUtils.getMessage("ManageModules.Error.CannotReadImportedFile") + e.getMessage());
            return;
        }

        fr.manage(html.getOutput());
    }

    /**
     * Compares the lower-cased extension, so Page.HTM counts as html, while page.xhtml and a name
     * with no extension do not.
     */
    private static boolean isHtmlFile(String fullfilepath) {
        String fileExtension = Files.getFileExtension(fullfilepath).toLowerCase();
        if (!"html".equals(fileExtension) && !"htm".equals(fileExtension)) {
            return false;
        }
        return true;
    }

    /**
     * Install an uploaded course module.
     */
    private void doInstallModule() {
        // Restores the unpacker persisted by doLoadModule and parses its manifest only as a
        // DeploymentDescriptor.
        ZipUnpacker zunpack = (ZipUnpacker) Server.restore(cgi.getProperty("uploadKey"), false);

        DeploymentDescriptor manifest;
        try {
            manifest = new DeploymentDescriptor(zunpack.getEntry(MANIFEST));
        } catch (DeploymentDescriptorException e) {
            die(MessageUtils.getMessage("ManageModules.Error.LoadingCourseModule") + e.getMessage());
            return;
        }

        // Question banks are deployed first because deployQuestionBanks fills questionMap, which
        // deployAssignments passes to Assignment.loadFrom. Each deploy step also removes unticked
        // resources from the manifest, so the descriptor stored below lists only ticked ones.
        deployQuestionBanks(zunpack, manifest);
        deployAssignments(zunpack, manifest);
        deployWebFolders(zunpack, manifest);

        try {
            getClassConf().addDeploymentDescriptor(manifest);
        } catch (IOException e) {
            die(MessageUtils.getMessage("ManageModules.Error.StoringManifestFile"));
        }

        doDisplay();
    }

    /**
     * Installs ticked html content. Resources are extracted first, so question links can be
     * pointed at their public URLs; then each ticked page becomes a question, and an assignment is
     * built when the createAssignment checkbox came back as on.
     */
    private void doInstallHtmlContent() {
        ZipUnpacker zunpack = (ZipUnpacker) Server.restore(cgi.getProperty("uploadKey"), false);

        Map<String, String> resources = createHtmlResources(zunpack);

        List<QuestionDTO> questions = createHtmlQuestions(zunpack, resources);

        String createAssignment = cgi.getProperty("createAssignment");
        Assignment assignment = null;
        String errorMsg = null;

        // A failed assignment save is printed and turned into a localized error message; the
        // questions saved before it are left as they are.
        if (createAssignment != null && createAssignment.equals("on")) {
            try {
                assignment = createHtmlAssignment(questions);
            } catch (ClassConf.AssignmentSaveException e) {
                e.printStackTrace();
                assignment = null;
                errorMsg = MessageUtils.getMessage("ManageModules.Button.ImportHtmlContent.AssignmentError");
            }
        }

        showHtmlImportResults(questions, resources, assignment, errorMsg);
    }

    /**
     * Fills request attributes for htmlContentZipDone.jsp and shows the JSP's output inside the
     * frame.
     */
    private void showHtmlImportResults(List<QuestionDTO> questions, Map<String, String> resources, Assignment assignment, String errorMsg) {
        HttpServletRequest request = UTF8Filter.webContext().getHttpServletRequest();
        try {
            // instance is the first 8 characters of the instance uid's string form, or empty when
            // the uid cannot be read.
            request.setAttribute("instance", VelreNorSystemConfiguration.getCreateInstanceUid()
                    .toString().substring(0, 8));
        } catch (ServiceProviderException e1) {
            e1.printStackTrace();
            request.setAttribute("instance", "");
        }
        // Questions reach the JSP as a map of name to uid string built by getQuestionsMap.
        request.setAttribute("questions", getQuestionsMap(questions));
        request.setAttribute("resources", resources);
        // testInfo is empty when an assignment exists; otherwise it holds the save error or, when
        // no save was tried, the not-installed message.
        if (assignment != null) {
            request.setAttribute("testInfo", "");
            request.setAttribute("testName", assignment.getName());
        } else {
            String notInstalled = MessageUtils.getMessage("ManageModules.Button.ImportHtmlContent.Assignment");
            request.setAttribute("testInfo", (errorMsg!=null ? errorMsg : notInstalled));
        }

        ResponseInHtmlWrapper html = new ResponseInHtmlWrapper(cgi.getResponse());

        //render htmlContentZipDone.jsp
        try {
            // Servlet and IO failures while including the JSP are ignored, so the frame shows
            // whatever output the wrapper holds.
            request.getRequestDispatcher("/WEB-INF/modules/configureTest/jsp/htmlContentZipDone.jsp")
                .include(request, html);
        } catch (ServletException e) {
        } catch (IOException e) {
        }

        fr.manage(html.getOutput());
    }

    /**
     * Builds a map we can pass to the JSP to render the status of installed/updated questions.
     *
     * @param questions The Questions imported and/or updated.
     * @return A map of string question names to string question uids.
     */
    private static Map<String, String> getQuestionsMap(List<QuestionDTO> questions) {
        Map<String, String> questionOutput = new HashMap<String, String>();

        for (QuestionDTO curQuestion : questions) {
            // Names are the keys, so two questions with the same name keep only the uid of the
            // later one.
            questionOutput.put(curQuestion.getName(), curQuestion.getUid().toString());
        }
        
        return questionOutput;
    }

    /**
     * Builds and saves an assignment over the imported questions with fixed settings: no start or
     * end, no scrambling, reworkable, visible, no grade reporting, and the advanced policy reset.
     */
    private Assignment createHtmlAssignment(List<QuestionDTO> questions) throws ClassConf.AssignmentSaveException {
        ClassConf cc = getClassConf();
        // A fresh non-adaptive AssignmentDTO bound to this class supplies the content the
        // Assignment wraps; the name comes from the assignmentName request value.
        AssignmentDTO ao = new AssignmentDTO();
        ao.setAdaptive(false);
        ao.setClassDTO(cc.getClassDTO());
        Assignment assignment = Assignment.getAssignment(cc, AssignmentContent.getAssignmentContent(ao));
        assignment.setName(cgi.getProperty("assignmentName"));

        QuestionGroup g;

        // Each question gets its own QuestionGroup at increasing indexes, so three questions give
        // groups 0, 1 and 2 with one reference each.
        int index = 0;
        for (QuestionDTO q : questions) {
            g = new QuestionGroup();
            g.add(new QuestionRef(q.getId(), q.getUid()));
            assignment.addQuestionGroup(index++, g);
        }

        assignment.setStart(null);

        // For OpenUW deployments the assignment is an instruction module
        if (VelreNorSystemConfiguration.isOPENUW()) {
            // The mode ordinal depends on a system configuration flag: instruction module when the
            // flag is set, unproctored otherwise.
            assignment.setModeOrdinal(Assignment.Mode.INSTRUCTION_MODULE.getModeOrdinal());
        } else {
            assignment.setModeOrdinal(Assignment.Mode.UNPROCTORED.getModeOrdinal());
        }
        assignment.setScramble(0);
        assignment.setReworkable(true);
        assignment.setTargeted(false);
        assignment.setReuseAlgorithmicVariables(false);
        assignment.setPrintable(false);
        assignment.setStartAuthorizationRequired(false);
        assignment.setEnd(null);

        assignment.setForceGrade(false);
        assignment.setRestrictFeedbackDate(null);
        assignment.setDelayedFeedback(false);
        assignment.setGradeReported(false);
        assignment.setInSessionGradeReported(false);
        assignment.setVisible(true);
        assignment.resetAdvancedPolicy();

        UUID editingAuthor;
        try {
            // The editing author is the current user's create-author uid; when it cannot be read,
            // null is passed instead.
            editingAuthor = getContext().getUser().getCreateAuthorUid();
        } catch (ServiceProviderException e) {
            e.printStackTrace();
            editingAuthor = null;
        };
        // The assignment is added at position 0; an AssignmentSaveException propagates to
        // doInstallHtmlContent, which turns it into an error message.
        cc.addAssignment(0, assignment, true, editingAuthor);
        return assignment;
    }

    /**
     * Extracts the selected non-html entries of the zip file into the public html folder.
     *
     * @param zunpack The uploaded zip file.
     * @return A map of extracted file names to their public URLs.
     */
    private Map<String, String> createHtmlResources(ZipUnpacker zunpack) {
        Map<String, String> resources = new HashMap<String, String>();
        ClassConf cc = getClassConf();
        File recordDir = cc.getPublicHtmlDir();
        // baseUrl is empty when the class has no public html URL; public URLs are built by plain
        // concatenation with the entry path.
        String baseUrl = cc.getPublicHtmlURL() == null ? "" : cc.getPublicHtmlURL().toString();
        // Files are extracted straight into the public html directory, which is created with mkdir
        // when missing.
        File destinationDirectory = createDestinationDirectory(recordDir);

        for (String fullfilepath : zunpack.getEntries()) {
            if (isHtmlFile(fullfilepath)) continue;
            // Each non-html entry has a checkbox named by its path; only the value on selects it.
            String selected = cgi.getProperty(fullfilepath);
            if (selected == null || !selected.equals("on")) continue;
            // One byte is read from a fresh stream of the entry, and an entry whose stream is
            // already at its end is not extracted.
            if (zunpack.getEntry(fullfilepath).read() != -1) {
                try {
                    File target = new File(destinationDirectory, fullfilepath);
                    // An entry path that resolves outside the destination, such as ../x.png, is
                    // skipped.
                    if (!isInsideDirectory(destinationDirectory, target)) {
                        continue;
                    }
                    zunpack.extractTo(target, fullfilepath);
                    // The key is the bare file name: img/a.png maps a.png to baseUrl followed by
                    // img/a.png. Two entries with the same file name in different folders keep the
                    // URL of the later one.
                    resources.put(target.getName(), baseUrl + fullfilepath);
                } catch (ZipUnpackerException zipe) {
                    zipe.printStackTrace();
                }
            }
        }
        return resources;
    }

    /**
     * A separator is appended before the prefix test, so /pub does not count /pub2/x as inside,
     * and the directory itself does not count either; any IOException yields false.
     */
    private static boolean isInsideDirectory(File dir, File f) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return f.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns recordDir itself; mkdir creates only its last level, and its result is not checked.
     */
    private static File createDestinationDirectory(File recordDir) {
        File destinationDirectory = recordDir;
        if (!destinationDirectory.exists()) {
            destinationDirectory.mkdir();
        }
        return destinationDirectory;
    }

    /**
     * Only pages rewritten by doLoadHtmlContent are offered, and each becomes a question only when
     * its checkbox, named by its path, came back as on.
     */
    private List<QuestionDTO> createHtmlQuestions(ZipUnpacker zunpack, Map<String, String> resources) {
        List<QuestionDTO> questions = new ArrayList<QuestionDTO>();
        for (String filepath : zunpack.getHtmlContentKeys()) {
            String selected = cgi.getProperty(filepath);
            if (selected == null || !selected.equals("on")) continue;

            String c = zunpack.getHtmlContent(filepath);
            questions.add(createHtmlQuestion(filepath, c, resources));
        }
        return questions;
    }

    private QuestionDTO createHtmlQuestion(String filePath, String htmlSource, Map<String, String> resources) {
        String body;
        // The body is the text between the first literal <body> and the last </body>. A start tag
        // with attributes is not found, so the whole source is used; with no closing tag, or one
        // before the start, the body runs to the end.
        int bodyPos = htmlSource.indexOf("<body>");
        if (bodyPos > -1) {
            int bodyStart = bodyPos + "<body>".length();
            int bodyEnd = htmlSource.lastIndexOf("</body>");
            body = htmlSource.substring(bodyStart, bodyEnd >= bodyStart ? bodyEnd : htmlSource.length());
        } else {
            body = htmlSource.toString();
        }
        Fields fields;

        try {
            // Starting from the fields of the class's question with the same filename info, when
            // one exists, lets the putIfEmpty calls below keep its values; a failed lookup starts
            // from empty fields.
            fields = getExistingHtmlQuestion(filePath);
        } catch (ServiceProviderException e) {
            e.printStackTrace();
            fields = new Fields();
        }

        // A body that calls $.getJSON with a single-quoted argument becomes a one-part instruction
        // question; any other body becomes a plain inline question.
        if (isUWInstructionBody(body)) {
            fields = createUWInstructionQuestion(fields, body, resources);
        } else {
            fields = createNullQuestion(fields, body, resources);
        }

        // name is the lower-cased file name without extension, so dir/Lesson1.HTML gives lesson1,
        // while info keeps the original case as filename=Lesson1;. putIfEmpty leaves values from
        // an existing question in place, but mode and info are always set.
        fields.put("name", Files.getNameWithoutExtension(filePath).toLowerCase());
        fields.putIfEmpty("id", "0");
        fields.putIfEmpty("weighting", "0");
        fields.putIfEmpty("comment", "");
        fields.putIfEmpty("algorithm", "");
        fields.put("mode", "Inline");
        fields.put("info", getFilePathInfoField(filePath));

        ///
        /// Save to database and retrieve the new QuestionDTO
        ///
        QuestionDTO qus = SaveQuestionAction.saveToDatabase(fields, cgi.getRequest());

        return qus;
    }

    private Fields getExistingHtmlQuestion(String filePath) throws ServiceProviderException {
        QuestionSearcher searcher = new QuestionSearcher();
        // The search is limited to the current class id and to questions whose info field values
        // match the filename tag of this file.
        searcher.setClassId(new Long[] { getContext().getCid() });
        searcher.setInfoFieldValues(getFilePathInfoField(filePath));
        IQuestionHeaderServiceProvider service = ServiceFactory.questionHeaderService();
        List<QuestionHeaderDTO> results = service.searchQuestions(searcher, null);

        if(results.size() > 0) {
            // Only the first result is used when several match; its current revision is converted
            // through Question.getQuestion, and a mode or init failure gives empty Fields.
            QuestionHeaderDTO match = results.get(0);
            QuestionDTO dto = ServiceFactory.questionService().getCurrentRevision(match.getUid());
            Question fields;
            try {
                fields = Question.getQuestion(dto);
            } catch (UnknownModeException e) {
                e.printStackTrace();
                return new Fields();
            } catch (InitException e) {
                e.printStackTrace();
                return new Fields();
            }
            return new Fields(fields);
        } else {
            return new Fields();
        }
    }

    /**
     * For dir/Intro.html this gives filename=Intro;, the tag used both to mark new questions and
     * to find them again on a later import.
     */
    private static String getFilePathInfoField(String filePath) {
        return String.format("filename=%s;", Files.getNameWithoutExtension(filePath));
    }

    /**
     * Removes link, style and script tags that have attributes, along with any content through a
     * closing style or script tag and the whitespace around them; (?s) lets that content span
     * lines. The remaining links are then pointed at extracted resources.
     */
    private Fields createNullQuestion(Fields fields, String body, Map<String, String> resources) {
        fields.put("question", fixResourceLinks(body.replaceAll(
                "(?s)\\s*<(link|style|script)\\s+[^>]+>(.*</(style|script)>)?\\s*",
                        ""), resources));
        return fields;
    }

    /**
     * The question text <1> holds a single part, whose JSON script and audio URLs come from the
     * body and are mapped to extracted resources; absent ones become empty strings through
     * findResourceUrl.
     */
    private Fields createUWInstructionQuestion(Fields fields, String body, Map<String, String> resources) {
        fields.put("question", "<1>");
        fields.put("part.1.jsonScript", findResourceUrl(getUWJsonScript(body), resources));
        fields.put("part.1.name", "sro_id_1");
        fields.put("part.1.mode", "Html5uwinstruction");
        fields.put("part.1.oggAudio", findResourceUrl(getUWOggAudio(body), resources));
        fields.put("part.1.mp3Audio", findResourceUrl(getUWMp3Audio(body), resources));
        fields.put("part.1.answer", "");
        return fields;
    }

    /**
     * Matches by file name only: media/a.mp3 looks up a.mp3 and, when resources holds it, returns
     * that public URL. An unknown name returns the path unchanged, and null returns the empty
     * string.
     */
    private String findResourceUrl(String filePath, Map<String, String> resources) {
        if (filePath == null) {
            return "";
        }
        String fileName;
        if (filePath.indexOf('/') >= 0) {
            fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        } else {
            fileName = filePath;
        }

        String output = resources.get(fileName);

        if (output != null) {
            return output;
        } else {
            return filePath;
        }

    }

    /**
     * Retrieves the name of the MP3 file from the HTML content JS block.
     */
    private String getUWMp3Audio(String body) {
        // Takes the first quoted value after mp3:, allowing spaces before the quote: mp3:
        // 'audio/x.mp3' gives audio/x.mp3. Null when no match exists.
        Pattern pattern = Pattern.compile("mp3: *?['\"](.*?)['\"]");
        Matcher matcher = pattern.matcher(body);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Retrieves the name of the OGA file from the HTML content JS block.
     */
    private String getUWOggAudio(String body) {
        // Works like getUWMp3Audio but for the oga: key.
        Pattern pattern = Pattern.compile("oga: *?['\"](.*?)['\"]");
        Matcher matcher = pattern.matcher(body);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Retrieves the name of the JSON file from the HTML content JS block.
     */
    private String getUWJsonScript(String body) {
        // Only a single-quoted first argument is matched: $.getJSON('data/x.json' gives
        // data/x.json, while a double-quoted argument gives null.
        Pattern pattern = Pattern.compile("\\$\\.getJSON\\('(.*?)'");
        Matcher matcher = pattern.matcher(body);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * The result decides, in createHtmlQuestion, which of the two question builders is used.
     */
    private boolean isUWInstructionBody(String body) {
        if (getUWJsonScript(body) != null) {
            return true;
        }

        return false;
    }

    /**
     * Collects every quoted src or href value, maps each through findResourceUrl and then replaces
     * every textual occurrence of the old value across the whole source, not only inside
     * attributes. Links with no matching resource map to themselves.
     */
    private String fixResourceLinks(String source, Map<String, String> resources) {
        Pattern pattern = Pattern.compile("(?:src|href)=[\\'\\\"](.*?)[\\'\\\"]");
        Matcher matcher = pattern.matcher(source);

        Map<String, String> replacements = new HashMap<String, String>();
        while(matcher.find()) {
            String url = matcher.group(1);
             String resourceUrl = findResourceUrl(url, resources);
             if (resourceUrl != null) {
                 replacements.put(url, resourceUrl);
             }
        }

        // Replacement happens after all matches are collected, so the matcher never sees an edited
        // string; entries are applied in HashMap order.
        for(Map.Entry<String, String> curReplacement : replacements.entrySet()) {
            source = source.replace(curReplacement.getKey(), curReplacement.getValue());
        }

        return source;
    }

    /**
     * Deploy the question banks selected by the user.
     */
    private void deployQuestionBanks(ZipUnpacker zunpack, DeploymentDescriptor manifest) {
        DeploymentDescriptor.Resource[] qbanks = manifest.getQuestionBanks();

        // questionMap is cleared so that deployAssignments, which runs next, sees only the banks
        // of this manifest.
        questionMap.clear();

        // Trace in reverse so that we can remove elements right off.
        for (int i = qbanks.length - 1; i >= 0; i--) {
            DeploymentDescriptor.Resource res = qbanks[i];

            // Bank i is selected only by the preview checkbox qb_0_i; an unticked bank is removed
            // from the manifest that doInstallModule later stores.
            if (cgi.getProperty("qb" + "_0_" + i) != null) {
                // The bank's zip entry is named by its full URI string; a missing entry is
                // reported through dieIfNull.
                InputStream in = zunpack.getEntry(res.getURI().toString());

                dieIfNull(in, MessageUtils.getMessage("ManageModules.Error.MissingQBFIle") + res.getName());

                // resources from uri-valued fields are tagged with a marker string.
                Pattern[] patts = {Pattern.compile(BASE_URI_IDENTIFIER)};
                // The substitution is applied to the stream itself, so the Test parser never sees
                // the marker.
                String replText = getClassConf().getPublicHtmlURL().toString();
                in = FileUtilities.getSubstitutingInputStream(in, patts, replText);

                try {
                    Test theTest = new Test(new UnclosableInputStream(in),
                            getClassConf(),
                            res.getName());

                    // Use the name of the group that contains the imported groups and questions
                    ClassDTO classDTO = getClassConf().getClassDTO();
                    // The ImportBean groups by topic; setTestbank fills it, and its parent group
                    // id is read back below.
                    ImportBean ib = new ImportBean(ImportBean.GROUPING.USE_TOPIC, classDTO);
                    getClassConf().setTestbank(res.getName(), theTest, ib);

                    // One TopicDef per topic lists its questions' database ids in order, so a
                    // topic of 3 questions gives 3 ids.
                    List<TopicDef> topicList = new ArrayList<TopicDef>();
                    for (Topic topic : theTest.getTopics()) {

                        // Collect the question ids of each topic
                        List<Long> questionList = new ArrayList<Long>();
                        for (int questionIndex = 0 ; questionIndex < topic.size(); questionIndex++) {
                            Question question = topic.question(questionIndex);
                            questionList.add(question.getDbId());
                        }

                        topicList.add(new TopicDef(questionList));
                    }

                    // record the new Group ID for later use
                    long pgId = ib.getParentGroupId();
                    // The new parent group id is stored on the resource, so the saved descriptor
                    // lets doRemoveModule delete the group by id instead of by name.
                    res.setId(pgId);

                    questionMap.put(res.getName(), new BankDef(topicList));
                } catch (Exception e) {
                    // Any failure while parsing or saving the bank is reported through die with
                    // the bank name and the message.
                    die(MessageUtils.getMessage("ManageModules.Error.LoadingQB") + res.getName() + ":\n\n" + e.getMessage());
                }
            } else {
                manifest.remove(res);
            }
        }
    }

    /**
     * Deploy the assignments selected by the user.
     */
    private void deployAssignments(ZipUnpacker zunpack, DeploymentDescriptor manifest) {

        // the assignments that need to have Active Counter and/or Prerequisites updated after all modules are deployed
        ArrayList<Assignment> newAssignments = new ArrayList<Assignment>();

        DeploymentDescriptor.Resource[] assigns = manifest.getAssignments();

        ClassConf cc = getClassConf();

        // Trace in reverse so that we can remove elements right off.
        for (int i = assigns.length - 1; i >= 0; i--) {
            DeploymentDescriptor.Resource res = assigns[i];

            // Assignment i is selected by the preview checkbox as_0_i; unticked ones are removed
            // from the manifest.
            if (cgi.getProperty("as" + "_0_" + i) != null) {
                // Unlike banks, the assignment entry is named by the URI path rather than the full
                // URI string.
                InputStream in = zunpack.getEntry(res.getURI().getPath());

                dieIfNull(in, MessageUtils.getMessage("ManageModules.Error.MissingAssignmentsDescriptor") + res.getName());

                try {
                    // tagged uri-valued fields need to be substituted with the absolute URIs
                    Pattern[] patts = {Pattern.compile(BASE_URI_IDENTIFIER)};
                    String replText = cc.getPublicHtmlURL().toString();
                    in = FileUtilities.getSubstitutingInputStream(in, patts, replText);

                    // ConfigReader parses the substituted stream; its getNoGroup result goes with
                    // questionMap to Assignment.loadFrom.
                    ConfigReader cf = new ConfigReader(new UnclosableInputStream(in));

                    String resName = res.getName();

                    Assignment asgn = Assignment.loadFrom(
                            cc.getClassDTO(), null, cf.getNoGroup(), questionMap);
                    // The manifest's resource name replaces whatever name the loaded assignment
                    // carried.
                    asgn.setName(resName);
                    popupWarningIfAssignmentBroken(asgn);

                    // Saving is synchronized on the ClassConf, so it is serialized with any other
                    // code that locks the same object.
                    synchronized(cc) {
                        try {
                            UUID editingAuthor;
                            try {
                                editingAuthor = getContext().getUser().getCreateAuthorUid();
                            } catch (ServiceProviderException e) {
                                e.printStackTrace();
                                editingAuthor = null;
                            };

                            // A positive content id means the assignment already exists and is
                            // updated; otherwise it is added.
                            if (asgn.getContentId() > 0) {
                                // update existing assignment
                                cc.updateAssignment(asgn, true, editingAuthor);
                            } else {
                                // add a new one
                                cc.addAssignment(asgn, true, editingAuthor);
                            }

                            long acId = asgn.getAssignmentClassId();
                            // The assignment-class id is stored on the resource, so removal can
                            // later find the assignment by id.
                            res.setId(acId);

                            newAssignments.add(asgn);
                        } catch (ClassConf.AssignmentSaveException e) {
                            // skip assignments that could not be saved, and say so on the next page
                            manifest.remove(res);
                            popup(MessageUtils.getMessage("ManageModules.Error.ScanningAssignmentDescriptors") + res.getName() + ":\n\n" + e.getMessage());
                        }
                    }
                } catch (IOException e) {
                    // An IO failure while reading the assignment is printed and reported through
                    // die with the assignment name.
                    e.printStackTrace();
                    die(MessageUtils.getMessage("ManageModules.Error.ScanningAssignmentDescriptors") + res.getName());
                }
            } else {
                manifest.remove(res);
            }
        }

        // all modules are imported, now update their Active Counters and Prerequisites
        for (Assignment newAssignment : newAssignments) {
            // This second pass runs after every ticked assignment has been saved, so each update
            // sees all assignments of this install.
            cc.updateAdvancedPolicyFromPrerequ(newAssignment);
        }

    }

    /**
     * Currently does nothing.
     *
     * @param asgn The assignment that is about to deployed
     */
    private void popupWarningIfAssignmentBroken(Assignment asgn) {
    }

    /**
     * Extracts every zip entry that starts with the URI path of a ticked folder (checkbox wf_0_i):
     * with folder web_folders/img, entry web_folders/img/a.png goes to img/a.png under the public
     * html directory. Unticked folders are removed from the manifest.
     */
    private void deployWebFolders(ZipUnpacker zunpack, DeploymentDescriptor manifest) {
        DeploymentDescriptor.Resource[] folders = manifest.getWebFolders();

        for (String webfile : zunpack.getEntries()) {
            for (int i = folders.length - 1; i >= 0; i--) {
                DeploymentDescriptor.Resource res = folders[i];

                if (cgi.getProperty("wf" + "_0_" + i) != null) {
                    if (webfile.startsWith(res.getURI().getPath())) {
                        try {
                            // getWebFolder confines the target to the public html directory; any
                            // failure is reported through die with the entry name.
                            File target = getWebFolder(getClassConf(), new URI(webfile));
                            zunpack.extractTo(target, webfile);
                        } catch (Exception ex) {
                            die(MessageUtils.getMessage("ManageModules.Error.UnpackingWebResource") + webfile + " --- " + ex.getMessage());
                        }
                    }
                } else {
                    manifest.remove(res);
                }
            }
        }
    }

    private void dieIfNull(Object x, String message) {
        if (x == null) {
            die(message);
        }
    }

    /**
     * Handle resource deletion. Traverse the deployment descriptors
     * looking for resources that have been specified for deletion.
     * If all of a descriptor's resources are deleted then that
     * deployment descriptor is removed too.
     */
    private void doRemoveModule() {
        ClassConf cc = getClassConf();
        List<DeploymentDescriptor> list = cc.getDeploymentDescriptors();

        for (int k = 0; k < list.size(); k++) {
            DeploymentDescriptor dd = list.get(k);
            // A ticked mod_k selects every resource of descriptor k; otherwise single resources
            // are picked by qb_k_i, as_k_i and wf_k_i.
            boolean selectAll = cgi.containsKey("mod_" + k);

            // Question Banks

            DeploymentDescriptor.Resource[] qbanks = dd.getQuestionBanks();
            for (int i = 0; i < qbanks.length; i++) {
                if (selectAll || cgi.containsKey("qb_" + k + "_" + i)) {
                    DeploymentDescriptor.Resource res = qbanks[i];

                    // Delete the QuestionGroup that includes the entire imported collection.
                    try {
                        // A stored id deletes the group by id; id 0 falls back to the group name
                        // within the class. Errors are printed and passed over, and the resource
                        // leaves the descriptor either way.
                        if(res.getId() != 0) {
                            ServiceFactory.questionGroupService().deleteGroupById(res.getId(), cc.getClassDTO().getCid());
                        } else {
                            ServiceFactory.questionGroupService().deleteGroupByName(res.getName(), cc.getClassDTO().getCid());
                        }
                    } catch (Exception e) {
                        // No-op: a group may not exist for more than one reason, we'll ignore the error.
                        e.printStackTrace(); // For debugging
                    }

                    dd.remove(res);
                }
            }

            // Assignments

            DeploymentDescriptor.Resource[] asgns = dd.getAssignments();
            for (int i = 0; i < asgns.length; i++) {
                if (selectAll || cgi.containsKey("as_" + k + "_" + i)) {
                    DeploymentDescriptor.Resource res = asgns[i];

                    Assignment assignment = null;
                    // The assignment is found by assignment-class id when one is stored, else by
                    // name; if neither finds it, only the descriptor entry is removed.
                    if (res.getId() != 0l) {
                        assignment = getClassConf().getAssignmentByAssignmentClassId(res.getId());
                    } else {
                        assignment = getClassConf().getAssignmentByName(res.getName());
                    }

                    if (assignment != null) {
                        try {
                            // removeAssignment receives the assignment's DTO; any exception is
                            // printed and passed over.
                            cc.removeAssignment(assignment.getAssignmentDTO(), true);
                        } catch (Exception e) {
                            // No-op: an Assignment may not exist for more than one reason, we'll ignore the error.
                            e.printStackTrace(); // For debugging
                        }
                    }

                    dd.remove(res);
                }
            }

            // Web Folders

            DeploymentDescriptor.Resource[] wfs = dd.getWebFolders();
            for (int i = 0; i < wfs.length; i++) {
                if (selectAll || cgi.containsKey("wf_" + k + "_" + i)) {
                    // The folder leaves the descriptor before deletion is tried; a path that
                    // getWebFolder refuses is reported through die.
                    dd.remove(wfs[i]);
                    try {
                        deleteWebFolder(getWebFolder(getClassConf(), wfs[i].getURI()));
                    } catch (IOException e) {
                        die(MessageUtils.getMessage("ManageModules.Error.UnableToDelete") + wfs[i].getURI());
                    }
                }
            }

            // A descriptor with nothing left is dropped from the class; otherwise its reduced form
            // is saved.
            if (dd.isEmpty()) {
                cc.removeDeploymentDescriptor(dd);
            } else {
                // save the modified deployment descriptor
                try {
                    dd.save();
                } catch (IOException e) {
                    die(MessageUtils.getMessage("ManageModules.Error.StoringManifestFile"));
                }
            }
        }
        doDisplay();
    }

    /**
     * Recursive procedure to delete a folder and its subfolders.
     */
    private void deleteWebFolder(File f) {
        // Deletes depth first, children before their folder, so each folder has been emptied
        // before its own delete is tried.
        if (f.isDirectory()) {
            File[] list = f.listFiles();
            for (int i = 0; i < list.length; i++) {
                deleteWebFolder(list[i]);
            }

            // The folder must be under the public html folder
            // but not be the public html folder itself
            try {
                String publicHtmlPath = getClassConf().getPublicHtmlDir().getCanonicalPath();
                String folderPath = f.getCanonicalPath();
                // A folder is deleted only when its canonical path starts with the public html
                // path and is not that path itself; plain files reached by the walk are deleted
                // without this test.
                if (folderPath.startsWith(publicHtmlPath) && !folderPath.equals(publicHtmlPath) ) {
                    f.delete();
                }
            } catch (IOException ex) {
                // Any IO error is not consider a match for deletion
                return;
            }
        } else {
            f.delete();
        }
    }

    /**
     * Remove the selected course module entries, leaving their
     * resources in place.
     */
    private void doRemoveManifest() {
        // Checkbox indexes mod9_k and mod_k are positions in the lists doDisplay drew; only the
        // manifest entries are removed, not their resources.
        ClassConf cc = getClassConf();

        List<CM> cmList = cc.getDeployedCMs();
        for (int k = 0; k < cmList.size(); k++) {
            if (cgi.containsKey("mod9_" + k)) {
                cc.removeCM(cmList.get(k));
            }
        }

        List<DeploymentDescriptor> list = cc.getDeploymentDescriptors();
        for (int k = 0; k < list.size(); k++) {
            if (cgi.containsKey("mod_" + k)) {
                cc.removeDeploymentDescriptor(list.get(k));
            }
        }

        doDisplay();
    }

    private void doSaveModule() {
        StringBuffer sb = new StringBuffer();
        
        // The context name loses its leading slash, so /app becomes app, and a bare / becomes
        // empty.
        String contextName = GatewayService.getContextName();
        if (contextName.length() > 0) {
            contextName = "/".equals(contextName) ? "" : contextName.substring(1);
        }

        String root1 = getClassConf().getPublicHtmlURL().toString();
        
        // Three root URLs are offered: the full public html URL, a cut starting
        // contextName.length() + 2 characters before the server URL's length, and the part after
        // the server URL. With a 20-character server URL and context app, root2 starts at index 15
        // and root3 at index 20.
        String root2 = root1.substring(getServerURL().toString().length()-contextName.length()-2);
        String root3 = root1.substring(getServerURL().toString().length());
        
        java.util.List<LabelValueBean> options = new java.util.ArrayList<LabelValueBean>();
        options.add(new LabelValueBean(root1, root1));
        options.add(new LabelValueBean(root2, root2));
        options.add(new LabelValueBean(root3, root3));
        appendStringOptions(sb, options);
        
        cgi.put("rootURLs", sb.toString());

        // Only one module is exported: the first ticked CM wins, and legacy descriptors are
        // searched only when no CM is ticked. The chosen index is hidden as mod9 or mod.
        ClassConf cc = getClassConf();
        boolean foundCourseModule = false;
        // Only allow 1 package at a time
        for (int i = 0; i < cc.getDeployedCMsLength(); i++) {
            if (cgi.containsKey("mod9_" + i)) {
                hide("mod9", "" + i);
                foundCourseModule = true;
                break;
            }
        }

        if (!foundCourseModule) {
            for (int i = 0; i < cc.getDeploymentDescriptorsLength(); i++) {
                if (cgi.containsKey("mod_" + i)) {
                    hide("mod", "" + i);
                    foundCourseModule = true;
                    break;
                }
            }
        }

        if (foundCourseModule) {
            fr.setContent(SAVE);
            fr.addCrumb("course_modules_save"); // Export selected Course Module
            fr.setModuleTitle(MessageUtils.getMessage("ManageModules.ModuleTitle.ExportModule"));
            fr.addButton(
                    "cancel",
                    MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Label"), "doAction('cancel')",
                    MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Comment")); // Back to Course Modules page
            fr.addButton(
                    "ok",
                    MessageUtils.getMessage("ManageModules.Button.DownloadSavedModule.Label"), "doSaveModule2()",
                    MessageUtils.getMessage("ManageModules.Button.DownloadSavedModule.Comment")); //Download Saved Module
            fr.manage(); } else {
            die(MessageUtils.getMessage("ManageModules.Error.NoInstalledCMSelected"));
        }
    }

    /**
     * Ensures that the specified package being saved references a valid
     * entry in the deployment descriptors for this class, then calls
     * doCreateModule().
     */
    private void doSaveModule2() {
        try {
            if (cgi.getProperty("mod9") != null) {
                // The index has to be below the current list length; a non-numeric value throws
                // and ends in the same error.
                if (Integer.parseInt(cgi.getProperty("mod9")) >= getClassConf().getDeployedCMsLength()) {
                    die(MessageUtils.getMessage("ManageModules.Error.NowInstalledCMSelected"));
                    return;
                }

                hide("mod9", false);
            } else if (cgi.getProperty("mod") != null) {
                if (Integer.parseInt(cgi.getProperty("mod")) >= getClassConf().getDeploymentDescriptorsLength()) {
                    die(MessageUtils.getMessage("ManageModules.Error.NowInstalledCMSelected"));
                    return;
                }

                hide("mod", false);
            } else {
                die(MessageUtils.getMessage("ManageModules.Error.NowInstalledCMSelected"));
                return;
            }
        } catch (Exception e) {
            die(MessageUtils.getMessage("ManageModules.Error.NowInstalledCMSelected"));
            return;
        }

        hide("rootURLs", false);
        doCreateModule();
    }

    /**
     * Builds a short download file name from the words of the module name.
     *
     * @param moduleName Name of the module.
     * @param ext File extension to append.
     * @param deflt Base name used when the module name yields no characters.
     * @return The download file name.
     */
    public static String getDownloadFileName(String moduleName, String ext, String deflt) {
        StringBuffer sb = new StringBuffer();

        StringTokenizer stz = new StringTokenizer(moduleName);
        // Spends about 8 characters on the first words: 1 word gives up to 8, 2 words 4 each, 3
        // words 3, 3 and 2, and 4 or more take 2 from each of the first four. Intro to Physics
        // gives Int, To and Ph, so IntToPh.zip.
        switch (stz.countTokens()) {
        case 0:
            break;
        case 1:
            sb.append(selectChars(stz.nextToken(), 8));
            break;
        case 2:
            sb.append(selectChars(stz.nextToken(), 4));
            sb.append(selectChars(stz.nextToken(), 4));
            break;
        case 3:
            sb.append(selectChars(stz.nextToken(), 3));
            sb.append(selectChars(stz.nextToken(), 3));
            sb.append(selectChars(stz.nextToken(), 2));
            break;
        default:
            sb.append(selectChars(stz.nextToken(), 2));
            sb.append(selectChars(stz.nextToken(), 2));
            sb.append(selectChars(stz.nextToken(), 2));
            sb.append(selectChars(stz.nextToken(), 2));
            break;
        }

        // A blank name, or one with no letters or digits in the inspected characters, falls back
        // to deflt, for example edumod.zip.
        if (sb.length() == 0) {
            sb.append(deflt);
        }

        sb.append(".").append(ext);
        return sb.toString();
    }

    /**
     * Returns the letters and digits among the first n characters of s,
     * the first upper-cased and the rest lower-cased.
     */
    private static String selectChars(String s, int n) {
        // Only the first n characters are inspected and non-alphanumerics are dropped, so C++ with
        // n 3 gives C, and the result can be shorter than n.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n && i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c) || Character.isDigit(c)) {
                if (sb.length() == 0) {
                    sb.append(Character.toUpperCase(c));
                } else {
                    sb.append(Character.toLowerCase(c));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Create a module ZIP file.
    */
    private void doCreateModule() {
        ClassConf cc = getClassConf();

        try {
            String moduleName = null;
            File module = null;
            CreateModule crm = null;
            String[] rootURLs = (String[]) null;

            // A CM is regenerated against the class before export and uses the default root URLs
            // from CMUtils; a legacy descriptor uses the root URLs chosen on the save page. Either
            // way the zip is named from the module name inside the class home directory.
            if (cgi.getProperty("mod9") != null) {
                List<CM> cmList = cc.getDeployedCMs();
                CM cmSelected = cmList.get(Integer.parseInt(cgi.getProperty("mod9")));

                CMUtils.regenerate(cmSelected, cc);

                moduleName = getDownloadFileName(cmSelected.getName(), "zip", "edumod");
                module = new File(cc.getHomeDir(), moduleName);
                crm = new CreateModule(cc, module, cmSelected);
                rootURLs = CMUtils.getDefaultRootURLs();

            } else if (cgi.getProperty("mod") != null) {
                List<DeploymentDescriptor> ddList = cc.getDeploymentDescriptors();
                DeploymentDescriptor ddSelected = ddList.get(Integer.parseInt(cgi.getProperty("mod")));

                moduleName = getDownloadFileName(ddSelected.getName(), "zip", "edumod");
                module = new File(cc.getHomeDir(), moduleName);
                crm = new CreateModule(cc, module, ddSelected);
                rootURLs = cgi.getMultipartProperty("rootURLs");

            } else {
                die(MessageUtils.getMessage("ManageModules.Error.NoInstalledCMSelected"));
            }

            crm.setModuleName(moduleName);
            crm.setRootURLs(rootURLs);
            // The task is stored in the session under save.module and started on its own thread;
            // this request does not wait for it.
            getSession().setAttribute("save.module", crm);
            new Thread(crm).start();

            // actionID is blanked and modulePath set before control passes to
            // MonitorModuleProcessing. Any exception in this method ends in the no-selection
            // error.
            cgi.put("actionID", "");
            cgi.put("modulePath", module.getAbsolutePath());
            run(MonitorModuleProcessing.class);

        } catch (Exception e) {
            die(MessageUtils.getMessage("ManageModules.Error.NoInstalledCMSelected"));
        }
    }

    private void doDisplay() {
        Context context = Context.getContext(getHttpServletRequest());

        StringBuffer sb = new StringBuffer();
        List<CM> cmList = getClassConf().getDeployedCMs();

        // CM rows get checkboxes mod9_i and legacy rows mod_i, where i is the list position; the
        // view, export and removal handlers read these indexes back. Names and descriptions are
        // escaped with escapeHtml.
        if (!cmList.isEmpty()) {
            for (int i = 0; i < cmList.size(); i++) {
                CM cm = cmList.get(i);

                sb.append("<TR VALIGN=\"top\">\n");

                sb.append("<TD>");
                sb.append("<INPUT TYPE=\"CHECKBOX\" NAME=\"mod9_").append(i)
                        .append("\" VALUE=\"").append(i).append("\">");
                sb.append("</TD>\n");

                // Name     Description
                sb.append("<TD>").append(AddMultipartQuestion.escapeHtml(cm.getName())).append("&nbsp;</TD>\n");
                sb.append("<TD>").append(AddMultipartQuestion.escapeHtml(cm.getDescription())).append("&nbsp;</TD>\n");

                sb.append("</TR>\n");
            }

        } else {
            sb.append("<TR><TD COLSPAN=\"3\"><I>")
                    .append(MessageUtils.getMessage("ManageModules.Error.NoCMInstalled")).append("</I></TD></TR>\n"); // No course modules installed.
        }

        cgi.put("deployed modules9 list", sb.toString());

        sb = new StringBuffer();

        List<DeploymentDescriptor> ddList = getClassConf()
                .getDeploymentDescriptors();

        if (!ddList.isEmpty()) {
            for (int i = 0; i < ddList.size(); i++) {
                DeploymentDescriptor dd = ddList.get(i);

                sb.append("<TR VALIGN=\"top\">\n");

                sb.append("<TD>");
                sb.append("<INPUT TYPE=\"CHECKBOX\" NAME=\"mod_").append(i)
                        .append("\" VALUE=\"").append(i).append("\">");
                sb.append("</TD>\n");

                // Name     Description
                sb.append("<TD>").append(AddMultipartQuestion.escapeHtml(dd.getName())).append("&nbsp;</TD>\n");
                sb.append("<TD>").append(AddMultipartQuestion.escapeHtml(dd.getDescription())).append("&nbsp;</TD>\n");

                sb.append("</TR>\n");
            }

        } else {
            sb.append("<TR><TD COLSPAN=\"3\"><I>")
                    .append(MessageUtils.getMessage("ManageModules.Error.NoLegacyCMInstalled")).append("</I></TD></TR>\n"); // No legacy course modules installed.
        }

        cgi.put("deployed modules list", sb.toString());

        fr.setContent(LIST);
        fr.addCrumb("course_modules"); // Course Modules

        // The create, import and html import buttons need the create privilege and the remove
        // button the delete privilege; view details and export are always shown.
        if(context.isAuthorized(ClassPrivilege.CREATE_COURSE_MODULE)) {
            fr.addButton(
                "create9",
                MessageUtils.getMessage("ManageModules.Button.CreateNewCM.Label"), "doAddModule9()",
                MessageUtils.getMessage("ManageModules.Button.CreateNewCM.Comment")); // Create New Course Module
        }

        fr.addButton(
                "viewdetails",
                MessageUtils.getMessage("ManageModules.Button.ViewDetails.Label"),  "doViewModule()",
                MessageUtils.getMessage("ManageModules.Button.ViewDetails.Comment")); // View Details

        if(context.isAuthorized(ClassPrivilege.CREATE_COURSE_MODULE)) {
                fr.addButton(
                    "upload",
                    MessageUtils.getMessage("ManageModules.Button.ImportInstallCM.Label"), "doUploadModule()",
                    MessageUtils.getMessage("ManageModules.Button.ImportInstallCM.Comment")); // Import and Install
        }

        fr.addButton(
                "export",
                MessageUtils.getMessage("ManageModules.Button.ExportCM.Label"), "doSaveModule()",
                MessageUtils.getMessage("ManageModules.Button.ExportCM.Comment")); // Export

        if(context.isAuthorized(ClassPrivilege.DELETE_COURSE_MODULE)) {
            fr.addButton(
                    "delete",
                    MessageUtils.getMessage("ManageModules.Button.RemoveSelectedCMListing.Label"), "doRemoveManifest()",
                    MessageUtils.getMessage("ManageModules.Button.RemoveSelectedCMListing.Comment")); // Remove Course Module Entry
        }

        if(context.isAuthorized(ClassPrivilege.CREATE_COURSE_MODULE)) {
            fr.addButton(
                    "uploadcontent",
                    MessageUtils.getMessage("ManageModules.Button.ImportHtmlContent.Label"), "doAction('upload html content')",
                    MessageUtils.getMessage("ManageModules.Button.ImportHtmlContent.Comment")); 
        }

        fr.manage();
    }

    /**
     * Display the details of the selected resources.
     */
    private void doViewModule() {
        StringBuffer sb = new StringBuffer();
        List<CM> cmList = getClassConf().getDeployedCMs();

        // Ticked CMs are shown first; legacy descriptors are examined only when no CM produced any
        // output, so a mixed selection shows the CMs alone.
        for (int i = 0; i < cmList.size(); i++) {
            if (cgi.containsKey("mod9_" + i)) {
                CM cm = cmList.get(i);

                // Name
                sb.append("<H2 ALIGN=\"center\">")
                        .append(AddMultipartQuestion.escapeHtml(cm.getName()))
                        .append("</H2>\n");

                // Questions, assignments, and web resources

                appendCMAsTable(sb, i, cm, true); // TRUE means filter locked resources
            }
        }

        if (sb.length() <= 0) {
            List<DeploymentDescriptor> list = getClassConf()
                    .getDeploymentDescriptors();

            for (int i = 0; i < list.size(); i++) {
                if (cgi.containsKey("mod_" + i)) {
                    DeploymentDescriptor dd = list.get(i);

                    // Name
                    sb.append("<H2 ALIGN=\"center\">")
                            .append(AddMultipartQuestion.escapeHtml(dd.getName()))
                            .append("</H2>\n");

                    // Questions, assignments, and web resources

                    appendDeploymentDescriptorAsTable(sb, i, dd, true); // TRUE means filter locked resources
                }
            }

            // Each format fills its own template slot and picks its own details page.
            cgi.put("table rows", sb.toString());
            fr.setContent(DETAILS);

        } else {
            cgi.put("table9 rows", sb.toString());
            fr.setContent(DETAILS9);
        }

        fr.addCrumb("course_modules_view"); // View details of selected course module
        fr.setModuleTitle(MessageUtils.getMessage("ManageModules.ModuleTitle.ViewModule"));
        fr.addButton(
                "cancel",
                MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Label"), "doAction('cancel')",
                MessageUtils.getMessage("ManageModules.Button.BackToCMPage.Comment")); // Back to Course Modules page
        fr.manage();

    }

    /**
     * Appends the contents of an incoming course module as a table to sb.
     */
    private void appendIncomingCMAsTable(StringBuffer sb, int k, CM cm, boolean filterLockedResources) {
        ClassConf cc = getClassConf();
        sb.append("<TABLE BORDER=\"1\" WIDTH=\"75%\" ALIGN=\"center\">\n");

        // Detect higher version
        if (CMUtils.getTAVersionOfCM(cm) > Double
                .parseDouble(MessageUtils.getMessage("SystemAdmin.version.value"))) {
            // The newer resources flag is set when the manifest's version number is greater than
            // the system version read from the message SystemAdmin.version.value.
            cgi.put("newer resources", "true");
        }

        // Question Groups
        appendIncomingGroupsListAsRows(sb, "qb_" + k, MessageUtils.getMessage("ManageModules.Groups"), cm.questionGroups, cc,
                filterLockedResources);

        // Assignments
        appendIncomingAssignmentsListAsRows(sb, "as_" + k, MessageUtils.getMessage("ManageModules.Assignments"), cm.assignments, cc,
                filterLockedResources);

        // Web Resources
        appendIncomingWebResourcesListAsRows(sb, "wf_" + k, MessageUtils.getMessage("ManageModules.WebFolders"), cm.webResources, cc,
                filterLockedResources);

        sb.append("</TABLE>\n\n");
    }

    /**
     * Appends rows with check boxes for the assignments of an incoming course module.
     */
    private void appendIncomingAssignmentsListAsRows(StringBuffer sb, String cbxName, String name, Vector<Asgmt> cmAssignments, ClassConf cc,
            boolean filterLockedResources) {
        // Rows get checkboxes named cbxName_i plus a header box that runs selectAll for the
        // prefix. A row is marked installed when the class already holds the assignment's uid or a
        // clone of it; if a lookup throws, the rows built so far are dropped and an error row is
        // added instead.
        if (cmAssignments != null && cmAssignments.size() > 0) {
            StringBuffer sb1 = new StringBuffer();

            sb1.append("<TR><TD COLSPAN=\"3\" BGCOLOR=\"#cccccc\"><B>")
                    .append(name).append("</B></TD></TR>\n");

            // Check box, name description
            try {
                // Table headings and Check all check box

                sb1.append("<TR>");
                sb1.append("<TD><INPUT TYPE=\"CHECKBOX\" ONCLICK=\"selectAll('")
                        .append(cbxName).append("', this.checked)\"></TD>");
                sb1.append("<TH>Name</TH><TH>")
                        .append(MessageUtils.getMessage("ManageModules.Description"))
                        .append("</TH></TR>\n");

                for (int i = 0; i < cmAssignments.size(); i++) {
                    Asgmt asgmt = cmAssignments.get(i);

                    if (incomingAsgmtIntersectsClass(asgmt, cc))
                    {
                        cgi.put("installed resources", "true");
                        appendAssignmentAsRow(sb1, cbxName + "_" + i, asgmt, true, "installed", true);
                    } else {
                        appendAssignmentAsRow(sb1, cbxName + "_" + i, asgmt, true, "uninstalled", true);
                    }
                }

                sb.append(sb1);

            } catch (ServiceProviderException e) {
                sb.append("<TR><TD COLSPAN=\"3\">");
                sb.append("<B>Exception loading assignments.</B>");
                sb.append("\n").append("Error message:").append(" ");
                sb.append(e.getMessage());
                sb.append("</TD></TR>\n");
            }

        }
    }

    private boolean incomingAsgmtIntersectsClass(Asgmt asgmt, ClassConf cc) throws ServiceProviderException {
        IAssignmentServiceProvider assignmentService = ServiceFactory.assignmentService();
        boolean found = false;

        UUID astUid = asgmt.uid.getVal();
        AssignmentDTO astDto = new AssignmentDTO();
        astDto.setUid(astUid);
        // A nonzero id means the class holds an assignment with this uid or one cloned from it.
        long astId = assignmentService.getAssignmentIdByUidOrClonedFromInClass(astDto, cc.getClassId());
        if(astId != 0) {
            found = true;
        }
        return found;
    }

    /**
     * Appends rows with check boxes for the question groups of an incoming course module.
     */
    private void appendIncomingGroupsListAsRows(StringBuffer sb, String cbxName, String name, Vector<Group> cmGroups, ClassConf cc,
            boolean filterLockedResources) {
        // Same layout as the assignment rows; a group counts as installed when it or any nested
        // group is found in the class.
        if (cmGroups != null && cmGroups.size() > 0) {
            StringBuffer sb1 = new StringBuffer();

            sb1.append("<TR><TD COLSPAN=\"3\" BGCOLOR=\"#cccccc\"><B>")
                    .append(name).append("</B></TD></TR>\n");

            // Check box, name description

            try {
                // Table headings and Check all check box

                sb1.append("<TR>");
                sb1.append("<TD><INPUT TYPE=\"CHECKBOX\" ONCLICK=\"selectAll('")
                        .append(cbxName).append("', this.checked)\"></TD>");
                sb1.append("<TH>Name</TH><TH>")
                        .append(MessageUtils.getMessage("ManageModules.Description")).append("</TH></TR>\n");

                for (int i = 0; i < cmGroups.size(); i++) {
                    Group group = cmGroups.get(i);
                    if (groupIntersectsClass(group, cc))
                    {
                        cgi.put("installed resources", "true");
                        appendGroupAsRow(sb1, cbxName + "_" + i, group, true, "installed", true);
                    } else {
                        appendGroupAsRow(sb1, cbxName + "_" + i, group, true, "uninstalled", true);
                    }
                }

                sb.append(sb1);

            } catch (ServiceProviderException e) {
                sb.append("<TR><TD COLSPAN=\"3\">");
                sb.append("<B>Exception loading question groups.</B>");
                sb.append("\n").append("Error message:").append(" ");
                sb.append(e.getMessage());
                sb.append("</TD></TR>\n");
            }

        }
    }

    private boolean groupIntersectsClass(Group group, ClassConf cc) throws ServiceProviderException {
            return groupsIntersectClass(Arrays.asList(group), cc);
    }

    /**
     * Stops at the first hit. A group found by uid or clone in the class ends the search; the
     * loose-questions group returns true at once; any other group has its sub-groups searched
     * recursively. Null or empty lists give false.
     */
    private boolean groupsIntersectClass(List<Group> groups, ClassConf cc) throws ServiceProviderException {
        IQuestionGroupServiceProvider questionGroupService = ServiceFactory.questionGroupService();
        boolean found = false;
        if(groups != null && groups.size() > 0) {
            for (Group group : groups) {
                if(questionGroupService.getGroupByUidOrClonedFrom(
                    group.uid.getVal(), cc.getClassDTO().getId()) != null) {
                    found = true;
                    break;

                } else if(group.uid.getVal().equals(CMUtils.QUESTIONS_NOT_IN_GROUPS_GROUPUID)) {
                    // The "Questions not in Groups" group will never be a DB group
                    // return true here, otherwise we'll pick up on the sub groups of the group.
                    return true;

                } else {
                    found = groupsIntersectClass(group.groups, cc);
                    if( found ) {
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Appends rows with check boxes for the web resources of an incoming course module,
     * skipping the imported folders.
     */
    private void appendIncomingWebResourcesListAsRows(StringBuffer sb, String cbxName, String name, Vector<Folder> cmWebResources,
            ClassConf cc, boolean filterLockedResources) {
        // Folders under the three Imported prefixes get no row. i counts only the rows written, so
        // checkbox numbers run without gaps, and the heading is added only when at least one row
        // was written.
        if (cmWebResources != null && cmWebResources.size() > 0) {
            StringBuffer sb1 = new StringBuffer();

            sb1.append("<TR><TD COLSPAN=\"3\" BGCOLOR=\"#cccccc\"><B>")
                    .append(name).append("</B></TD></TR>\n");

            // Check box, name description

            // Table headings and Check all check box

            sb1.append("<TR>");
            sb1.append("<TD><INPUT TYPE=\"CHECKBOX\" ONCLICK=\"selectAll('")
                    .append(cbxName).append("', this.checked)\"></TD>");
            sb1.append("<TH>Name</TH><TH>")
                    .append(MessageUtils.getMessage("ManageModules.Description"))
                    .append("</TH></TR>\n");

            int i = 0;
            for (Folder wr : cmWebResources) {
                if (!wr.uri.startsWith("web_folders/ImportedQuestions/") &&
                        !wr.uri.startsWith("web_folders/ImportedAssignments/") &&
                        !wr.uri.startsWith("web_folders/ImportedGroups/"))
                {
                    if (wr.uri != null && webFolderExistsInClass(wr, cc)) {
                        cgi.put("installed resources", "true");
                        appendWebResourceAsRow(sb1, cbxName + "_" + (i++), wr, false, "installed", true);
                    } else {
                        appendWebResourceAsRow(sb1, cbxName + "_" + (i++), wr, false, "uninstalled", true);
                    }
                }
            }

            // do not display the heading if there are no web resources to be
            // represented.
            if (i > 0) {
                sb.append(sb1);
            }
        }
    }

    /**
     * Check if the web folder specified in the URI already present in the course.
     *
     * @param wr The web resources to be checked
     * @param cc The ClassConf for the course
     * @return True if the folder is alrady exist in the course
     */
    private boolean webFolderExistsInClass(Folder wr, ClassConf cc) {

        // One trailing slash is cut from the folder's uri field itself, a change that stays on the
        // Folder: web_folders/img/ becomes web_folders/img, which is then matched exactly against
        // the class's web folder names.
        List<String> installedWebFolders = cc.getWebFolderNames();

        // folder names never end in trailing slash
        if(wr.uri.endsWith("/")) {
            wr.uri = wr.uri.substring(0, wr.uri.length() - 1);
        }

        return installedWebFolders.contains(wr.uri);
    }

    /**
     * Appends the contents of an installed course module as a table to sb.
     */
    private void appendCMAsTable(StringBuffer sb, int k, CM cm, boolean filterLockedResources) {
        // Installed CMs are listed without checkboxes; each helper sorts the manifest's entries
        // into those still present in the class and those gone.
        ClassConf cc = getClassConf();
        sb.append("<TABLE BORDER=\"1\" WIDTH=\"75%\" ALIGN=\"center\">\n");

        // Question Groups
        appendGroupsListAsRows(sb, "qb_" + k, MessageUtils.getMessage("ManageModules.Groups"), cm.questionGroups, cc,
                filterLockedResources);

        // Assignments
        appendAssignmentsListAsRows(sb, "as_" + k, MessageUtils.getMessage("ManageModules.Assignments"), cm.assignments, cc,
                filterLockedResources);

        // Web Resources
        appendWebResourcesListAsRows(sb, "wf_" + k, MessageUtils.getMessage("ManageModules.WebFolders"), cm.webResources, cc,
                filterLockedResources);

        sb.append("</TABLE>\n\n");
    }

    /**
     * Appends rows for the question groups of an installed course module.
     */
    private void appendGroupsListAsRows(StringBuffer sb, String cbxName, String name, Vector<Group> cmGroups, ClassConf cc,
            boolean filterLockedResources) {
        if (cmGroups != null && cmGroups.size() > 0) {
            StringBuffer sb1 = new StringBuffer();

            sb1.append("<TR><TD COLSPAN=\"2\" BGCOLOR=\"#cccccc\"><B>")
                    .append(name).append("</B></TD></TR>\n");

            // Check box, name description

            try {
                // Table headings

                sb1.append("<TR>");
                sb1.append("<TH>Name</TH><TH>")
                        .append(MessageUtils.getMessage("ManageModules.Description")).append("</TH></TR>\n");

                // categorizeCMGroups splits the groups into top groups present in the class,
                // groups now nested in another group of the module, and missing ones. Only top
                // groups show as installed; the descriptions of the other two kinds are
                // overwritten on the objects for display.
                GroupsSplit groupSplit = CMUtils.categorizeCMGroups(cmGroups, cc);
                List<QuestionGroupDTO> topGroups = groupSplit.getTopGroups();
                List<QuestionGroupDTO> descendantGroups = groupSplit.getDescendantGroups();
                List<Group> missingGroups = groupSplit.getMissingGroups();

                if (topGroups != null && topGroups.size() > 0) {
                    cgi.put("installed resources", "true");
                    for (int i = 0; i < topGroups.size(); i++) {
                        QuestionGroupDTO groupDTO = topGroups.get(i);
                        appendGroupAsRow(sb1, cbxName + "_" + i, groupDTO, true, "installed", false);
                    }
                }

                if (descendantGroups != null && descendantGroups.size() > 0) {
                    for (int i = 0; i < descendantGroups.size(); i++) {
                        QuestionGroupDTO groupDTO = descendantGroups.get(i);
                        groupDTO.setDescription("Now contained within another question group of this course module.");
                        appendGroupAsRow(sb1, cbxName + "_" + i, groupDTO, true, "uninstalled", false);
                    }
                }

                if (missingGroups != null && missingGroups.size() > 0) {
                    for (int i = 0; i < missingGroups.size(); i++) {
                        Group group = missingGroups.get(i);
                        group.description = "No longer exists.";
                        appendGroupAsRow(sb1, cbxName + "_" + i, group, true, "uninstalled", false);
                    }
                }

                sb.append(sb1);

            } catch (ServiceProviderException e) {
                sb.append("<TR><TD COLSPAN=\"3\">");
                sb.append("<B>Exception loading question groups.</B>");
                sb.append("\n").append("Error message:").append(" ");
                sb.append(e.getMessage());
                sb.append("</TD></TR>\n");
            }

        }
    }

    /**
     * Accepts either a database group or a manifest Group; for the latter the description is
     * reduced to plain text by HTMLFilter. Any other object leaves name and description null,
     * which appendCell shows as the no-name placeholder and a blank.
     */
    private void appendGroupAsRow(StringBuffer sb, String cbxName, Object group, boolean filterLockedResources, String rowCSS, boolean checkBox) {
        String name = null, desc = null;
        if (group instanceof QuestionGroupDTO) {
            name = ((QuestionGroupDTO) group).getName();
            desc = ((QuestionGroupDTO) group).getDescription();

        } else if (group instanceof Group) {
            if (((Group) group).name != null) {
                name = ((Group) group).name.getText();
            }
            desc = ((Group) group).description;
            // Ensure the group descriptions do not contain embedded MathML in the
            // plain text version - filter it out
            if (desc != null) {
                desc = HTMLFilter.filter(desc, HTMLFilter.FILTER_MODE.NO_HTML_ALWAYS);
            }
        }

        appendAsRow(sb, cbxName, name, desc, filterLockedResources, rowCSS, checkBox);
    }

    /**
     * Appends rows for the assignments of an installed course module.
     */
    private void appendAssignmentsListAsRows(StringBuffer sb, String cbxName, String name, Vector<Asgmt> cmAsgmts, ClassConf cc,
            boolean filterLockedResources) {
        if (cmAsgmts != null && cmAsgmts.size() > 0) {
            StringBuffer sb1 = new StringBuffer();

            sb1.append("<TR><TD COLSPAN=\"2\" BGCOLOR=\"#cccccc\"><B>")
                    .append(name).append("</B></TD></TR>\n");

            // Check box, name description

            try {
                // Table headings

                sb1.append("<TR>");
                sb1.append("<TH>Name</TH><TH>")
                        .append(MessageUtils.getMessage("ManageModules.Description")).append("</TH></TR>\n");

                // Found assignments show as installed; missing ones get the description No longer
                // exists set on the manifest object itself.
                AssignmentsSplit assignmentsSplit = CMUtils.categorizeCMAssignments(cmAsgmts, cc);
                List<AssignmentDTO> foundAssignments = assignmentsSplit.getFoundAssignments();
                List<Asgmt> missingAssignments = assignmentsSplit.getMissingAssignments();

                if (foundAssignments != null && foundAssignments.size() > 0) {
                    cgi.put("installed resources", "true");
                    for (int i = 0; i < foundAssignments.size(); i++) {
                        AssignmentDTO astDTO = foundAssignments.get(i);
                        appendAssignmentAsRow(sb1, cbxName + "_" + i, astDTO, true, "installed", false);
                    }
                }

                if (missingAssignments != null && missingAssignments.size() > 0) {
                    for (int i = 0; i < missingAssignments.size(); i++) {
                        Asgmt asgmt = missingAssignments.get(i);
                        asgmt.description = "No longer exists.";
                        appendAssignmentAsRow(sb1, cbxName + "_" + i, asgmt, true, "uninstalled", false);
                    }
                }

                sb.append(sb1);

            } catch (ServiceProviderException e) {
                sb.append("<TR><TD COLSPAN=\"3\">");
                sb.append("<B>Exception loading question groups.</B>");
                sb.append("\n").append("Error message:").append(" ");
                sb.append(e.getMessage());
                sb.append("</TD></TR>\n");
            }

        }
    }

    /**
     * Same as appendGroupAsRow, for AssignmentDTO and manifest Asgmt objects.
     */
    private void appendAssignmentAsRow(StringBuffer sb, String cbxName, Object asgn, boolean filterLockedResources, String rowCSS, boolean checkBox) {
        String name = null, desc = null;
        if (asgn instanceof AssignmentDTO) {
            name = ((AssignmentDTO) asgn).getName();
            desc = ((AssignmentDTO) asgn).getDescription();

        } else if (asgn instanceof Asgmt) {
            if (((Asgmt) asgn).name != null) {
                name = ((Asgmt) asgn).name.getText();
            }
            desc = ((Asgmt) asgn).description;
            // Ensure the assignment descriptions do not contain embedded MathML in the
            // plain text version - filter it out
            if (desc != null) {
                desc = HTMLFilter.filter(desc, HTMLFilter.FILTER_MODE.NO_HTML_ALWAYS);
            }
        }

        appendAsRow(sb, cbxName, name, desc, filterLockedResources, rowCSS, checkBox);
    }

    /**
     * Appends rows for the web resources of an installed course module.
     */
    private void appendWebResourcesListAsRows(StringBuffer sb, String cbxName, String name, Vector<Folder> cmWebResources, ClassConf cc,
            boolean filterLockedResources) {
        if (cmWebResources != null && cmWebResources.size() > 0) {
            StringBuffer sb1 = new StringBuffer();

            sb1.append("<TR><TD COLSPAN=\"2\" BGCOLOR=\"#cccccc\"><B>")
                    .append(name).append("</B></TD></TR>\n");

            // Check box, name description

            // Table headings

            sb1.append("<TR>");
            sb1.append("<TH>Name</TH><TH>")
                    .append(MessageUtils.getMessage("ManageModules.Description")).append("</TH></TR>\n");

            // Found folders show as installed; missing ones get their description overwritten for
            // display.
            WebResourcesSplit wrSplit = CMUtils.categorizeCMWebResources(cmWebResources, cc);
            List<Folder> foundWRs = wrSplit.getFoundWebResources();
            List<Folder> missingWRs = wrSplit.getMissingWebResources();

            if (foundWRs != null && foundWRs.size() > 0) {
                cgi.put("installed resources", "true");
                for (int i = 0; i < foundWRs.size(); i++) {
                    Folder folder = foundWRs.get(i);
                    appendWebResourceAsRow(sb1, cbxName + "_" + i, folder, true, "installed", false);
                }
            }

            if (missingWRs != null && missingWRs.size() > 0) {
                for (int i = 0; i < missingWRs.size(); i++) {
                    Folder folder = missingWRs.get(i);
                    folder.description = "No longer exists.";
                    appendWebResourceAsRow(sb1, cbxName + "_" + i, folder, true, "uninstalled", false);
                }
            }

            sb.append(sb1);
        }
    }

    private void appendWebResourceAsRow(StringBuffer sb, String cbxName, Folder folder, boolean filterLockedResources, String rowCSS, boolean checkBox) {

        String name = folder.name;
        String desc = folder.description;

        appendAsRow(sb, cbxName, name, desc, filterLockedResources, rowCSS, checkBox);
    }

    /**
     * rowCSS becomes the row's class attribute; the checkbox, when wanted, has value true and the
     * given name.
     */
    private void appendAsRow(StringBuffer sb, String cbxName, String name, String description, boolean filterLockedResources, String rowCSS, boolean checkBox) {
        sb.append("<TR VALIGN=\"top\" class=\"").append(rowCSS).append("\">\n");

        if (checkBox) {
            sb.append("<TD>");
            sb.append("<INPUT TYPE=\"CHECKBOX\" NAME=\"").append(cbxName).append("\" VALUE=\"true\">");
            sb.append("</TD>\n");
        }

        // Name     Description
        appendCell(sb, name, "(<I>" + MessageUtils.getMessage("ManageModules.NoName") + "</I>)");
        appendCell(sb, description, "&nbsp;");

        sb.append("</TR>\n");
    }

    /**
     * Appends the contents of a deployment descriptor as a table to sb.
     */
    private void appendDeploymentDescriptorAsTable(StringBuffer sb, int k, DeploymentDescriptor dd, boolean filterLockedResources) {
        // Each section is compared with the class's current resources of the same kind, which
        // decide whether its rows show as installed.
        ClassConf cc = getClassConf();

        sb.append("<TABLE BORDER=\"1\" WIDTH=\"75%\" ALIGN=\"center\">\n");

        appendResourceListAsRows(sb, "qb_" + k, MessageUtils.getMessage("ManageModules.QuestionBanks"), dd.getQuestionBanks(), cc
                .getQuestionGroupBeans(), RESOURCE_TYPE.QUESTION_BANK, filterLockedResources);

        appendResourceListAsRows(sb, "as_" + k, MessageUtils.getMessage("ManageModules.Assignments"), dd.getAssignments(), cc.getLocalAssignmentBeans(),
                RESOURCE_TYPE.ASSIGNMENT, filterLockedResources);

        appendResourceListAsRows(sb, "wf_" + k, MessageUtils.getMessage("ManageModules.WebFolders"), dd.getWebFolders(), getWebFolderNames(),
                RESOURCE_TYPE.WEB_FOLDER, filterLockedResources);

        sb.append("</TABLE>\n\n");
    }

    /**
     * Appends rows containing the relevant list of the given name and list of resources.
     *
     * @param sb A buffer describing the xml file being processed
     * @param cbxName A prefix that is used when generating the checkbox names
     * @param name A text label describing the content of the text (e.g. 'Questions' or 'Assignments').
     * @param list A reference to the array of resources to be listed
     * @param installedNames Bean containing the groups in pairs of name and id.
     * @param type Indicates whether the resource is a QuestionGroup, an Assignment, or some other type. A type is needed with installedNames in order to infer if a resource has been deleted on the client side.
     * @param filterLockedResources indicates whether we should render the resource entries as (disabled) checkboxes, with appropriate descriptive text which, mouse tool tips .. to describe why the checkbox is disabled.
     */
    private void appendResourceListAsRows(StringBuffer sb, String cbxName, String name, DeploymentDescriptor.Resource[] list, List<LabelValueBean> installedNames,
            RESOURCE_TYPE type, boolean filterLockedResources) {

        // determine whether we will render a check box
        boolean checkBox = !filterLockedResources;
        // A checkbox column exists only when locked resources are not filtered, giving 3 columns
        // instead of 2. An empty resource array adds nothing, not even the heading.
        int colspan = checkBox? 3 : 2;

        if (list.length > 0) {
            sb.append("<TR><TD COLSPAN=\"").append(colspan)
                    .append("\" BGCOLOR=\"#cccccc\"><B>").append(name)
                    .append("</B></TD></TR>\n");

            // Table headings

            sb.append("<TR>");
            if (checkBox) {
                sb.append("<TD><INPUT TYPE=\"CHECKBOX\" ONCLICK=\"selectAll('")
                        .append(cbxName).append("', this.checked)\"></TD>");
            }
            sb.append("<TH>Name</TH><TH>")
                    .append(MessageUtils.getMessage("ManageModules.Description")).append("</TH></TR>\n");

            for (int i = 0; i < list.length; i++) {
                appendResourceAsRow(sb, cbxName + "_" + i, list[i], installedNames, type, filterLockedResources);
            }
        }
    }

    /**
     * Appends a full table row containing the given name and resource.
     *
     * @param sb A buffer describing the xml file being processed
     * @param cbxName A prefix that is used when generating the checkbox names
     * @param r A reference to the resources to be rendered as a checkbox
     * @param installedNames Bean containing the groups in pairs of name and id.
     * @param type Indicates whether the resource is a QuestionGroup, an Assignment, or some other type. A type is needed with installedNames in order to infer if a resource has been deleted on the client side.
     * @param filterLockedResources indicates whether we should render the resource entries as (disabled) checkboxes, with appropriate descriptive text which, mouse tool tips .. to describe why the checkbox is disabled.
     */
    private void appendResourceAsRow(StringBuffer sb, String cbxName, DeploymentDescriptor.Resource r, List<LabelValueBean> installedNames, RESOURCE_TYPE type, boolean filterLockedResources) {
        // Without filtering, a row is installed when a bean matches it, by label when the resource
        // id is 0 or by the bean value parsed as a long otherwise, and it always gets a checkbox:
        // id 0 with name Quiz 1 matches label Quiz 1. With filtering there is no checkbox and the
        // row is installed only when unlocked. A null name stays uninstalled without a checkbox.
        String name = r.getName();
        long id = r.getId();
        boolean checkBox = false;
        String rowCSS = "uninstalled";

        if (name != null) {

            if (!filterLockedResources) {
                for (LabelValueBean bean : installedNames) {
                    if (id == 0) {
                        if (name.equals(bean.getLabel())) {
                            rowCSS = "installed";
                            cgi.put("installed resources", "true");
                            break;
                        }
                    } else {
                        long l = Long.parseLong(bean.getValue());
                        if (id == l) {
                            rowCSS = "installed";
                            cgi.put("installed resources", "true");
                            break;
                        }
                    }
                }

                // Always give the user the option of a check box when there are no
                // locked resources to worry about
                checkBox = true;
            } else if (!isResourceLocked(name, id, cbxName, installedNames, type)) {
                rowCSS = "installed";
                cgi.put("installed resources", "true");
            }
        }

        sb.append("<TR VALIGN=\"top\" class=\"").append(rowCSS).append("\">\n");

        if (checkBox) {
            sb.append("<TD>");
            sb.append("<INPUT TYPE=\"CHECKBOX\" NAME=\"").append(cbxName).append("\" VALUE=\"true\">");
            sb.append("</TD>\n");
        }

        // Name     Description
        appendCell(sb, name, "(<I>" + MessageUtils.getMessage("ManageModules.NoName") + "</I>)");
        appendCell(sb, r.getDescription(), "&nbsp;");
        sb.append("</TR>\n");
    }

    /**
     * Given a resource determine whether it should be rendered as a checkbox to be selected or as a row with no checkable attribute.
     * Checkbox should be selectable if the resource is not already installed OR it is not in use by other modules and not already installed.
     *
     * @param resourceName The name of the resource.
     * @param resourceId The unique identifier of the resource.
     * @param cbxName A prefix that is used when generating the checkbox names
     * @param installedNames Bean containing names and ids of resources of the same type in the server, used to determine if a resource is installed or not.
     * @param type Indicates whether the resource is a QuestionGroup, an Assignment, or some other type. A type is needed with installedNames in order to infer if a resource has been deleted on the client side.
     * @return boolean True if the resource is locked.
     */
    private boolean isResourceLocked(String resourceName, long resourceId, String cbxName, List<LabelValueBean> installedNames, RESOURCE_TYPE type) {
        // Locked cases, in order: a null name, a resource not installed in the class, a module
        // index that cannot be parsed, a resource also listed by another descriptor, an assignment
        // with a positive active counter, a question bank whose group has children, or a failing
        // group lookup.
        boolean locked = false;
        int mod = -1;

        if (null == resourceName) {
            return true;
        }

        boolean installed = false;
        for (LabelValueBean bean : installedNames) {
            if (resourceId == 0) {
                if (resourceName.equals(bean.getLabel())) {
                    installed = true;
                    break;
                }
            } else {
                long l = Long.parseLong(bean.getValue());
                if (resourceId == l) {
                    installed = true;
                    break;
                }
            }
        }

        if (!installed) {
            return true;
        }

        // The module index is the text between the first and last underscores, so qb_3_0 gives 3;
        // a non-numeric middle part counts as locked.
        int first = cbxName.indexOf("_");
        int last = cbxName.lastIndexOf("_");
        String modString = cbxName.substring(first + 1, last);
        try {
            mod = Integer.valueOf(modString);
        } catch (Exception e) {
            return true;
        }

        List<DeploymentDescriptor> list = getClassConf().getDeploymentDescriptors();

        // Every descriptor except the one at index mod is checked, stopping at the first that
        // lists the same resource.
        for (int i = 0; i < list.size(); i++) {
            if (mod != i) {
                locked = moduleContainsResource(resourceName, resourceId, list.get(i), type);
            }
            if (locked) {
                break;
            }
        }
        if (locked) {
            return locked;
        }

        // An assignment, found by id or else by name, is locked while its active counter is above
        // 0.
        if (type == RESOURCE_TYPE.ASSIGNMENT) {
            Assignment assignment = null;
            if (resourceId != 0) {
                assignment = getClassConf().getAssignmentByAssignmentClassId(resourceId);
            } else {
                assignment = getClassConf().getAssignmentByName(resourceName);
            }

            if (assignment != null) {
                int activeCount = assignment.getActiveCounter();
                if (activeCount > 0) {
                    return true;
                }
            }
        }

        // A question bank is locked when its group has any children; a group found by neither id
        // nor name counts as having 0.
        if (type == RESOURCE_TYPE.QUESTION_BANK) {
            int childrenCount = 0;
            try {
                if (resourceId != 0) {
                    childrenCount = ServiceFactory.questionGroupService().getChildrenCountByParentId(resourceId);
                } else {
                    QuestionGroupDTO group = ServiceFactory.questionGroupService().getGroupByName(resourceName, getClassConf().getClassDTO().getCid());
                    if (group != null) {
                        childrenCount = ServiceFactory.questionGroupService().getChildrenCountByParentId(group.getId());
                    }
                }
            } catch (Exception e) {
                return true;
            }
            if (childrenCount > 0) {
                return true;
            }

        }

        return locked;

    }

    /**
     * Determine if the deployment descriptor contains the specified resource?
     *
     * @param resourceName The name of the resource
     * @param resourceId The unique identifier of the resource
     * @param dd The deployment descriptor that is the current context
     * @param type The type of resource being identified - determines the resources to search
     * @return True if the resource is contained in the module
     */
    private boolean moduleContainsResource(String resourceName, long resourceId, DeploymentDescriptor dd, RESOURCE_TYPE type) {
        // Ids are compared only when both are nonzero; otherwise names are compared, so a resource
        // with id 0 and name Quiz 1 matches any entry named Quiz 1.
        boolean contained = false;

        DeploymentDescriptor.Resource[] list;

        switch (type) {
            case QUESTION_BANK:
                list = dd.getQuestionBanks();
                break;
            case ASSIGNMENT:
                list = dd.getAssignments();
                break;
            case WEB_FOLDER:
                list = dd.getWebFolders();
                break;
            default:
                list = new DeploymentDescriptor.Resource[0];
                break;
        }

        for (int i = 0; i < list.length; i++) {
            DeploymentDescriptor.Resource r = list[i];
            String name = r.getName();
            long id = r.getId();

            if (id != 0 && resourceId != 0) {
                if (id == resourceId) {
                    return true;
                }
            } else if (name.equals(resourceName)) {
                return true;
            }
        }

        return contained;

    }

    /**
     * Append value to the specified StringBuffer. If value is null or empty
     * substitute with the defaultVal.
     *
     * @param sb StringBuffer to append to
     * @param value Value to be appended (may be null or empty)
     * @param defaultVal Default value
     */
    private void appendCell(StringBuffer sb, String value, String defaultVal) {
        // Whitespace-only values count as empty; the value or default is appended as given, so a
        // default may carry markup such as the italic placeholder.
        if (value == null || value.trim().length() == 0) {
            sb.append("<TD>").append(defaultVal).append("</TD>\n");
        } else {
            sb.append("<TD>").append(value).append("</TD>\n");
        }
    }

    /** The kinds of resource a course module holds. */
    public enum RESOURCE_TYPE { QUESTION_BANK, ASSIGNMENT, WEB_FOLDER }

    /** The database ids of the questions of one topic of an imported question bank. */
    public static class TopicDef {
        /**
         * Database ids of one topic's questions, in topic order, as collected by
         * deployQuestionBanks.
         */
        private final List<Long> questionIds;

        public TopicDef(List<Long> questionIds) {
            this.questionIds = questionIds;
        }
    }

    /** The topics of an imported question bank, for the assignments of the module. */
    public static class BankDef {
        /**
         * Topics of one imported bank in the order the Test returned them; questionMap keys these
         * by bank name for Assignment.loadFrom.
         */
        private final List<TopicDef> topics;

        public BankDef(List<TopicDef> topics) {
            this.topics = topics;
        }
    }
}
