/*
 * A Tiles controller for the force-grade display. It reads the "asgn" and "classDTO" request
 * attributes that ForceGradeAction.assignment sets, then fetches that assignment's active records
 * in the class. It splits those records by the same session rule that grading uses.
 * "activeRecords" holds the records grading would process. "activeUsers" holds the owners of the
 * records grading would skip.
 */
package com.tallezo.velrenor.gbk.forceGrade.tiles;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.session.ActiveSessions;
import com.tallezo.velrenor.session.Context;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

public class ForceGrade extends ControllerSupport {

    public void execute(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws Exception {
        AssignmentDTO asgnDTO = (AssignmentDTO) request.getAttribute("asgn");
        ClassDTO classDTO = (ClassDTO) request.getAttribute("classDTO");
        Context ctx = Context.getContext(request.getSession(false));
        UserDTO userDTO = ctx.getUser();

        List<TestRecordDTO> trDTOs = ServiceFactory.testRecordService().getActive(asgnDTO.getId(), classDTO.getCid());

        List<TestRecordDTO> activeRecords = new ArrayList<TestRecordDTO>();
        List<UserDTO> activeUsers = new ArrayList<UserDTO>();

        for (TestRecordDTO trDTO : trDTOs) {
            // The viewer's own record, or a record whose owner has no active session, is gradable.
            // Otherwise the owner is listed instead, one entry per skipped record, so a user can
            // appear more than once.
            if (trDTO.getUser().equals(userDTO) || !ActiveSessions.isActive(trDTO.getUser().getId()))
                activeRecords.add(trDTO);
            else {
                activeUsers.add(trDTO.getUser());
            }
        }
        tileContext.putAttribute("activeRecords", activeRecords);
        tileContext.putAttribute("activeUsers", activeUsers);
    }
}
