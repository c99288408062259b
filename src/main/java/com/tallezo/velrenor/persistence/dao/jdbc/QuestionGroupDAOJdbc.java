/*
 * Maps question_group rows to QuestionGroupDTO and adds the lookups, searches and deletes that the
 * folder tree needs. The DTO finders build on SELECT_QUERY, whose last column counts the group's
 * live questions, and getObjectFromResultSet reads its thirteen columns in order.
 * assignInsertFields fills defaults into the DTO before binding, for inserts and updates alike.
 * Deletes expand the chosen groups to their whole subtree with the recursive SUBTREE query, and
 * the term searches share TERM and like() for their ILIKE patterns.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.QuestionGroupDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.BaseJdbcDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.Constants.PRIVACY_LEVEL;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.misc.IdNameDTO;
import com.tallezo.velrenor.utilities.web.HTMLFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * DAO for question_group: the folders of questions, a tree by parent, owned by a class (creator).
 * Questions are filed in groups through question_group_map; count is the number of current,
 * undeleted questions in the group. privacy holds the PRIVACY_LEVEL id: a group is visible at a
 * level when its id is at most the level's.
 */
public class QuestionGroupDAOJdbc extends GenericJdbcDAO implements QuestionGroupDAO {

    /**
     * The count subquery counts mapped questions that are current revisions (latestrevision IS
     * NULL) and not deleted; a group mapped to three questions, one deleted and one an older
     * revision, gets count 1.
     */
    private static final String SELECT_QUERY = "SELECT g.id, g.uid, g.name, g.description, g.creator, g.parent, "
            + "g.privacy, g.created, g.last_published, g.created_by, g.modified_by, g.cloned_from, "
            + "(SELECT count(*) FROM question_group_map m, question q WHERE m.questiongroupid=g.id "
            + "AND q.id=m.questionid AND q.latestrevision IS NULL AND q.deleted=false) FROM question_group g";
    private static final String INSERT_QUERY = "INSERT INTO question_group(uid, name, description, creator, parent, "
            + "privacy, created, last_published, created_by, modified_by, cloned_from) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);SELECT currval('question_group_id_seq')";
    /**
     * Eleven SET columns, then the id; assignUpdateFields relies on this order.
     */
    private static final String UPDATE_QUERY = "UPDATE question_group SET uid=?, name=?, description=?, creator=?, "
            + "parent=?, privacy=?, created=?, last_published=?, created_by=?, modified_by=?, cloned_from=? WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM question_group WHERE id=?";

    /** The groups selected by the inner query, with all their descendants. */
    private static final String SUBTREE = "WITH RECURSIVE sub(id) AS (SELECT id FROM question_group WHERE %s "
            + "UNION SELECT c.id FROM question_group c, sub WHERE c.parent=sub.id) ";

