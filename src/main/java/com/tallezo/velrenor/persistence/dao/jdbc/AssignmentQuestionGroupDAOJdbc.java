/*
 * Maps rows of assignment_question_group to AssignmentQuestionGroupDTO for the generic JDBC base
 * class. Each group belongs to one assignment, and rows read back carry that assignment only as an
 * id stub. Saving gives a group without a uid a random one, then binds the eight fields shared by
 * insert and update. A group can be looked up by its uid.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AssignmentQuestionGroupDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.AssignmentQuestionGroupDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * DAO for assignment_question_group: the numbered question groups of an assignment (order_id is
 * the group's index, as answersheetitem.questiongroup holds it).
 */
public class AssignmentQuestionGroupDAOJdbc extends GenericJdbcDAO implements AssignmentQuestionGroupDAO {

    private static final String SELECT_QUERY = "SELECT aqg.id, aqg.assignmentid, aqg.name, aqg.description, "
            + "aqg.weighting, aqg.order_id, aqg.selectcount, aqg.uid, aqg.created_by FROM assignment_question_group aqg";
    /**
     * Eight placeholders are followed by a currval select that returns the new id, which
     * setEntityKey reads from column 1.
     */
    private static final String INSERT_QUERY = "INSERT INTO assignment_question_group(assignmentid, name, "
            + "description, weighting, order_id, selectcount, uid, created_by) VALUES (?, ?, ?, ?, ?, ?, ?, ?);"
            + "SELECT currval('assignment_question_group_id_seq')";
    private static final String UPDATE_QUERY = "UPDATE assignment_question_group SET assignmentid=?, name=?, "
            + "description=?, weighting=?, order_id=?, selectcount=?, uid=?, created_by=? WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM assignment_question_group WHERE id=?";

    @Override
    protected void setQueries() {
        setSelectQuery(SELECT_QUERY);
        setInsertQuery(INSERT_QUERY);
        setUpdateQuery(UPDATE_QUERY);
        setDeleteQuery(DELETE_QUERY);
    }

    @Override
    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        try {
            ((AssignmentQuestionGroupDTO) checkEntity(entity, AssignmentQuestionGroupDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        // An id above 0 marks a stored group.
        return ((AssignmentQuestionGroupDTO) checkEntity(entity, AssignmentQuestionGroupDTO.class)).getId() > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        AssignmentQuestionGroupDTO dto = (AssignmentQuestionGroupDTO) checkEntity(entity, AssignmentQuestionGroupDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * A group saved without a uid gets one here, on the passed entity.
     */
    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        AssignmentQuestionGroupDTO dto = (AssignmentQuestionGroupDTO) checkEntity(entity, AssignmentQuestionGroupDTO.class);
        // This also runs on update, so only a group that still has no uid gets a new one; existing
        // uids are kept.
        if (dto.getUid() == null) {
            dto.setUid(UUID.randomUUID());
        }
        try {
            // The pick value is stored in the selectcount column. The assignment must be set,
            // since its id is read without a null check.
            return setParams(stmt, 1, new Object[]{dto.getAssignment().getId(), dto.getName(),
                    dto.getDescription(), dto.getWeighting(), dto.getOrderId(), dto.getPick(), dto.getUid(), dto.getCreatedBy()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // The eight fields fill placeholders 1 to 8, and the id binds at 9 for WHERE id=?.
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        AssignmentQuestionGroupDTO dto = new AssignmentQuestionGroupDTO();
        try {
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            AssignmentDTO assignment = new AssignmentDTO();
            assignment.setObjectId(rset.getLong(parameterIndex++));
            dto.setAssignment(assignment);
            dto.setName(rset.getString(parameterIndex++));
            dto.setDescription(rset.getString(parameterIndex++));
            // getInt reads SQL NULL as 0 for weighting, order_id and selectcount alike.
            dto.setWeighting(rset.getInt(parameterIndex++));
            dto.setOrderId(rset.getInt(parameterIndex++));
            dto.setPick(rset.getInt(parameterIndex++));
            // The uid and created_by columns are read as strings and turned into UUIDs by getUuid.
            dto.setUid(getUuid(rset.getString(parameterIndex++)));
            dto.setCreatedBy(getUuid(rset.getString(parameterIndex++)));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public AssignmentQuestionGroupDTO findByUid(UUID uid) throws DAOException {
        // There is no ORDER BY here, so if the uid matched several rows, which one is returned
        // would depend on the database.
        return (AssignmentQuestionGroupDTO) findOneWhere(" WHERE aqg.uid=? ", new Object[]{uid});
    }
}
