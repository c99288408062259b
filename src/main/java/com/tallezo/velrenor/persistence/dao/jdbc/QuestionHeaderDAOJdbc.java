/*
 * Reads, lists, counts and searches question headers, and stores them through the insert, update
 * and delete statements handed to GenericJdbcDAO. The base class binds values through the assign
 * methods and builds DTOs with getObjectFromResultSet, whose column order matches both select
 * strings. Listings and searches join each header to its current revision (q) and put their
 * filters together as SQL text, binding parameters in the same order as their placeholders. Each
 * listing has a count twin that builds the same WHERE, so a count matches the rows its listing
 * would return before paging.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.QuestionHeaderDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.BaseJdbcDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.persistence.service.question.QuestionSearcher;
import com.tallezo.velrenor.pm.Constants.PRIVACY_LEVEL;
import com.tallezo.velrenor.pm.QuestionSorterPager;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * DAO for question_header: one row for each question, whatever its revisions, keyed by the uid
 * that the question's revisions share. Listings join the current revision (aliased q, which the
 * QuestionSorterPager orders by). A header is visible at a privacy level when its privacy id is
 * at most the level's.
 */
public class QuestionHeaderDAOJdbc extends GenericJdbcDAO implements QuestionHeaderDAO {

    /**
     * Only the revision with latestrevision NULL is joined, so there is one q row for each header,
     * and a header with no current revision drops out of every listing, search and count.
     */
    private static final String FROM = " FROM question_header h JOIN question q ON q.uid=h.uid "
            + "AND q.latestrevision IS NULL";
    /**
     * Plain select with no join; findOneWhere looks headers up through it, so single-header reads
     * also find headers that have no current revision.
     */
    private static final String SELECT_QUERY = "SELECT h.id, h.uid, h.class_id, h.name, h.privacy, h.deleted, "
            + "h.created, h.last_published, h.modified_by, h.cloned_from FROM question_header h";
    private static final String SELECT_CURRENT = "SELECT h.id, h.uid, h.class_id, h.name, h.privacy, h.deleted, "
            + "h.created, h.last_published, h.modified_by, h.cloned_from" + FROM;
    /**
     * The insert and the currval read run as one statement, so the new id comes back as the first
     * column of a result that setEntityKey reads.
     */
    private static final String INSERT_QUERY = "INSERT INTO question_header(uid, class_id, name, privacy, deleted, "
            + "created, last_published, modified_by, cloned_from, modified) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, NOW());"
            + "SELECT currval('question_header_id_seq')";
    /**
     * The nine fields come in the same order as in the insert, so assignInsertFields can bind
     * them, and the id is bound as the tenth placeholder.
     */
    private static final String UPDATE_QUERY = "UPDATE question_header SET uid=?, class_id=?, name=?, privacy=?, "
            + "deleted=?, created=?, last_published=?, modified_by=?, cloned_from=?, modified=NOW() WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM question_header WHERE id=?";
    /**
     * Matches on the header uid rather than on a revision id, so a question filed in any group
     * under any revision counts as grouped.
     */
    private static final String NOT_IN_GROUPS = " AND NOT EXISTS (SELECT 1 FROM question_group_map m "
            + "WHERE m.question_uid=h.uid)";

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
            ((QuestionHeaderDTO) checkEntity(entity, QuestionHeaderDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        // An id of 0 or less means the header has not been stored yet, so saving it takes the
        // insert path.
        return ((QuestionHeaderDTO) checkEntity(entity, QuestionHeaderDTO.class)).getId() > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        QuestionHeaderDTO dto = (QuestionHeaderDTO) checkEntity(entity, QuestionHeaderDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * A new header gets a uid on the passed entity and, without a privacy, stays private to its
     * class.
     */
    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        QuestionHeaderDTO dto = (QuestionHeaderDTO) checkEntity(entity, QuestionHeaderDTO.class);
        // Updates also pass through here by way of assignUpdateFields, so a stored header with a
        // null privacy is saved as PRIVATE, and a null created date is set to now, on update as
        // well.
        if (dto.getUid() == null) {
            dto.setUid(UUID.randomUUID());
        }
        if (dto.getPrivacy() == null) {
            dto.setPrivacy(PRIVACY_LEVEL.PRIVATE);
        }
        if (dto.getCreated() == null) {
            dto.setCreated(new java.util.Date());
        }
        try {
            // The privacy is stored as its numeric id, and that id is what the <= comparisons in
            // listings and searches use.
            return setParams(stmt, 1, new Object[]{dto.getUid(), dto.getClassId(), dto.getName(),
                    dto.getPrivacy().id(), dto.isDeleted(), dto.getCreated(), dto.getLastPublished(),
                    dto.getModifiedBy(), dto.getClonedFromUid()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // The index that comes back after the nine insert fields is where the id goes, which is
        // the WHERE placeholder of UPDATE_QUERY.
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        QuestionHeaderDTO dto = new QuestionHeaderDTO();
        try {
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            dto.setUid(getUuid(rset.getString(parameterIndex++)));
            dto.setClassId(rset.getLong(parameterIndex++));
            dto.setName(rset.getString(parameterIndex++));
            dto.setPrivacy(PRIVACY_LEVEL.getLevelById(rset.getInt(parameterIndex++)));
            dto.setDeleted(rset.getBoolean(parameterIndex++));
            dto.setCreated(getTimestamp(rset, parameterIndex++));
            dto.setLastPublished(getTimestamp(rset, parameterIndex++));
            dto.setModifiedBy(getUuid(rset.getString(parameterIndex++)));
            dto.setClonedFromUid(getUuid(rset.getString(parameterIndex++)));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public QuestionHeaderDTO getQuestionHeader(UUID uid) throws DAOException {
        return (QuestionHeaderDTO) findOneWhere(" WHERE h.uid=? ", new Object[]{uid});
    }

    /**
     * The class's header with this uid, or else the one cloned from it.
     */
    @Override
    public QuestionHeaderDTO getQuestionHeaderByUidOrClonedFrom(UUID uid, long classId) throws DAOException {
        // ORDER BY (h.uid=?) DESC puts an exact uid match first, and after it the clone with the
        // lowest id. For example, if the class holds header 12 cloned from U and header 9 whose
        // uid is U, header 9 is returned; with only clones 12 and 15, header 12 is returned.
        return (QuestionHeaderDTO) findOneWhere(" WHERE (h.uid=? OR h.cloned_from=?) AND h.class_id=? "
                + "ORDER BY (h.uid=?) DESC, h.id", new Object[]{uid, uid, classId, uid});
    }

    @Override
    public List<QuestionHeaderDTO> getQuestionsByClassIds(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted,
            QuestionSorterPager pager) throws DAOException {
        return list(classCondition(classIds), privacy, deleted, pager);
    }

    @Override
    public int countQuestionsByClassIds(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted) throws DAOException {
        return count(classCondition(classIds), privacy, deleted);
    }

    @Override
    public List<QuestionHeaderDTO> getQuestionNotInGroups(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted,
            QuestionSorterPager pager) throws DAOException {
        return list(classCondition(classIds) + NOT_IN_GROUPS, privacy, deleted, pager);
    }

    @Override
    public int countQuestionNotInGroups(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted) throws DAOException {
        return count(classCondition(classIds) + NOT_IN_GROUPS, privacy, deleted);
    }

    @Override
    public List<QuestionHeaderDTO> searchQuestions(QuestionSearcher searcher, QuestionSorterPager pager)
            throws DAOException {
        List<Object> params = new ArrayList<Object>();
        String where = searchCondition(searcher, params);
        // With no pager the result is ordered by the current revision's name; otherwise the
        // pager's sort text is appended after the WHERE as it is.
        return selectListWhere(SELECT_CURRENT, where + (pager == null ? " ORDER BY q.name" : pager.getSortByCondition()),
                params.toArray());
    }

    @Override
    public int countSearchQuestions(QuestionSearcher searcher) throws DAOException {
        List<Object> params = new ArrayList<Object>();
        // searchCondition fills params as it builds the clause, so params is only complete after
        // the string concatenation has called it.
        return getInt("SELECT count(*)" + FROM + searchCondition(searcher, params), params.toArray());
    }

    /**
     * The info fields of the questions of the group that are visible at the privacy.
     */
    @Override
    public List<String> getInfoFieldsByQuestionGroup(QuestionGroupDTO group, PRIVACY_LEVEL privacy, boolean deleted)
            throws DAOException {
        // DISTINCT collapses the same info value shared by several questions into one entry, and
        // the group is matched by question uid, as with NOT_IN_GROUPS.
        return selectListWhere(new BaseJdbcDAO.StringDAO(this), "SELECT DISTINCT h.info FROM question_header h",
                " WHERE h.info IS NOT NULL AND h.privacy <= ? AND h.deleted=? AND h.uid IN (SELECT m.question_uid "
                + "FROM question_group_map m WHERE m.questiongroupid=?)",
                new Object[]{privacy.id(), deleted, group.getId()});
    }

    /**
     * The WHERE clause of a search; each condition is set on the searcher, with deleted false unless
     * asked for.
     */
    private String searchCondition(QuestionSearcher searcher, List<Object> params) {
        // The deleted filter is always present, so every added condition can start with AND.
        // Because the clause refers to q, it only works after FROM or SELECT_CURRENT.
        StringBuilder where = new StringBuilder(" WHERE h.deleted=?");
        params.add(searcher.isDeleted());
        if (searcher.getClassId() != null) {
            where.append(classCondition(searcher.getClassId()));
        }
        if (searcher.getPrivacy() != null) {
            where.append(" AND h.privacy <= ?");
            params.add(searcher.getPrivacy().id());
        }
        if (searcher.getQuestionGroup() != null) {
            where.append(" AND h.uid IN (SELECT m.question_uid FROM question_group_map m WHERE m.questiongroupid=?)");
            params.add(searcher.getQuestionGroup().getId());
        }
        if (notEmpty(searcher.getSearchTerm())) {
            // The term is wrapped for a substring match, so "loop" becomes "%loop%", and it is
            // bound once for each of the four ILIKE placeholders.
            String term = "%" + searcher.getSearchTerm() + "%";
            where.append(" AND (h.name ILIKE ? OR h.description ILIKE ? OR h.tags ILIKE ? OR q.questiontext ILIKE ?)");
            params.add(term);
            params.add(term);
            params.add(term);
            params.add(term);
        }
        if (notEmpty(searcher.getQuestionType())) {
            where.append(" AND q.mode ILIKE ?");
            params.add("%" + searcher.getQuestionType() + "%");
        }
        if (notEmpty(searcher.getInfoFieldValues())) {
            where.append(" AND h.info ILIKE ?");
            params.add("%" + searcher.getInfoFieldValues() + "%");
        }
        return where.toString();
    }

    private static boolean notEmpty(String value) {
        // Null and "" both count as no filter, so an empty search box adds no condition.
        return value != null && value.length() > 0;
    }

    private String classCondition(Long[] classIds) {
        return " AND h.class_id IN " + createInCondition(classIds);
    }

    private List<QuestionHeaderDTO> list(String condition, PRIVACY_LEVEL privacy, boolean deleted,
            QuestionSorterPager pager) throws DAOException {
        // Only the privacy id and the deleted flag are bound, in that order, so the appended
        // condition carries no placeholders of its own.
        return selectListWhere(SELECT_CURRENT, " WHERE h.privacy <= ? AND h.deleted=?" + condition
                + (pager == null ? " ORDER BY q.name" : pager.getSortByCondition()),
                new Object[]{privacy.id(), deleted});
    }

    private int count(String condition, PRIVACY_LEVEL privacy, boolean deleted) throws DAOException {
        // Uses the same filter as list but with no ordering, so the count gives the total that the
        // pager's pages are cut from.
        return getInt("SELECT count(*)" + FROM + " WHERE h.privacy <= ? AND h.deleted=?" + condition,
                new Object[]{privacy.id(), deleted});
    }
}
