/*
 * Builds the navigation menu for a Struts Tiles page from the privileges held by the session's
 * Context and stores the resulting list as the tile's "menu" attribute. execute picks between a
 * class-level menu, when the context holds a class id other than -1, and a system-level menu, then
 * calls the builder methods below. Each builder creates a MenuItem tree and adds a sub item only
 * when ctx.isAuthorized or isAuthorizedOr passes. The builders keep no state of their own, and the
 * order of calls in execute sets the order of the top-level entries.
 */
package com.tallezo.velrenor.layout.tiles;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.layout.bean.MenuItem;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.roleprivileges.ProfilePrivilege;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.session.SessionManager;
import com.tallezo.velrenor.ws.WSProperties;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

public class MenuController extends ControllerSupport {

	public void execute(ComponentContext componentContext, HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {

		// getSession(false) does not create a session; when there is no session or no context, no
		// "menu" attribute is put at all, which differs from putting an empty list.
		Context ctx = Context.getContext(request.getSession(false));
		
		if (ctx != null) {
    		List<MenuItem> menu = new ArrayList<MenuItem>();
    		
			// A cid of -1 sends control to the system-level branch below; any other value builds
			// only class-level entries.
			if (ctx.getCid() != -1) {
				// Users who can view class users get the user manager menu instead of the homepage
				// link. Otherwise the homepage link is shown only when not OPENUW and either
				// outside both WS and BB sessions or the role can edit the class, so neither entry
				// may appear.
				if(ctx.isAuthorized(ClassPrivilege.VIEW_CLASS_USER))
				{
					menu.add(getUserManagerActionsMenu(ctx));
				}
				else if( !VelreNorSystemConfiguration.isOPENUW() && 
						((!WSProperties.inWSSession(request) && !SessionManager.isBBSession(request)) ||
						(ctx.getRole() != null && ctx.getRole().isEditClass()))){
					// For example, a cid of 42 formats to "modules/ClassHomepage.do?cid=42".
					menu.add(new MenuItem("MenuItem.content.classhomepage", String.format("modules/ClassHomepage.do?cid=%d", Long.valueOf(ctx.getCid()))));
				}
				
				if (ctx.isAuthorized(ClassPrivilege.VIEW_PROCTOR_TOOLS)) {
					menu.addAll(getProctorToolsMenu(ctx));
				}
				
				if (ctx.isAuthorizedOr(ClassPrivilege.VIEW_QUESTION,
						ClassPrivilege.VIEW_ASSIGNMENT)) {
					menu.addAll(this.getClassContentMenu(ctx));
				}
				// Any one of the five class or profile privileges is enough, but OPENUW suppresses
				// the gradebook entirely.
				if (ctx.isAuthorizedOr(ClassPrivilege.VIEW_GRADEBOOK,
						ClassPrivilege.VIEW_GRADE_REPORT,ProfilePrivilege.VIEW_GRADEBOOK, ProfilePrivilege.VIEW_GRADE_REPORT,
						ClassPrivilege.VIEW_RUBRIC_TABLE)  && !VelreNorSystemConfiguration.isOPENUW()) {
					menu.addAll(this.getGradebookMenu(ctx));
				}
			} else {
				// The class manager item always carries at least the self-registration sub item,
				// so every non-anonymous user sees it.
				if (!ctx.getUser().isAnonymous())
				{
					menu.add(getClassAdminMenu(ctx));
				}
				if (ctx.isAuthorizedOr(SystemPrivilege.VIEW_USER,SystemPrivilege.VIEW_ROLE)) {
					menu.add(getSystemUserAdminMenu(ctx));
				}
				if (ctx.isAuthorizedOr(SystemPrivilege.VIEW_SYSTEM_STATUS, SystemPrivilege.VIEW_SYSTEM_SETTINGS,
						SystemPrivilege.VIEW_USER_FIELDS, SystemPrivilege.VIEW_ACTIVE_USERS,
						SystemPrivilege.VIEW_LOG_UTILITY, SystemPrivilege.VIEW_USAGE)) {
					menu.add(this.getSystemAdminMenu(ctx));
				}
			}
			// The list can be empty here, for example for an anonymous user with no system
			// privileges.
			componentContext.putAttribute("menu", menu);
        }
	}
	
	/**
	 * The "find classes" parent is created when the user holds either privilege; inside it the
	 * delete link needs DELETE_CLASS and the restore link needs EDIT_CLASS.
	 */
	private MenuItem getClassAdminMenu(Context ctx) {
		MenuItem actions = new MenuItem("MenuItem.system.classmanager");
		//"Search Class" menu item
		if (ctx.isAuthorized(SystemPrivilege.VIEW_CLASS))
		{
			actions.addSubItem ( new MenuItem("MenuItem.actions.search_class.label", "classadmin/DisplayClasses.do?view=table"));			
		}
		if (ctx.isAuthorized(SystemPrivilege.CREATE_CLASS))
		{
			actions.addSubItem ( new MenuItem("MenuItem.actions.add_class.label", "classadmin/AddClass.do"));			
		}
		if ((ctx.isAuthorized(SystemPrivilege.EDIT_CLASS)) ||
				(ctx.isAuthorized(SystemPrivilege.DELETE_CLASS)))
		{
			MenuItem findClasses = new MenuItem("MenuItem.actions.find_classes_to.label");
			if (ctx.isAuthorized(SystemPrivilege.DELETE_CLASS))
				findClasses.addSubItem(new MenuItem("MenuItem.actions.find_classes_to_delete.label", "classadmin/ChooseDelete.do"));
			if (ctx.isAuthorized(SystemPrivilege.EDIT_CLASS))
				findClasses.addSubItem(new MenuItem("MenuItem.actions.find_classes_to_restore.label","classadmin/ChooseRestore.do"));			
			actions.addSubItem(findClasses);			
		}
		// Self-registration is appended last with no privilege check.
		actions.addSubItem ( new MenuItem("classmanager.selfregister.label", "classmanager/SelfRegistration.do"));			

		return actions;
	}
	
	/**
	 * Returns the System User Administration menu.
	 * 
	 * @param ctx	The current ProfEd Context
	 * @return	The MenuItem representing the System User Administration
	 */
	protected MenuItem getSystemUserAdminMenu(Context ctx) {
		// execute calls this only when VIEW_USER or VIEW_ROLE holds, and each of those adds a sub
		// item, so the menu is never empty on that path.
		MenuItem actions = new MenuItem("MenuItem.system.usermanager");
		if (ctx.isAuthorized(SystemPrivilege.VIEW_USER))
			actions.addSubItem(new MenuItem("MenuItem.system.usermanager.search", "useradmin/UserManager.do"));
		if (ctx.isAuthorizedOr(SystemPrivilege.CREATE_USER,
				SystemPrivilege.DELETE_USER))
		{
			// The add-user link goes directly under the user manager item, while the roster import
			// and delete links go under this roster sub-menu, which is only built when create or
			// delete is held.
			MenuItem roster = new MenuItem("MenuItem.actions.roster.label");
			if (ctx.isAuthorized(SystemPrivilege.CREATE_USER))
			{
				actions.addSubItem(new MenuItem("MenuItem.actions.add_user.label", "useradmin/UserAdd.do"));
				roster.addSubItem(new MenuItem("MenuItem.actions.roster.import.label", "useradmin/SystemRoster.do"));
			}
			if (ctx.isAuthorized(SystemPrivilege.DELETE_USER))
			{
				roster.addSubItem(new MenuItem("MenuItem.actions.roster.delete.label", "useradmin/RosterDelete.do"));
			}
			actions.addSubItem(roster);
		}
		if (ctx.isAuthorized(SystemPrivilege.VIEW_ROLE))
			actions.addSubItem(new MenuItem("MenuItem.actions.rolemanager.label", "useradmin/ManageRoles.do"));

		return actions;
	}

	/**
	 * Returns the System Administration menu
	 * 
	 * @param ctx	The current ProfEd Context
	 * @return	The MenuItem with the System Administration entries as sub items
	 */
	protected MenuItem getSystemAdminMenu(Context ctx) {
		// Each entry checks one of the same six privileges that execute tests with isAuthorizedOr,
		// so when called from execute at least one sub item is present.
		MenuItem settings = new MenuItem("MenuItem.systemadmin.label");
		if (ctx.isAuthorized(SystemPrivilege.VIEW_SYSTEM_STATUS))
			settings.addSubItem(new MenuItem("MenuItem.systemadmin.status.label", 
					"systemadmin/SystemAdmin.do"));
		if (ctx.isAuthorized(SystemPrivilege.VIEW_SYSTEM_SETTINGS))
			settings.addSubItem(new MenuItem("MenuItem.systemadmin.settings.label", 
	        	"systemadmin/EditSystemProperties.do"));
		if (ctx.isAuthorized(SystemPrivilege.VIEW_USER_FIELDS))
			settings.addSubItem(new MenuItem("MenuItem.systemadmin.userfields.label", 
					"systemadmin/EditUserFields.do"));
		if (ctx.isAuthorized(SystemPrivilege.VIEW_ACTIVE_USERS))
			settings.addSubItem(new MenuItem("MenuItem.systemadmin.activeusers.label", 
					"systemadmin/ActiveUsers.do"));
		if (ctx.isAuthorized(SystemPrivilege.VIEW_USAGE))
			settings.addSubItem(new MenuItem("MenuItem.systemadmin.usage.label", 
					"systemadmin/Usage.do"));
		if (ctx.isAuthorized(SystemPrivilege.VIEW_LOG_UTILITY))
			settings.addSubItem(new MenuItem("MenuItem.systemadmin.log.label", 
					"systemadmin/LogsLocation.do"));

		
	    return settings;
	}
	/**
	 * Returns a list that may be empty; execute calls it only when VIEW_QUESTION or
	 * VIEW_ASSIGNMENT holds, which guarantees at least one entry.
	 */
	protected List<MenuItem> getClassContentMenu(Context ctx) {
		List<MenuItem> content = new ArrayList<MenuItem>();
		if (ctx.isAuthorized(ClassPrivilege.VIEW_ASSIGNMENT) ||
				(ctx.isAuthorized(ClassPrivilege.VIEW_EXTERNAL_ASSIGNMENT))) {
			// The "#" link makes this a parent only; the import link needs
			// CREATE_EXTERNAL_ASSIGNMENT and appears only when one of the two view privileges also
			// created this parent.
			MenuItem asgn = new MenuItem("MenuItem.content.assignments.label", "#");
			content.add(asgn);
			if (ctx.isAuthorized(ClassPrivilege.VIEW_ASSIGNMENT))
				asgn.addSubItem(new MenuItem("MenuItem.content.assignments.label", "contentmanager/AssignmentList.do"));
			if (ctx.isAuthorized(ClassPrivilege.VIEW_EXTERNAL_ASSIGNMENT))
				asgn.addSubItem(new MenuItem("gbk.gradebooks.external.label", "gradebook/External.do"));
			if (ctx.isAuthorized(ClassPrivilege.CREATE_EXTERNAL_ASSIGNMENT))
				asgn.addSubItem(new MenuItem("gbk.gradebooks.external.import.label", "gradebook/AddExternalRoster.do"));
		}
		if (ctx.isAuthorized(ClassPrivilege.VIEW_QUESTION))
			content.add(new MenuItem( "MenuItem.qbeditor.question.repository.label",
			 	"qbeditor/Questions.do?groups="));
		return content;
	}
	/**
	 * Always returns exactly one gradebook parent, even when none of the checks below add sub
	 * items.
	 */
	protected List<MenuItem> getGradebookMenu(Context ctx) {
		List<MenuItem> output = new ArrayList<MenuItem>();
		MenuItem gbk = new MenuItem("MenuItem.gradebook.label", "#");
		output.add(gbk);
		
		if(ctx.isAuthorized(ClassPrivilege.VIEW_GRADEBOOK)){
			MenuItem search = new MenuItem("label.search");
			search.addSubItem(new MenuItem("label.grades.class",
				"gradebook/Class.do?reset.panel=true"));
			search.addSubItem(new MenuItem("label.itemStatistics",
				"gradebook/QuestionStatistics.do?reset.panel=true"));
			gbk.addSubItem(search);
			
		}
		if(ctx.isAuthorized(ClassPrivilege.VIEW_GRADE_REPORT))
			gbk.addSubItem(new MenuItem("MenutItem.grades.gradebooks.label",
				"gradebook/Reports.do"));
		if(ctx.isAuthorized(ClassPrivilege.VIEW_RUBRIC_TABLE))
			gbk.addSubItem(new MenuItem("MenuItem.content.rubrics.label",
				"contentmanager/RubricList.do"));
		
		// Profile-level links are added only when the matching class-level privilege is missing,
		// so a user holding both sees Reports.do once. For example, with only
		// ProfilePrivilege.VIEW_GRADEBOOK and uid 7, the link becomes
		// "gradebook/Student.do?reset.panel=true&uid=7".
		if (ctx.isAuthorized(ProfilePrivilege.VIEW_GRADEBOOK) && ctx
				.notAuthorized(ClassPrivilege.VIEW_GRADEBOOK))
			gbk.addSubItem(new MenuItem("MenuItem.gradebook.view_results.label",
				"gradebook/Student.do?reset.panel=true&uid=" + ctx.getUser()
				.getUid()));
		
		if (ctx.isAuthorized(ProfilePrivilege.VIEW_GRADE_REPORT) && ctx
				.notAuthorized(ClassPrivilege.VIEW_GRADE_REPORT))
			gbk.addSubItem (new
				MenuItem("MenutItem.grades.gradebooks.label",
				"gradebook/Reports.do"));
		return output;
	}
	
	/**
	 * Returns a one-element list so execute can addAll it like the other class-level builders.
	 */
	protected List<MenuItem> getProctorToolsMenu(Context ctx){
		List<MenuItem> tools = new ArrayList<MenuItem>();
		
		MenuItem proctorManager = new MenuItem("MenuItem.tools.proctor_manager.label", 
				"proctor/ProctorTools.do");
		tools.add(proctorManager);
		return tools;
	}

	/**
	 * execute calls this only after VIEW_CLASS_USER passes, so on that path the check below always
	 * holds and the list and active-user links are always present.
	 */
	private MenuItem getUserManagerActionsMenu(Context ctx) {
		MenuItem tools = new MenuItem("ClassManager.UserManager.ModuleTitle");
		if(ctx.isAuthorized(ClassPrivilege.VIEW_CLASS_USER))
		{
			MenuItem listUsers = new MenuItem("MenuItem.this_class.user.manager.label", "classmanager/ListUsersInClass.do");
			tools.addSubItem(listUsers);

			MenuItem activeUsers = new MenuItem("ClassManagerSearchForm.user.table.view.toggle_active.true.label", "classmanager/ActiveUsersClass.do");
			tools.addSubItem(activeUsers);			
		}

		// the roster options for a class
		if (ctx.isAuthorizedOr(ClassPrivilege.CREATE_CLASS_USER,ClassPrivilege.DELETE_CLASS_USER))
		{
			MenuItem roster = new MenuItem ( "MenuItem.this_class.roster.label"); 
			if (ctx.isAuthorized(ClassPrivilege.CREATE_CLASS_USER))
			{
				roster.addSubItem(new MenuItem("MenuItem.this_class.roster.import.label", "classmanager/ClassRoster.do"));
			}
			if (ctx.isAuthorized(ClassPrivilege.DELETE_CLASS_USER))
			{
				roster.addSubItem(new MenuItem("MenuItem.this_class.roster.remove.label", "classmanager/RosterDelete.do"));				
			}
			// The roster sub-menu is added before the add-user and remove-user links, which sit
			// directly under the user manager item rather than inside the roster.
			tools.addSubItem(roster);
			
			// Add User Option
			if (ctx.isAuthorized(ClassPrivilege.CREATE_CLASS_USER))
			{
				MenuItem addUser = new MenuItem("MenuItem.this_class.user.add.label", "classmanager/AddUser.do");
				tools.addSubItem(addUser);
			}

			// Remove User Option
			if (ctx.isAuthorized(ClassPrivilege.DELETE_CLASS_USER))
			{
				MenuItem removeUser= new MenuItem("MenuItem.this_class.user.remove.label", "classmanager/RemoveUser.do");
				tools.addSubItem(removeUser);
			}
		}
		return tools;
	}

}