    /** Groups whose name or description holds the search term, ignoring case. */
    private static final String TERM = " AND (g.name ILIKE ? OR g.description ILIKE ?) ORDER BY g.name";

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
            ((QuestionGroupDTO) checkEntity(entity, QuestionGroupDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        return ((QuestionGroupDTO) checkEntity(entity, QuestionGroupDTO.class)).getId() > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        QuestionGroupDTO dto = (QuestionGroupDTO) checkEntity(entity, QuestionGroupDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * The owner is the creator class when one is set. A new group gets a uid and, without a
     * privacy, stays private to its class.
     */
    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        // Defaults are written into the DTO itself, so after saving the caller sees the generated
        // uid, the privacy and the creation date. assignUpdateFields calls this too, so an update
        // also fills any of these left null.
        QuestionGroupDTO dto = (QuestionGroupDTO) checkEntity(entity, QuestionGroupDTO.class);
        if (dto.getUid() == null) {
            dto.setUid(UUID.randomUUID());
        }
        if (dto.getCreator() != null) {
            dto.setCreatorId(dto.getCreator().getId());
        }
        if (dto.getPrivacy() == null) {
            dto.setPrivacy(PRIVACY_LEVEL.PRIVATE);
        }
        // created is set only when missing, so an update keeps the creation time the DTO carries.
        if (dto.getCreated() == null) {
            dto.setCreated(new Date());
        }
        try {
            // privacy is stored as its numeric id(), the value the privacy filters compare
            // against.
            return setParams(stmt, 1, new Object[]{dto.getUid(), dto.getName(), dto.getDescription(),
                    dto.getCreatorId(), dto.getParentId(), dto.getPrivacy().id(), dto.getCreated(),
                    dto.getLastPublished(), dto.getCreatedBy(), dto.getModifiedBy(), dto.getClonedFrom()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // The eleven columns take placeholders 1 to 11 and the id goes on 12.
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected void filterHtmlFields(Object entity) throws DAOException {
        // Only the name goes through HTMLFilter in NO_HTML mode; the description is saved as
        // given.
        QuestionGroupDTO dto = (QuestionGroupDTO) checkEntity(entity, QuestionGroupDTO.class);
        dto.setName(HTMLFilter.filter(dto.getName(), HTMLFilter.FILTER_MODE.NO_HTML));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        QuestionGroupDTO dto = new QuestionGroupDTO();
        try {
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            dto.setUid(getUuid(rset.getString(parameterIndex++)));
            dto.setName(rset.getString(parameterIndex++));
            dto.setDescription(rset.getString(parameterIndex++));
            // The creator is given as a ClassDTO holding only its id.
            dto.setCreatorId(rset.getLong(parameterIndex++));
            ClassDTO creator = new ClassDTO();
            creator.setObjectId(dto.getCreatorId());
            dto.setCreator(creator);
            // parent is NULL for a top-level group; wasNull turns it into null instead of
            // getLong's 0.
            long parent = rset.getLong(parameterIndex++);
            dto.setParentId(rset.wasNull() ? null : Long.valueOf(parent));
            dto.setPrivacy(PRIVACY_LEVEL.getLevelById(rset.getInt(parameterIndex++)));
            dto.setCreated(getTimestamp(rset, parameterIndex++));
            dto.setLastPublished(getTimestamp(rset, parameterIndex++));
            dto.setCreatedBy(getUuid(rset.getString(parameterIndex++)));
            dto.setModifiedBy(getUuid(rset.getString(parameterIndex++)));
            dto.setClonedFrom(getUuid(rset.getString(parameterIndex++)));
            // Column 13 is the live-question count from SELECT_QUERY's subquery.
            dto.setCount(rset.getInt(parameterIndex++));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public QuestionGroupDTO getGroup(long id) throws DAOException {
        return (QuestionGroupDTO) findOneWhere(" WHERE g.id=? ", new Object[]{id});
    }

    @Override
    public QuestionGroupDTO getGroup(UUID uid) throws DAOException {
        // If several groups share the uid, ordering by id puts the lowest id first.
        return (QuestionGroupDTO) findOneWhere(" WHERE g.uid=? ORDER BY g.id", new Object[]{uid});
    }

    @Override
    public QuestionGroupDTO getGroupByName(String name, long classId) throws DAOException {
        return (QuestionGroupDTO) findOneWhere(" WHERE g.name=? AND g.creator=? ORDER BY g.id",
                new Object[]{name, classId});
    }

    @Override
    public QuestionGroupDTO getGroupByNameAndParent(String name, Long parentGroupId, long classId)
            throws DAOException {
        // In SQL parent=NULL is never true, so a top-level search needs its own IS NULL clause
        // instead of binding a null.
        if (parentGroupId == null) {
            return (QuestionGroupDTO) findOneWhere(" WHERE g.name=? AND g.parent IS NULL AND g.creator=? ORDER BY g.id",
                    new Object[]{name, classId});
        }
        return (QuestionGroupDTO) findOneWhere(" WHERE g.name=? AND g.parent=? AND g.creator=? ORDER BY g.id",
                new Object[]{name, parentGroupId, classId});
    }

    /**
     * The class's group with this uid, or else the one cloned from it.
     */
    @Override
    public QuestionGroupDTO getGroupByUidOrClonedFrom(UUID uid, long classId) throws DAOException {
        // The uid is bound three times, twice in the filter and once in ORDER BY, with the class
        // id between. (g.uid=?) DESC sorts the exact match before clones: group 9 with uid U comes
        // before group 4 cloned from U, and among clones the lowest id comes first.
        return (QuestionGroupDTO) findOneWhere(" WHERE (g.uid=? OR g.cloned_from=?) AND g.creator=? "
                + "ORDER BY (g.uid=?) DESC, g.id", new Object[]{uid, uid, classId, uid});
    }

    @Override
    public int getChildrenCountByParentId(long parentId) throws DAOException {
        // Counts direct children only; deeper descendants are not included.
        return getCount("question_group", "WHERE parent=?", new Object[]{parentId});
    }

    @Override
    public int deleteGroupById(long groupId, long classId) throws DAOException {
        return deleteSubtree("id=? AND creator=?", new Object[]{groupId, classId});
    }

    @Override
    public int deleteGroupByName(String name, long classId) throws DAOException {
        // Every group of the class with that name is deleted, at any level, each with its subtree.
        return deleteSubtree("name=? AND creator=?", new Object[]{name, classId});
    }

    /**
     * Deletes the selected groups with their subgroups, and their question and user links.
     * Returns the number of groups deleted.
     */
    private int deleteSubtree(String condition, Object[] params) throws DAOException {
        // SUBTREE starts from the groups matching the condition and keeps adding children of rows
        // already found; UNION drops rows already present, so a loop in parent links still ends.
        String subtree = String.format(SUBTREE, condition);
        // Each statement recomputes the subtree with the same params, so the group rows must still
        // exist while their links are removed; deleting question_group first would leave the later
        // subtrees empty and the links behind.
        update(subtree + "DELETE FROM question_group_map WHERE questiongroupid IN (SELECT id FROM sub)", params);
        update(subtree + "DELETE FROM question_group_user WHERE questiongroupid IN (SELECT id FROM sub)", params);
        // Only this count is returned, so the result is the number of groups removed, not links.
        return update(subtree + "DELETE FROM question_group WHERE id IN (SELECT id FROM sub)", params);
    }

    @Override
    public List<QuestionGroupDTO> findGroups(long classId) throws DAOException {
        return findListWhere(" WHERE g.creator=? ORDER BY g.name", new Object[]{classId});
    }

    @Override
    public List<QuestionGroupDTO> findGroupsByParent(long parentId) throws DAOException {
        return findListWhere(" WHERE g.parent=? ORDER BY g.name", new Object[]{parentId});
    }

    @Override
    public List<QuestionGroupDTO> findTopGroups(Long[] classIds) throws DAOException {
        // createInCondition puts the class ids into the SQL text, so no parameters are bound.
        return findListWhere(" WHERE g.parent IS NULL AND g.creator IN " + createInCondition(classIds)
                + " ORDER BY g.name", new Object[]{});
    }

    @Override
    public List<QuestionGroupDTO> findTopGroupsByPrivacy(int privacy) throws DAOException {
        // privacy > 0 leaves out groups stored with id 0, and <= ? keeps those at or below the
        // given level; with privacy 2, groups at 1 and 2 are returned.
        return findListWhere(" WHERE g.parent IS NULL AND g.privacy > 0 AND g.privacy <= ? ORDER BY g.name",
                new Object[]{privacy});
    }

    /**
     * The groups shared with the user (question_group_user).
     */
    @Override
    public List<QuestionGroupDTO> findUserGroups(long userId) throws DAOException {
        return findListWhere(" WHERE g.id IN (SELECT u.questiongroupid FROM question_group_user u WHERE u.userid=?) "
                + "ORDER BY g.name", new Object[]{userId});
    }

    @Override
    public List<QuestionGroupDTO> findQuestionGroupsByPrivacyAndSearchTerm(int privacy, String term)
            throws DAOException {
        // The privacy is bound first, then the pattern twice, once for name and once for
        // description.
        return findListWhere(" WHERE g.privacy > 0 AND g.privacy <= ?" + TERM,
                new Object[]{privacy, like(term), like(term)});
    }

    @Override
    public List<QuestionGroupDTO> findQuestionGroupsByUserAndSearchTerm(Long userId, String term)
            throws DAOException {
        return findListWhere(" WHERE g.id IN (SELECT u.questiongroupid FROM question_group_user u WHERE u.userid=?)"
                + TERM, new Object[]{userId, like(term), like(term)});
    }

    @Override
    public List<QuestionGroupDTO> findQuestionGroupsByClassesAndSearchTerm(Long[] classIds, String term)
            throws DAOException {
        // The class ids are inlined, so only the two patterns are bound.
        return findListWhere(" WHERE g.creator IN " + createInCondition(classIds) + TERM,
                new Object[]{like(term), like(term)});
    }

    /**
     * The groups, visible at the privacy, that hold the question.
     */
    @Override
    public List<QuestionGroupDTO> getGroupsByQuestion(UUID questionUid, int privacy) throws DAOException {
        // Unlike the other privacy searches there is no privacy > 0 test here, so groups with id 0
        // are included. The question is matched by uid in question_group_map, bound after the
        // privacy.
        return findListWhere(" WHERE g.privacy <= ? AND g.id IN (SELECT m.questiongroupid FROM question_group_map m "
                + "WHERE m.question_uid=?) ORDER BY g.name", new Object[]{privacy, questionUid});
    }

    @Override
    public List<IdNameDTO> getTopGroupNamesByCreator(Long[] classIds) throws DAOException {
        // Reads only id and name as two-column arrays, without SELECT_QUERY's per-group count
        // subquery.
        List<?> rows = selectListWhere(new BaseJdbcDAO.ObjectArrayDAO(this, 2), "SELECT g.id, g.name FROM question_group g",
                " WHERE g.parent IS NULL AND g.creator IN " + createInCondition(classIds) + " ORDER BY g.name",
                new Object[]{});
        List<IdNameDTO> names = new ArrayList<IdNameDTO>();
        for (Object row : rows) {
            IdNameDTO name = new IdNameDTO();
            name.setId(((Number) ((Object[]) row)[0]).longValue());
            name.setName((String) ((Object[]) row)[1]);
            names.add(name);
        }
        return names;
    }

    private static String like(String term) {
        // A null term becomes %%, which matches any non-null name or description; otherwise alg
        // becomes %alg%. A % or _ inside the term still acts as a wildcard.
        return "%" + (term == null ? "" : term) + "%";
    }
}
