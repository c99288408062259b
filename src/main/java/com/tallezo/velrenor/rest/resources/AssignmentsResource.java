package com.tallezo.velrenor.rest.resources;

import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.base.ITrackedObject;

import gateway.Assignment;
import gateway.ClassConf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * Assignments as the group and question resources see them.
 */
public class AssignmentsResource extends RestResource {

	/**
	 * The assignments of the classes whose name or description contains the term (any case).
	 */
	public static Collection<? extends ITrackedObject> searchClassAssignments(List<ClassDTO> classes, String term) {
		String t = term == null ? "" : term.toLowerCase();
		List<AssignmentDTO> found = new ArrayList<AssignmentDTO>();
		for (ClassDTO cls : classes) {
			ClassConf cc = SystemConf.getClassConf(cls);
			if (cc == null) {
				continue;
			}
			for (Assignment a : cc.getAssignments()) {
				AssignmentDTO dto = a.getAssignmentDTO();
				if (dto != null && (contains(dto.getName(), t) || contains(dto.getDescription(), t))) {
					found.add(dto);
				}
			}
		}
		return found;
	}

	private static boolean contains(String s, String term) {
		return s != null && s.toLowerCase().contains(term);
	}

	/**
	 * The assignment, if it belongs to the current class or one of its ancestors; else null.
	 */
	public static AssignmentDTO getAssignment(HttpServletRequest request, UUID uid) throws ServiceProviderException {
		AssignmentDTO dto = ServiceFactory.assignmentService().findByUid(uid);
		ClassDTO cls = getContext(request) == null ? null : getContext(request).getClassDTO();
		if (dto == null || cls == null) {
			return null;
		}
		for (Long id : SystemConf.getClassAncestorIds(cls)) {
			if (id != null && id.longValue() == dto.getClassId()) {
				return dto;
			}
		}
		return null;
	}
}
