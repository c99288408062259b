/*
 * Reads and writes the shared content of an assignment: its assignment row, its adaptive policy as
 * Properties text, its branches, and its question groups with their question references.
 * getAssignmentContent builds an instance from a DTO, and load fills it using a separate
 * connection from the request's Session for each query. save writes everything on the caller's
 * Connection: it updates or inserts the assignment row, then deletes and reinserts all branches,
 * groups and group maps. For adaptive content, renumber rebuilds the flat group list from the
 * branches, so the branches decide group order. The static JDBC helpers return each result row as
 * an Object array of its columns.
 */
package gateway;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.session.Session;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * The part of an assignment that the classes sharing it have in common: its names and its
 * question groups (or, when adaptive, its branches of groups). Rows: assignment,
 * assignment_question_group (with its branch), assignment_question_group_map, assignment_branch.
 */
public class AssignmentContent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is null after deserialization and getAssignmentDTO fetches it again by id;
     * save also clears it.
     */
    private transient AssignmentDTO dto;
    private long id;
    private UUID uid;
    private long classId;
    private String name;
    private String shortName;
    private String description;
    private boolean adaptive;
    private int weighting;
    /**
     * Stays at time 0 until load reads lastmodified or save sets the current time.
     */
    private Date lastModified = new Date(0);
    private final List<QuestionGroup> groups = new ArrayList<QuestionGroup>();
    private final List<AssignmentBranch> branches = new ArrayList<AssignmentBranch>();
    /**
     * Stored in the adaptivepolicy column as text written by Properties.store and read back by
     * Properties.load.
     */
    private Properties adaptivePolicy = new Properties();

    AssignmentContent(boolean adaptive) {
        this.adaptive = adaptive;
        // load replaces this random uid with the stored one; setUid keeps it when given null.
        this.uid = UUID.randomUUID();
    }

    /**
     * The content of the assignment the DTO names, read from the database; a DTO that is not yet
     * saved (id 0) gives a new, empty content.
     */
    public static AssignmentContent getAssignmentContent(AssignmentDTO dto) {
        AssignmentContent c = new AssignmentContent(dto.isAdaptive());
        c.dto = dto;
        // Id 0 means the content is not saved, so nothing is read. A SQLException from load,
        // including one for a missing row, is rethrown as the unchecked
        // BrokenAssignmentContentException.
        if (dto.getId() > 0) {
            try {
                c.load(dto.getId());
            } catch (SQLException e) {
                throw new BrokenAssignmentContentException(e);
            }
        }
        return c;
    }

    private void load(long assignmentId) throws SQLException {
        Object[] a = queryRow("SELECT uid, classid, name, shortname, description, adaptive, weighting, lastmodified, adaptivepolicy"
                + " FROM assignment WHERE id = ?", assignmentId);
        // queryRow returns null when no row matches, so a missing id is reported as a
        // SQLException.
        if (a == null)
            throw new SQLException("No assignment " + assignmentId);
        id = assignmentId;
        uid = (UUID) a[0];
        // A null number column falls back to 0 here and for weighting; Boolean.TRUE.equals reads a
        // null adaptive as false.
        classId = a[1] == null ? 0 : ((Number) a[1]).longValue();
        name = (String) a[2];
        shortName = (String) a[3];
        description = (String) a[4];
        adaptive = Boolean.TRUE.equals(a[5]);
        weighting = a[6] == null ? 0 : ((Number) a[6]).intValue();
        if (a[7] != null)
            lastModified = new Date(((Timestamp) a[7]).getTime());
        // A new Properties replaces the old one so keys from an earlier load do not remain.
        adaptivePolicy = new Properties();
        if (a[8] != null) {
            try {
                adaptivePolicy.load(new java.io.StringReader((String) a[8]));
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
        // Branches are read first, in orderid order, so their list positions match the branch
        // numbers stored on the groups read below.
        for (Object[] b : queryRows("SELECT name, weight, scrambled, recycle, starting FROM assignment_branch"
                + " WHERE assignmentid = ? ORDER BY orderid", assignmentId)) {
            AssignmentBranch branch = new AssignmentBranch((String) b[0], b[1] == null ? 0 : ((Number) b[1]).doubleValue());
            branch.setScrambled(Boolean.TRUE.equals(b[2]));
            branch.setRecycle(Boolean.TRUE.equals(b[3]));
            branch.setStartingBranch(Boolean.TRUE.equals(b[4]));
            branches.add(branch);
        }
        for (Object[] g : queryRows("SELECT id, name, shortname, selectcount, weighting, branch FROM assignment_question_group"
                + " WHERE assignmentid = ? ORDER BY order_id", assignmentId)) {
            QuestionGroup group = new QuestionGroup();
            group.setName((String) g[1]);
            group.setShortName((String) g[2]);
            // A null selectcount or weighting defaults to 1.
            group.setSelect(g[3] == null ? 1 : ((Number) g[3]).intValue());
            group.setWeighting(g[4] == null ? 1 : ((Number) g[4]).intValue());
            // The LEFT JOIN keeps map entries whose question row is gone; those get a QuestionRef
            // with the id only and no uid.
            for (Object[] q : queryRows("SELECT m.questionid, q.uid FROM assignment_question_group_map m"
                    + " LEFT JOIN question q ON q.id = m.questionid WHERE m.groupid = ? ORDER BY m.orderid", g[0])) {
                long qid = ((Number) q[0]).longValue();
                group.add(q[1] == null ? new QuestionRef(qid) : new QuestionRef(qid, (UUID) q[1]));
            }
            // A null branch becomes -1. A group joins a branch only when the content is adaptive
            // and the number indexes an existing branch. Example: with 2 branches, a branch value
            // of 2 or -1 leaves the group only in the flat list, and renumber then drops it for
            // adaptive content.
            int b = g[5] == null ? -1 : ((Number) g[5]).intValue();
            if (adaptive && b >= 0 && b < branches.size())
                branches.get(b).getGroups().add(group);
            groups.add(group);
        }
        // Sets order ids from list positions; for adaptive content it first rebuilds groups from
        // the branches in branch order.
        renumber();
    }

    /** Writes the content and its groups; a new content gets its id. */
    void save(Connection c, long ownerClassId, UUID modifiedBy) throws SQLException {
        // The owner class is taken only when the content has none yet, so saving shared content
        // through another class keeps the first class.
        if (classId == 0)
            classId = ownerClassId;
        lastModified = new Date();
        java.io.StringWriter policy = new java.io.StringWriter();
        try {
            adaptivePolicy.store(policy, null);
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
        // The insert and the update use the same column order; the update adds id as an eleventh
        // parameter for its WHERE clause.
        Object[] values = {classId, name, shortName, description, adaptive, weighting, new Timestamp(lastModified.getTime()),
                policy.toString(), uid, modifiedBy};
        if (id == 0) {
            // RETURNING id gives the generated key as a one-row result, so queryRow is used here
            // rather than update.
            id = ((Number) queryRow(c, "INSERT INTO assignment (classid, name, shortname, description, adaptive, weighting,"
                    + " lastmodified, adaptivepolicy, uid, modified_by) VALUES (?,?,?,?,?,?,?,?,?,?) RETURNING id", values)[0]).longValue();
        } else {
            Object[] v = new Object[values.length + 1];
            System.arraycopy(values, 0, v, 0, values.length);
            v[values.length] = id;
            update(c, "UPDATE assignment SET classid=?, name=?, shortname=?, description=?, adaptive=?, weighting=?,"
                    + " lastmodified=?, adaptivepolicy=?, uid=?, modified_by=? WHERE id=?", v);
        }
        // Child rows are deleted before their parents: first the group maps through the group ids,
        // then the groups, then the branches. All of them are inserted again below, so group row
        // ids change on every save.
        update(c, "DELETE FROM assignment_question_group_map WHERE groupid IN"
                + " (SELECT id FROM assignment_question_group WHERE assignmentid = ?)", id);
        update(c, "DELETE FROM assignment_question_group WHERE assignmentid = ?", id);
        update(c, "DELETE FROM assignment_branch WHERE assignmentid = ?", id);
        // Renumbering before the inserts makes each branch's and group's orderId equal to its list
        // position, which the branch lookup below relies on.
        renumber();
        for (AssignmentBranch b : branches) {
            update(c, "INSERT INTO assignment_branch (assignmentid, orderid, name, weight, scrambled, recycle, starting)"
                    + " VALUES (?,?,?,?,?,?,?)", id, b.getOrderId(), b.getName(), b.getWeight(), b.isScrambled(), b.isRecycle(),
                    b.isStartingBranch());
        }
        for (QuestionGroup g : groups) {
            // -1 marks a group that belongs to no branch. Otherwise the stored number is the
            // branch's orderId, which load maps back to the same list index.
            int branch = -1;
            for (AssignmentBranch b : branches)
                if (b.getGroups().contains(g))
                    branch = b.getOrderId();
            long gid = ((Number) queryRow(c, "INSERT INTO assignment_question_group (assignmentid, name, shortname, order_id,"
                    + " selectcount, weighting, branch) VALUES (?,?,?,?,?,?,?) RETURNING id", id, g.getName(), g.getShortName(),
                    g.getOrderId(), g.getSelectCount(), g.getWeighting(), branch)[0]).longValue();
            // The question's position k in the group is stored as orderid, and load uses it to
            // restore the order.
            for (int k = 0; k < g.size(); k++) {
                update(c, "INSERT INTO assignment_question_group_map (questionid, groupid, orderid) VALUES (?,?,?)",
                        g.get(k).getQuestionNumber(), gid, k);
            }
        }
        // Clearing the DTO makes getAssignmentDTO fetch the saved record on its next call.
        dto = null;
    }

    /** Numbers the groups (across the branches when adaptive) and the branches in their order. */
    void renumber() {
        // Example: branch A with groups g1, g2 and branch B with g3 give groups [g1, g2, g3] with
        // order ids 0, 1, 2, and the branches get 0 and 1. Non-adaptive content keeps its group
        // list and only numbers it.
        if (adaptive) {
            groups.clear();
            for (int i = 0; i < branches.size(); i++) {
                branches.get(i).setOrderId(i);
                groups.addAll(branches.get(i).getGroups());
            }
        }
        for (int i = 0; i < groups.size(); i++)
            groups.get(i).setOrderId(i);
    }

    public Date getLastModified() {
        return lastModified;
    }

    public UUID getUid() {
        return uid;
    }

    void setUid(UUID uid) {
        // A null uid is ignored, so the current one stays.
        if (uid != null)
            this.uid = uid;
    }

    long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    long getClassId() {
        return classId;
    }

    AssignmentDTO getAssignmentDTO() {
        // Fetched by id when absent, e.g. after save or deserialization; unsaved content (id 0)
        // returns null, and service failures become IllegalStateException.
        if (dto == null && id > 0) {
            try {
                dto = com.tallezo.velrenor.persistence.factory.ServiceFactory.assignmentService().findById(id);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return dto;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getShortName() {
        return shortName;
    }

    void setShortName(String shortName) {
        this.shortName = shortName;
    }

    String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    boolean isAdaptive() {
        return adaptive;
    }

    int getWeighting() {
        return weighting;
    }

    List<QuestionGroup> getGroups() {
        return groups;
    }

    List<AssignmentBranch> getBranches() {
        return branches;
    }

    Properties getAdaptivePolicy() {
        return adaptivePolicy;
    }

    // ------------------------------------------------------------------ JDBC through the request's Session

    static Session session() {
        // This is the Session that UTF8Filter binds to the current request; all the helpers below
        // go through it.
        return UTF8Filter.currentSession();
    }

    static Connection open() throws SQLException {
        try {
            // The Session's DAOException is wrapped so callers only deal with SQLException.
            return session().open();
        } catch (DAOException e) {
            throw new SQLException(e);
        }
    }

    static void close() throws SQLException {
        try {
            session().close();
        } catch (DAOException e) {
            throw new SQLException(e);
        }
    }

    static Object[] queryRow(String sql, Object... params) throws SQLException {
        List<Object[]> rows = queryRows(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Opens the session's connection for this one query and closes it afterwards, even when the
     * query fails. load uses it, outside any transaction.
     */
    static List<Object[]> queryRows(String sql, Object... params) throws SQLException {
        Connection c = open();
        try {
            return queryRows(c, sql, params);
        } finally {
            close();
        }
    }

    /**
     * Returns the first row, or null when there is none; used for RETURNING id and for existence
     * checks.
     */
    static Object[] queryRow(Connection c, String sql, Object... params) throws SQLException {
        List<Object[]> rows = queryRows(c, sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Parameters are bound in order at 1-based JDBC indexes. Each row is copied into an array
     * sized by the column count, so callers index columns from 0 in SELECT order.
     */
    static List<Object[]> queryRows(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            List<Object[]> rows = new ArrayList<Object[]>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++)
                    row[i] = rs.getObject(i + 1);
                rows.add(row);
            }
            rs.close();
            return rows;
        } finally {
            ps.close();
        }
    }

    /**
     * Returns the number of affected rows; the statement is closed even when execution fails.
     */
    static int update(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
