/*
 * Stores subjects keyed by uid through GenericJdbcDAO's hooks, in the same way as schools, and
 * manages their links to classes and to questions. Insert and update both bind the uid last, so
 * one binding routine serves both, and whether a save inserts or updates is decided by a lookup in
 * the table. Lookups by class, question or group all reduce to a set of subject uids selected from
 * the link tables. The link methods write class_subject and subject_question directly.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.SubjectDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.SubjectDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * DAO for the subject table (a tree by parent_uid), with its links to classes (class_subject) and
 * to questions (subject_question, by question header uid). Subjects are known by uid, which
 * content imports bring along.
 */
public class SubjectDAOJdbc extends GenericJdbcDAO implements SubjectDAO {

    private static final String SELECT_QUERY = "SELECT s.uid, s.parent_uid, s.modified_by FROM subject s";
    /**
     * The uid is the third placeholder here and in the update, after parent_uid and modified_by.
     */
    private static final String INSERT_QUERY = "INSERT INTO subject(parent_uid, modified_by, uid, created, modified) "
            + "VALUES (?, ?, ?, NOW(), NOW())";
    private static final String UPDATE_QUERY = "UPDATE subject SET parent_uid=?, modified_by=?, modified=NOW() "
            + "WHERE uid=?";
    private static final String DELETE_QUERY = "DELETE FROM subject WHERE uid=?";

    @Override
    protected void setQueries() {
        setSelectQuery(SELECT_QUERY);
        setInsertQuery(INSERT_QUERY);
        setUpdateQuery(UPDATE_QUERY);
        setDeleteQuery(DELETE_QUERY);
    }

    @Override
    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        // the uid is assigned before the insert
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        SubjectDTO dto = (SubjectDTO) checkEntity(entity, SubjectDTO.class);
        // A uid that is set but not yet stored still leads to an insert, so an imported subject
        // keeps its uid.
        return dto.getUid() != null && getInt("SELECT count(*) FROM subject WHERE uid=?",
                new Object[]{dto.getUid()}) > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        SubjectDTO dto = (SubjectDTO) checkEntity(entity, SubjectDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getUid()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        SubjectDTO dto = (SubjectDTO) checkEntity(entity, SubjectDTO.class);
        if (dto.getUid() == null) {
            dto.setUid(UUID.randomUUID());
        }
        try {
            // parent_uid and modified_by take placeholders 1 and 2, and the uid is bound at 3 by
            // assignKeyFields.
            return assignKeyFields(stmt, entity,
                    setParams(stmt, 1, new Object[]{dto.getParentUid(), dto.getModifiedBy()}));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        return assignInsertFields(stmt, entity);
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        SubjectDTO dto = new SubjectDTO();
        try {
            dto.setUid(getUuid(rset.getString(1)));
            dto.setParentUid(getUuid(rset.getString(2)));
            dto.setModifiedBy(getUuid(rset.getString(3)));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public SubjectDTO getSubject(UUID uid) throws DAOException {
        return (SubjectDTO) findOneWhere(" WHERE s.uid=? ", new Object[]{uid});
    }

    @Override
    public List<SubjectDTO> findByClassId(long classId) throws DAOException {
        // class_subject.subjectid is compared with s.uid, so that column holds subject uids rather
        // than numeric ids.
        return findListWhere(" WHERE s.uid IN (SELECT cs.subjectid FROM class_subject cs WHERE cs.cid=?)",
                new Object[]{classId});
    }

    @Override
    public List<SubjectDTO> findByQuestionUid(UUID questionUid) throws DAOException {
        return findListWhere(" WHERE s.uid IN (SELECT sq.subject_uid FROM subject_question sq "
                + "WHERE sq.question_uid=?)", new Object[]{questionUid});
    }

    /**
     * The subjects of the questions in the group.
     */
    @Override
    public List<SubjectDTO> findByQuestionGroupUid(UUID groupUid) throws DAOException {
        // The chain goes from group uid to group id, then to map rows, question uids and subject
        // uids. Because of the IN, a subject shared by several questions of the group is returned
        // once.
        return findListWhere(" WHERE s.uid IN (SELECT sq.subject_uid FROM subject_question sq, question_group_map m, "
                + "question_group g WHERE sq.question_uid=m.question_uid AND m.questiongroupid=g.id AND g.uid=?)",
                new Object[]{groupUid});
    }

    @Override
    public void addQuestionToSubject(UUID questionUid, UUID subjectUid, UUID createdBy) throws DAOException {
        // The NOT EXISTS guard makes a repeated call a no-op, so a subject and question pair is
        // stored at most once.
        update("INSERT INTO subject_question(subject_uid, question_uid, created, created_by) SELECT ?, ?, NOW(), ? "
                + "WHERE NOT EXISTS (SELECT 1 FROM subject_question WHERE subject_uid=? AND question_uid=?)",
                new Object[]{subjectUid, questionUid, createdBy, subjectUid, questionUid});
    }

    @Override
    public void removeQuestionFromSubject(UUID questionUid, UUID subjectUid) throws DAOException {
        // Removing a pair that is not linked deletes nothing and raises no error.
        update("DELETE FROM subject_question WHERE subject_uid=? AND question_uid=?",
                new Object[]{subjectUid, questionUid});
    }

    /**
     * Files the class under the first top subject (the one that seed.sql makes), if there is one.
     */
    @Override
    public void addClassToFirstSubject(long cid) throws DAOException {
        // If no subject lacks a parent, the select is empty and no row is inserted.
        update("INSERT INTO class_subject(cid, subjectid) SELECT ?, uid FROM subject WHERE parent_uid IS NULL "
                + "ORDER BY id LIMIT 1", new Object[]{cid});
    }
}
