/*
 * Builds the grouped class list a tile shows. execute gathers the classes the current user may
 * see, and groupClasses files them under their subjects, loads any missing ancestor subjects, and
 * turns the result into sorted trees of ClassSubjectNode stored as the "classList" attribute. An
 * anonymous user on an OPENUW system sees the classes open to anonymous access. Anyone else sees
 * the guest, system-role and role-in-class classes joined together.
 */
package com.tallezo.velrenor.gateway.tiles;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.classes.IClassesServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.subject.ISubjectServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.SubjectDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;
import com.tallezo.velrenor.rest.helpers.NamedSubject;
import com.tallezo.velrenor.session.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

public class ClassListGrouped extends ControllerSupport {
    
    public void execute(ComponentContext componentContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
        Context context = Context.getContext(request);

        List<ClassDTO> cset;
        // The three lists below are joined without removing repeats, so a class reachable through
        // more than one source is listed, and later grouped, once per source.
        if (VelreNorSystemConfiguration.isOPENUW() && context.getUser().isAnonymous()) {
            cset = getAnonymousClasses();
        } else {
            cset = new ArrayList<ClassDTO>();
            cset.addAll(getGuestClasses(context));			
            cset.addAll(getSystemRoleClasses(context));			
            cset.addAll(getRoleInClassClasses(context));			
        }
        
        componentContext.putAttribute("classList", groupClasses(cset));
    }


    private List<ClassDTO> getAnonymousClasses() throws ServiceProviderException {
        IClassesServiceProvider service = ServiceFactory.classesService();
        return service.findByAnonymousAccess();
    }

    /**
     * Grouping runs in two passes. First each class is added under every subject it belongs to,
     * which also pulls in the chain of ancestor subjects. Then every subject with no parent, or
     * whose parent is not in the map, becomes a root node. A null class in the input is skipped.
     */
    private SortedSet<ClassSubjectNode> groupClasses(Collection<ClassDTO> cset) {

        Map<SubjectDTO, List<ClassDTO>> subjects = new HashMap<SubjectDTO, List<ClassDTO>>();
        for (ClassDTO curClass : cset) {
            if(curClass != null){
                List<SubjectDTO> classSubjects;
                try {
                    classSubjects = getClassSubjects(curClass.getId());
                } catch (ServiceProviderException e) {
                    classSubjects = new ArrayList<SubjectDTO>();
                    e.printStackTrace();
                }
                for (SubjectDTO curSubject : classSubjects) {
                    addSubject(subjects, curSubject, curClass);
        		}
            }
        }

        // The TreeSet orders roots by ClassSubjectNode's own ordering, and of two nodes that
        // compare equal only the first is kept.
        SortedSet<ClassSubjectNode> output = new TreeSet<ClassSubjectNode>();
        for (Entry<SubjectDTO, List<ClassDTO>> curEntry : subjects.entrySet()) {
            // A parent that could not be loaded is absent from the map, so its child is promoted
            // to a root here rather than left unreachable.
            if (curEntry.getKey().getParentUid() == null || findSubject(subjects, curEntry.getKey().getParentUid()) == null) {
                output.add(generateNode(curEntry, subjects));
            }
        }
        return output;
    }

    /**
     * Ancestors enter the map with a list holding a single null class. For subject C under B under
     * A, adding C gives C->[cls], B->[null], A->[null]. The recursion through addSubject stops at
     * the first ancestor already present, because its own ancestors were added with it.
     */
    private void addParentSubjects(Map<SubjectDTO, List<ClassDTO>> subjects, UUID parentUid) {
        SubjectDTO parent = findSubject(subjects, parentUid);

        if (parent == null) {
            parent = loadSubject(parentUid);

			if (parent != null) {
				addSubject(subjects, parent, null);
			}
		}
	}

