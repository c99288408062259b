/*
 * Serves class lookups, searches and saves by delegating each call to the ClassDAO set through the
 * base constructor, rethrowing DAOException as ServiceProviderException. Most methods are a single
 * DAO call. persistClassDefinition chains several: it saves the class, files a new class under the
 * first subject through a fresh SubjectDAOJdbc, and optionally grants and annotates the instructor
 * role through a fresh UserRolesInClassesDAOJdbc. Only the field DAO lasts across calls; the other
 * two DAOs are created per call.
 */
package com.tallezo.velrenor.persistence.service.classes;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.ClassDAO;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.UserRolesInClassesDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.ClassDAOJdbc;
import com.tallezo.velrenor.persistence.dao.jdbc.SubjectDAOJdbc;
import com.tallezo.velrenor.persistence.dao.jdbc.UserRolesInClassesDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;
import gateway.ClassConf;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements IClassesServiceProvider over ClassDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class ClassesServiceProvider extends BaseServiceProvider implements IClassesServiceProvider {

    /**
     * Assigned by setDAO inside super(...), before this class's initializers run; keep it without
     * an initializer or the DAO is lost.
     */
    ClassDAO dao;

    public ClassesServiceProvider() {
        super(new ClassDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (ClassDAO) dao;
    }

    @Override
    public ClassDTO findByID(long id) throws ServiceProviderException {
        try {
            return dao.findByID(id);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public ClassDTO findByUid(UUID uid) throws ServiceProviderException {
        try {
            return dao.findByUid(uid);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public ClassDTO findClassByName(String name) throws ServiceProviderException {
        try {
            return dao.findClassByName(name);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public ClassDTO findActiveByCourseId(String courseId) throws ServiceProviderException {
        try {
            return dao.findActiveByCourseId(courseId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<ClassDTO> findClassesByInstructorId(long instructorId) throws ServiceProviderException {
        try {
            return dao.findClassesByInstructorId(instructorId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<ClassDTO> findSelfRegister(String query) throws ServiceProviderException {
        try {
            return dao.findSelfRegister(query);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<ClassDTO> findByDefaultRole(long roleId) throws ServiceProviderException {
        try {
            return dao.findByDefaultRole(roleId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<ClassDTO> findByAnonymousAccess() throws ServiceProviderException {
        try {
            return dao.findByAnonymousAccess();
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<ClassDTO> findActiveWithoutRole(long userId, boolean isAnonymous) throws ServiceProviderException {
        try {
            return dao.findActiveWithoutRole(userId, isAnonymous);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<ClassDTO> loadActive() throws ServiceProviderException {
        try {
            return dao.loadActive();
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<ClassDTO> loadAll() throws ServiceProviderException {
        try {
            return dao.loadAll();
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<ClassDTO> findDeleted() throws ServiceProviderException {
        try {
            return dao.findDeleted();
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<ClassDTO> classSearch(Map<String, Object> exact, Map<String, String> anywhere, Date dateModified, int dateCriteria, List<Long> exactInstructorIds) throws ServiceProviderException {
        try {
            // All five filters go to the DAO unchanged; this layer checks none of them for null or
            // emptiness.
            return dao.classSearch(exact, anywhere, dateModified, dateCriteria, exactInstructorIds);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void saveUid(long cid, UUID uid) throws ServiceProviderException {
        try {
            // Writes the UUID for the class with id cid through a DAO call of its own, separate
            // from saving the whole ClassDTO.
            dao.saveUid(cid, uid);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void persistClassDTO(ClassDTO classDTO) throws ServiceProviderException {
        try {
            // Same DAO call as the inherited save(Object), typed to ClassDTO and without logging.
            dao.save(classDTO);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * Saves the class of the configuration and, when asked, makes its instructor the instructor in the
     * class, recording the role the instructor has outside (externalRole) when one is given. A new class
     * is filed under the first subject, so that the class lists grouped by subject show it.
     */
    @Override
    public void persistClassDefinition(ClassConf cc, boolean grantInstructor, String externalRole) throws ServiceProviderException {
        try {
            // Works on the ClassDTO held by the configuration itself, not on a copy made here.
            ClassDTO classDTO = cc.getClassDTO();
            // Checked before save, so the decision reflects the cid the caller passed. For
            // example, cid 0 gives isNew true and the subject filing below, while cid 42 gives
            // false and skips it.
            boolean isNew = classDTO.getCid() == 0;
            dao.save(classDTO);
            if (isNew) {
                // Uses a new SubjectDAOJdbc and the cid read after save; this method never refiles
                // an existing class.
                new SubjectDAOJdbc().addClassToFirstSubject(classDTO.getCid());
            }
            // With grantInstructor false the method ends after the save and the subject filing,
            // and externalRole is ignored even when set.
            if (grantInstructor) {
                UserRolesInClassesDAO roles = new UserRolesInClassesDAOJdbc();
                // Grants the role to the instructor id stored on the ClassDTO, for the class's cid
                // as read after save.
                roles.grantInstructorRole(classDTO.getInstructorId(), classDTO.getCid());
                // A null externalRole leaves the instructor record untouched; any other value,
                // even an empty string, is written.
                if (externalRole != null) {
                    // Runs after the grant, so the record read reflects grantInstructorRole; the
                    // external role is set on it and saved back through the same roles DAO.
                    UserRolesInClassesDTO instructor = roles.findInstructor(classDTO.getCid());
                    instructor.setExternalRole(externalRole);
                    roles.save(instructor);
                }
            }
        } catch (DAOException e) {
            // This method opens no transaction of its own: a DAOException from a later step is
            // wrapped and thrown, and nothing here undoes the steps already done.
            throw new ServiceProviderException(e);
        }
    }
}
