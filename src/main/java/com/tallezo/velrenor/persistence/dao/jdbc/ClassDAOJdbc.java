/*
 * Maps class records in the classes table to ClassDTO objects for a generic JDBC base class. The
 * base class receives the four statements from setQueries and the per-entity hooks that bind
 * parameters, read rows and detect new records. The public finders pass WHERE, ORDER BY or JOIN
 * fragments plus bound values to the inherited findListWhere and findOneWhere. The column order in
 * SELECT_FIELD_LIST, the insert and update parameter arrays, and getObjectFromResultSet must stay
 * aligned. Adding a column means changing all four in the same position.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.ClassDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.BaseJdbcDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import com.tallezo.velrenor.pm.dto.misc.CountDateDTO;
import com.tallezo.velrenor.utilities.web.HTMLFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ClassDAOJdbc extends GenericJdbcDAO implements ClassDAO
{
   /**
    * Column order here fixes the read order in getObjectFromResultSet: cid is column 1 and weight
    * is column 25. The c. prefix lets finder fragments join other tables against the alias c.
    */
   public static final String SELECT_FIELD_LIST = " c.cid, c.name, c.instructorid, c.deleted, c.featured, c.creationdate, c.parent, c.school, c.descriptionurl, c.dirname, c.visible, c.registrationlocked, c.courseid, c.lastmodified, c.uid, c.original_instance, c.descriptionurltext, c.detailshtml, c.assignmentdisplaymode, c.anonymousaccess, c.allowdrop, c.defaultroleid, c.short_name, c.description, c.weight ";

   private static final String SELECT_QUERY = "SELECT " + SELECT_FIELD_LIST + " FROM classes c ";
   /**
    * The trailing currval select returns the new cid as a single-column result, which setEntityKey
    * then reads from column 1. The 24 placeholders match, in order, the 24 values bound by
    * assignInsertFields.
    */
   private static final String INSERT_QUERY       = "INSERT INTO classes(name, instructorid, deleted, featured, creationdate, parent, school, descriptionurl, dirname, visible, registrationlocked, courseid, lastmodified, uid, original_instance, descriptionurltext, detailshtml, assignmentdisplaymode, anonymousaccess, allowdrop, defaultroleid, short_name, description, weight ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);SELECT currval('classes_id_seq')";
   /**
    * Binds the same 24 values as the insert, then cid as parameter 25 for the WHERE clause.
    */
   private static final String UPDATE_QUERY       = "UPDATE classes SET name=?, instructorid=?, deleted=?, featured=?, creationdate=?, parent=?, school=?, descriptionurl=?, dirname=?, visible=?, registrationlocked=?, courseid=?, lastmodified=?, uid=?, original_instance=?, descriptionurltext=?, detailshtml=?, assignmentdisplaymode=?, anonymousaccess=?, allowdrop=?, defaultroleid=?, short_name=?, description=?, weight=? WHERE cid=?";
   private static final String DELETE_QUERY       = "DELETE FROM classes WHERE cid=?";
   /**
    * Used only by findAllAuthors, so a class joined to many questions comes back once.
    */
   private static final String SELECT_DISTINCT_QUERY = "SELECT DISTINCT " + SELECT_FIELD_LIST + " FROM classes c ";

   protected void setQueries()
   {
      setSelectQuery(SELECT_QUERY);
      setInsertQuery(INSERT_QUERY);
      setUpdateQuery(UPDATE_QUERY);
      setDeleteQuery(DELETE_QUERY);
   }

   /**
    * Copies column 1 of the given result set into the entity's cid; with the insert statement
    * above, that column is the sequence value just assigned.
    */
   protected void setEntityKey(Object entity,
                               ResultSet rset) throws DAOException
   {
      try {
         ClassDTO class_ = (ClassDTO) checkEntity(entity, ClassDTO.class);
         class_.setCid(rset.getLong(1));
      } catch(SQLException sqle)
      {
         throw new DAOException(sqle);
      }
   }

   /**
    * A cid above 0 means the record already exists. A fresh ClassDTO whose cid is 0, or any
    * negative cid, counts as new.
    */
   protected Boolean isPersistent(Object entity) throws DAOException
   {
      ClassDTO class_ = (ClassDTO) checkEntity(entity, ClassDTO.class);
      if (class_.getCid() > 0)
      {
         return true;
      } else
      {
         return false;
      }
   }

   /**
    * Binds only cid, starting at the caller's parameter index, and returns whatever setParams
    * reports. Any failure is rethrown as a DAOException.
    */
   protected int assignKeyFields(PreparedStatement stmt,
                                 Object entity,
                                 int parameterIndex)
      throws DAOException
   {
      ClassDTO class_ = (ClassDTO) checkEntity(entity, ClassDTO.class);
      try {
         int i = parameterIndex;
         return setParams(stmt, i, new Object[] { class_.getCid() });

      } catch(Exception e)
      {
         throw new DAOException(e);
      }
   }

   /**
    * The array order must match the column list of INSERT_QUERY exactly. cid is left out because
    * the database assigns it.
    */
   protected int assignInsertFields(PreparedStatement stmt,
                                    Object entity)
      throws DAOException
   {
      ClassDTO class_ = (ClassDTO) checkEntity(entity, ClassDTO.class);
      try {
         int i = 1;
         return setParams(
            stmt,
            i,
            new Object[] {   class_.getName(),
                             class_.getInstructorId(),
                             class_.isDeleted(),
                             class_.isFeatured(),
                             class_.getCreationDate(),
                             class_.getParentId(),
                             class_.getSchool(),
                             class_.getDescriptionUrl(),
                             class_.getDirName(),
                             class_.isVisible(),
                             class_.isRegistrationLocked(),
                             class_.getCourseId(),
                             class_.getLastmodified(),
                             class_.getUid(),
                             class_.getOriginalInstance(),                            
                             class_.getDescriptionUrlText(),
                             class_.getDetailsHtml(),
                             class_.getAssignmentDisplayMode(),          
                             class_.isAnonymousAccess(),                                                        
                             class_.isAllowDrop(),                                                                                    
                             class_.getDefaultRoleId(),
                             class_.getShortName(),
                             class_.getDescription(),
                             class_.getWeight()
         });

      }  catch(Exception e)
      {
         throw new DAOException(e);
      }
   }

   /**
    * Same order as the insert values, with cid last to fill the WHERE placeholder of UPDATE_QUERY.
    */
   protected int assignUpdateFields(PreparedStatement stmt,
                                    Object entity)
      throws DAOException
   {
      ClassDTO class_ = (ClassDTO) checkEntity(entity, ClassDTO.class);
      try {
         int i = 1;
         return setParams(
            stmt,
            i,
            new Object[] {   class_.getName(),
                             class_.getInstructorId(),
                             class_.isDeleted(),
                             class_.isFeatured(),
                             class_.getCreationDate(),
                             class_.getParentId(),
                             class_.getSchool(),
                             class_.getDescriptionUrl(),
                             class_.getDirName(),
                             class_.isVisible(),
                             class_.isRegistrationLocked(),
                             class_.getCourseId(),
                             class_.getLastmodified(),
                             class_.getUid(),
                             class_.getOriginalInstance(),                            
                             class_.getDescriptionUrlText(),
                             class_.getDetailsHtml(),
                             class_.getAssignmentDisplayMode(),          
                             class_.isAnonymousAccess(),                                                        
                             class_.isAllowDrop(),                                     
                             class_.getDefaultRoleId(),
                             class_.getShortName(),
                             class_.getDescription(),
                             class_.getWeight(),
                             class_.getCid()
         });

      } catch(Exception e)
      {
         throw new DAOException(e);
      }
   }

   /**
    * Rewrites the entity's text fields in place before they are stored. Plain-text fields use
    * NO_HTML mode, while detailsHtml and description use DESCRIPTION mode. Fields such as uid and
    * the numeric columns are left untouched.
    */
   protected void filterHtmlFields(Object entity) throws DAOException
   {
      ClassDTO class_ = (ClassDTO) checkEntity(entity, ClassDTO.class);

      class_.setName(HTMLFilter.filter(class_.getName(), HTMLFilter.FILTER_MODE.NO_HTML));
      class_.setShortName(HTMLFilter.filter(class_.getShortName(), HTMLFilter.FILTER_MODE.NO_HTML));
      class_.setSchool(HTMLFilter.filter(class_.getSchool(), HTMLFilter.FILTER_MODE.NO_HTML));
      class_.setDescriptionUrl(HTMLFilter.filter(class_.getDescriptionUrl(), HTMLFilter.FILTER_MODE.NO_HTML));
      class_.setDirName(HTMLFilter.filter(class_.getDirName(), HTMLFilter.FILTER_MODE.NO_HTML));
      class_.setCourseId(HTMLFilter.filter(class_.getCourseId(), HTMLFilter.FILTER_MODE.NO_HTML));
      class_.setDescriptionUrlText(HTMLFilter.filter(class_.getDescriptionUrlText(), HTMLFilter.FILTER_MODE.NO_HTML));
      class_.setDetailsHtml(HTMLFilter.filter(class_.getDetailsHtml(), HTMLFilter.FILTER_MODE.DESCRIPTION));
      class_.setDescription(HTMLFilter.filter(class_.getDescription(), HTMLFilter.FILTER_MODE.DESCRIPTION));
   }

   /**
    * Reads columns by position, so this works only with result sets built from SELECT_FIELD_LIST.
    * By JDBC rules, getLong returns 0 for SQL NULL, so a root class with a NULL parent gets
    * parentId 0.
    */
   protected Object getObjectFromResultSet(ResultSet rset) throws DAOException
   {
      ClassDTO class_ = new ClassDTO();
      try {
         int i = 1;
         class_.setCid(rset.getLong(i++));
         class_.setName(rset.getString(i++));
         class_.setInstructorId(rset.getLong(i++));
         class_.setDeleted(rset.getBoolean(i++));
         class_.setFeatured(rset.getBoolean(i++));
         class_.setCreationDate(getTimestamp(rset, i++));
         class_.setParentId(rset.getLong(i++));
         class_.setSchool(rset.getString(i++));
         class_.setDescriptionUrl(rset.getString(i++));
         class_.setDirName(rset.getString(i++));
         class_.setVisible(rset.getBoolean(i++));
         class_.setRegistrationLocked(rset.getBoolean(i++));
         class_.setCourseId(rset.getString(i++));
         class_.setLastmodified(getTimestamp(rset, i++));
         // uid and original_instance are stored as text and turned back into UUIDs through
         // getUuid.
         class_.setUid(getUuid(rset.getString(i++)));
         class_.setOriginalInstance(getUuid(rset.getString(i++)));
         class_.setDescriptionUrlText(rset.getString(i++));
         class_.setDetailsHtml(rset.getString(i++));
         class_.setAssignmentDisplayMode(rset.getInt(i++));         
         class_.setAnonymousAccess(rset.getBoolean(i++));
         class_.setAllowDrop(rset.getBoolean(i++));
         class_.setDefaultRoleId(rset.getLong(i++));      
         class_.setShortName(rset.getString(i++));
         class_.setDescription(rset.getString(i++));         
         class_.setWeight(rset.getLong(i++));         
         return class_;
      } catch(Exception e)
      {
         throw new DAOException(e);
      }
   }

   public List<ClassDTO> findActive() throws DAOException
   {
      // Lists only classes that are not deleted and are visible, ordered by name.
      return findListWhere(" WHERE deleted=? AND visible=? ORDER BY name ", new Object[] { false, true});
   }

   public List<ClassDTO> findDeleted() throws DAOException
   {
      return findListWhere(" WHERE deleted=? ", new Object[] { true});
   }

   public ClassDTO findByID(long cid) throws DAOException
   {
      return (ClassDTO) findOneWhere(" WHERE cid=? ", new Object[] { cid });
   }

   public ClassDTO findByUid(UUID uid) throws DAOException
   {
      return (ClassDTO) findOneWhere(" WHERE uid=? ", new Object[] { uid });
   }

   /**
    * A null or empty array returns a new empty list without querying, because an IN clause with no
    * values is not valid SQL. The ids are written into the SQL by createInCondition, so no
    * parameters are bound.
    */
   public List<ClassDTO> findByIDs(Long[] ids) throws DAOException
   {
      if(ids == null || ids.length == 0)
      {
         return new ArrayList<ClassDTO>();
      }
      return findListWhere(" WHERE cid IN " + createInCondition(ids), new Object[] {});
   }

   public ClassDTO findClassByName(String name) throws DAOException
   {
      return (ClassDTO) findOneWhere(" WHERE name=? ", new Object[] { name });
   }

   public List<ClassDTO> findFeatured() throws DAOException
   {
      // Featured classes that are not deleted, sorted by weight and then by name.
      return findListWhere(" WHERE featured=TRUE AND deleted=FALSE ORDER BY weight, name ASC ", new Object[] { });
   }

   /**
    * A null or whitespace-only query lists every unlocked, non-deleted class. Otherwise the
    * untrimmed query is wrapped as %query% and matched case-insensitively with ilike; for example,
    * " bio" becomes "% bio%".
    */
   public List<ClassDTO> findSelfRegister(String query) throws DAOException
   {
      String sql = " WHERE registrationlocked=FALSE AND deleted=FALSE ";
      String  nameMatch = "";
      if ((query != null) && (query.trim().length() > 0)) {
         sql += " AND name ilike ? ";
         nameMatch = "%" + query + "%";
         return findListWhere(sql, new Object[] { nameMatch});
      }

      return findListWhere(sql, new Object[] { });
   }


   public  ClassDTO findByDirName(String dirName) throws DAOException
   {
      return (ClassDTO) findOneWhere(" WHERE dirname=? ", new Object[] { dirName });
   }

   /**
    * Builds the WHERE clause from several maps. Keys are inserted as column names, and values
    * become bound parameters. Each clause begins with WHERE if nothing has been appended yet and
    * with AND otherwise. For example, exact {deleted=false} and anywhere {name=bio} give " WHERE
    * deleted=? AND name like ? " with parameters [false, "%bio%"]. Parameters are added in the
    * same loop order as their placeholders, so they stay aligned whatever order the maps iterate
    * in.
    */
   public List<ClassDTO> classSearch(Map<String, Object> exact, Map<String, String> anywhere, Map<String, String> start, Map<String, String> end, List<Long> exactInstructorIds) throws DAOException
   {
      StringBuffer sql = new StringBuffer("");
      ArrayList param = new ArrayList();

      // exactInstructorIds must not be null, since isEmpty is called on it. Its ids go inline
      // through createInCondition and add nothing to param.
      if (!(exactInstructorIds.isEmpty())){
           sql.append((sql.length() == 0) ? " WHERE " : " AND ")
          .append(" instructorid IN ").append(createInCondition(exactInstructorIds.toArray()));
          
      }
      for (Map.Entry<String, Object> entry : exact.entrySet())
      {
         sql.append((sql.length() == 0) ? " WHERE " : " AND ").append(entry.getKey()).append("=? ");
         param.add(entry.getValue());
      }      
      for (Map.Entry<String, String> entry : anywhere.entrySet())
      {
         sql.append((sql.length() == 0) ? " WHERE " : " AND ").append(entry.getKey()).append(" like ? ");
         // anywhere, start and end values get %v%, v% and %v respectively, giving contains, prefix
         // and suffix matches with like.
         param.add("%" + entry.getValue() + "%");
      }
      for (Map.Entry<String, String> entry : start.entrySet())
      {
         sql.append((sql.length() == 0) ? " WHERE " : " AND ").append(entry.getKey()).append(" like ? ");
         param.add(entry.getValue() + "%");
      }
      for (Map.Entry<String, String> entry : end.entrySet())
      {
         sql.append((sql.length() == 0) ? " WHERE " : " AND ").append(entry.getKey()).append(" like ? ");
         param.add("%" + entry.getValue());
      }
      // If every map and the id list are empty, the clause is empty and the call falls back to
      // whatever an empty fragment selects.
      return findListWhere(sql.toString(), param.toArray());
   }


   /**
    * Works like the map-based search above, but has no prefix or suffix maps and adds an optional
    * condition on creationdate.
    */
   public List<ClassDTO> classSearch(Map<String, Object> exact, Map<String, String> anywhere, Date  dateModified, int dateCriteria, List<Long> exactInstructorIds) throws DAOException
   {
      StringBuffer sql = new StringBuffer("");
      ArrayList param = new ArrayList();

      if (!(exactInstructorIds.isEmpty())){
          sql.append((sql.length() == 0) ? " WHERE " : " AND ")
          .append(" instructorid IN ").append(createInCondition(exactInstructorIds.toArray()));          
      }

      for (Map.Entry<String, Object> entry : exact.entrySet())
      {
         sql.append((sql.length() == 0) ? " WHERE " : " AND ").append(entry.getKey()).append("=? ");
         param.add(entry.getValue());
      }
      for (Map.Entry<String, String> entry : anywhere.entrySet())
      {
         // For the key "name", the column is wrapped in LOWER and the value is lowercased as well,
         // so that one field matches regardless of case. Other keys keep case-sensitive like.
         sql.append((sql.length() == 0) ? " WHERE " : " AND ").append((("name".equals(entry.getKey())) ? "LOWER(name)" : entry.getKey())).append(" like ? ");
         param.add("%" + ("name".equals(entry.getKey()) ? entry.getValue().toLowerCase() : entry.getValue()) + "%");
      }
      // 0: before the date, 1: on the date, 2: after the date
      switch (dateCriteria) {
         case 0:
            sql.append((sql.length() == 0) ? " WHERE " : " AND ").append("creationdate < ? ");
            param.add(dateModified);
            break;
         case 1:
            sql.append((sql.length() == 0) ? " WHERE " : " AND ").append("creationdate = ? ");
            param.add(dateModified);
            break;
         case 2:
            sql.append((sql.length() == 0) ? " WHERE " : " AND ").append("creationdate > ? ");
            param.add(dateModified);
            break;
      }

      return findListWhere(sql.toString(), param.toArray());
   }

   public List<ClassDTO> findClassesByInstructorId(long instructorId) throws DAOException
   {
      return findListWhere(" WHERE instructorid=? ", new Object[] { instructorId });
   }

   public List<ClassDTO> findBySubject(UUID subjectId) throws DAOException
   {
      // Joins class_subject to the alias c, so only classes linked to the given subject UUID are
      // returned.
      return findListWhere(" INNER JOIN class_subject cs ON cs.cid = c.cid WHERE cs.subjectid = ?", new Object[] { subjectId });
   }

   public List<ClassDTO> findAllClasses() throws DAOException
   {
      return this.findAll();
   }

   /**
    * The cast to the caller's chosen T is unchecked and fails only when the result is used as a
    * type other than ClassDTO.
    */
   public <T extends BaseDTO> T findByTheId(long id) throws DAOException
   {
      return (T) findOneWhere(" WHERE cid=? ", new Object[] { id });
   }


   public List<ClassDTO> findAllAuthors() throws DAOException
   {
      // Passes the DISTINCT select together with a comma join to question. It returns classes
      // referenced by at least one question's author column.
      return selectListWhere(SELECT_DISTINCT_QUERY, ", question q WHERE q.author=c.cid ", new Object[] {});
   }
   
   public List<ClassDTO> findChildren(Long parentClassId) throws DAOException
   {
      // Direct children only, ordered like findFeatured. A null parentClassId would compare with =
      // and match nothing.
      return findListWhere(" WHERE parent = ? ORDER BY weight, name ASC ", new Object[] { parentClassId });
   }

   public List<ClassDTO> findRoots() throws DAOException
   {
      // IS NULL is needed here because = NULL never matches.
      return findListWhere(" WHERE parent IS NULL ORDER BY weight, name ASC ", new Object[] { });
   }


   public List<ClassDTO> loadActive() throws DAOException
   {
      // COALESCE maps a NULL parent to 0, so root classes sort ahead of the children of any class
      // whose cid is above 0. Within each parent, classes sort by cid.
      return findListWhere(" WHERE deleted=? ORDER BY COALESCE(parent,0), cid ", new Object[] { false});
   }

   public List<ClassDTO> loadAll() throws DAOException
   {
      return findListWhere(" ORDER BY COALESCE(parent,0), cid ", new Object[] { });
   }

   public ClassDTO findActiveByName(String name) throws DAOException
   {
      return (ClassDTO) findOneWhere(" WHERE name=? AND deleted=? ", new Object[] { name, false });
   }

   /**
    * Runs a complete query through a CountDateDAO wrapper with an empty WHERE fragment. It returns
    * the count of non-deleted classes and their latest lastmodified.
    */
   public CountDateDTO countAndMaxDate() throws DAOException
   {
      String query = " SELECT count(c.*), max(c.lastmodified) "
                +    " FROM classes c "
                +    " WHERE deleted = false ";

      return (CountDateDTO) selectOneWhere(new BaseJdbcDAO.CountDateDAO(this), query, "", new Object[] { });
   }

   /**
    * The query yields 1 when at least one class names cid as its parent; only that result makes
    * the method return true.
    */
   public boolean hasChildren(long cid) throws DAOException
   {
      String query = "SELECT 1 from classes WHERE parent=?";
      Integer exist = getInt(query, new Object[] { cid });
      if (exist == 1)
      {
         return true;
      } else
         return false;
   }
   
   /**
    * Changes only the uid column of one row and leaves the other fields and lastmodified as they
    * are.
    */
   public void saveUid(long id, UUID uid)
      throws DAOException
   {
      String query = "UPDATE classes SET uid=? WHERE cid=?";
      update(query, new Object[] { uid, id });
   }
   
   public ClassDTO findActiveByCourseId(String courseId) throws DAOException
   {
      return (ClassDTO) findOneWhere(" WHERE courseid=? AND deleted=? ", new Object[] { courseId, false });
   }
   
   /**
    * Unlike findActiveByCourseId, deleted classes can match too.
    */
   public ClassDTO findAllByCourseId(String courseId) throws DAOException
   {
      return (ClassDTO) findOneWhere(" WHERE courseid=? ", new Object[] { courseId });
   }
   
   /**
    * When isAdmin is 1, the ?=1 test passes and every visible, non-deleted class is listed. For
    * any other value, only classes where userId holds role id 2 in user_classes are returned.
    */
   public List<ClassDTO> findActiveByInstructorId(long userId, long isAdmin) 
      throws DAOException
   {
      return findListWhere(
         " WHERE deleted=? AND visible=? AND ( ?=1 OR EXISTS " +
         "(SELECT 1 FROM user_classes WHERE userid=? AND roleid=2 AND classid=c.cid)) " + 
         "ORDER BY weight, name ASC ",
         new Object[] { false, true, isAdmin, userId });
   }
   
   /**
    * Uses the same admin-or-role test as findActiveByInstructorId but does not filter on deleted
    * or visible.
    */
   public ClassDTO findByIdAndInstructorId(long cid, long userId, long isAdmin)
      throws DAOException
   {
      return (ClassDTO) findOneWhere(
         " WHERE cid=? AND ( ?=1 OR EXISTS " +
         "(SELECT 1 FROM user_classes WHERE userid=? AND roleid=2 AND classid=c.cid))", 
         new Object[] { cid, isAdmin, userId });
   }

  /**
   * Lists non-deleted classes in which the user has no user_classes row for any role.
   */
  public List<ClassDTO> findActiveWithoutRole(long userId) throws DAOException {
      return findListWhere(
         "where deleted=false " +
         "AND cid not in (select distinct classid from user_classes uc  WHERE uc.userid = ?) ",
         new Object[] {userId});
  }

  /**
   * Adds the same exclusion as above and also requires anonymousaccess to equal the given flag.
   */
  public List<ClassDTO> findActiveWithoutRole(long userId, boolean isAnonymous) throws DAOException {
      return findListWhere(
         "where deleted=false " +
         "AND cid not in (select distinct classid from user_classes uc  WHERE uc.userid = ?) " +
         "and anonymousaccess=?",
         new Object[] {userId, isAnonymous });
  }

  /**
   * Does not filter on deleted, so deleted classes with this default role are included.
   */
  public List<ClassDTO> findByDefaultRole(long role) throws DAOException {
      return findListWhere("where defaultroleid=?", new Object[] {role});
  }

  /**
   * Like findByDefaultRole, this ignores the deleted flag.
   */
  public List<ClassDTO> findByAnonymousAccess() throws DAOException {
      return findListWhere("where anonymousaccess=true", new Object[] {});
  }  
}