    /**
     * Returns null on a service error, which ends the climb up the parent chain at that subject.
     */
    private SubjectDTO loadSubject(UUID subjectUid) {
        try {
            return ServiceFactory.subjectService().getSubject(subjectUid);
        } catch (ServiceProviderException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Matches on uid with a linear scan rather than on SubjectDTO equality.
     */
    private SubjectDTO findSubject(Map<SubjectDTO, List<ClassDTO>> subjects, UUID parentUid) {
        for (SubjectDTO curSubject : subjects.keySet()) {
            if (curSubject.getUid().equals(parentUid)) {
                return curSubject;
            }
        }
        return null;
    }

    /**
     * The class is appended even when null, which is how ancestor subjects end up with no real
     * class.
     */
    private void addSubject(Map<SubjectDTO, List<ClassDTO>> map, SubjectDTO subject, ClassDTO cls) {

        List<ClassDTO> entry = map.get(subject);
        if (entry == null) {
            entry = new ArrayList<ClassDTO>(1);
            entry.add(cls);
            map.put(subject, entry);
        } else {
            entry.add(cls);
            map.put(subject, entry);
        }
        if (subject.getParentUid() != null) {
            addParentSubjects(map, subject.getParentUid());
        }
    }

    private ClassSubjectNode generateNode(Entry<SubjectDTO, List<ClassDTO>> curEntry, Map<SubjectDTO, List<ClassDTO>> childSubjects) {

        ClassSubjectNode output = new ClassSubjectNode(curEntry.getKey(), curEntry.getValue());

        output.setName(getSubjectName(curEntry.getKey()));
        output.setChildren(getChildren(curEntry.getKey().getUid(), childSubjects));

        return output;
    }

    /**
     * Scans the whole map for entries whose parent uid equals uid and builds each one recursively,
     * so a tree of n subjects costs n full scans of the map.
     */
    private SortedSet<ClassSubjectNode> getChildren(UUID uid, Map<SubjectDTO, List<ClassDTO>> childSubjects) {
        SortedSet<ClassSubjectNode> output = new TreeSet<ClassSubjectNode>();

        for (Entry<SubjectDTO, List<ClassDTO>> curEntry : childSubjects.entrySet()) {
            UUID parentUid = curEntry.getKey().getParentUid();
            if (parentUid != null && parentUid.equals(uid)) {
                output.add(generateNode(curEntry, childSubjects));
            }
        }
        return output;
    }

    private String getSubjectName(SubjectDTO key) {
        //FIXME : HARDCODE LANGUAGE
        try {
            // Names are resolved in English only; a service error yields an empty name instead of
            // failing the page.
            NamedSubject named = new NamedSubject(key, "en");
            return named.getName();
        } catch (ServiceProviderException e) {
            e.printStackTrace();
            return "";
        }
    }

    private List<SubjectDTO> getClassSubjects(long classId) throws ServiceProviderException {
        ISubjectServiceProvider service = ServiceFactory.subjectService();
        return service.findByClassId(classId);
    }

    private Collection<? extends ClassDTO> getRoleInClassClasses(Context context) throws ServiceProviderException {
        List<ClassDTO> output = new ArrayList<ClassDTO>();
        // role in class
		UserDTO userDTO = context.getUser();
		List<UserRolesInClassesDTO> urics = ServiceFactory.userRolesInClassesService().findClassesForUser(userDTO.getId());
		for(UserRolesInClassesDTO uric : urics) {
			output.add(uric.getClassDTO());
        }
        return output;
    }

    private Collection<? extends ClassDTO> getSystemRoleClasses(Context context) throws ServiceProviderException {
        List<ClassDTO> output = new ArrayList<ClassDTO>();
        // extended system role
        RolePrivilegesDTO systemRole = context.getUser().getSystemRole();
        // Classes are added here only when the system role does not extend class privileges.
        if (!systemRole.isExtendClassPrivileges()) {
			// no extended privileges.
			output.addAll(ServiceFactory.classesService().findActiveWithoutRole(context.getUser().getId(), true));
		}
        return output;
    }

    private Collection<? extends ClassDTO> getGuestClasses(Context context) throws ServiceProviderException {
        List<ClassDTO> output = new ArrayList<ClassDTO>();
        // The guest role is read by id and passed on as a one-element role filter, so only classes
        // where the user holds that role are returned.
        RolePrivilegesDTO role = ServiceFactory.rolePrivilegesService().findById(5L); // guest role
        Long[] roles = { role.getId() };
        List<UserRolesInClassesDTO> urics = ServiceFactory.userRolesInClassesService().findClassesForUserByRole(context.getUser().getId(), roles);
        for(UserRolesInClassesDTO uric : urics) {
			output.add(uric.getClassDTO());
        }
        return output;
    }
}
