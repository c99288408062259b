/*
 * Carries out the question group service over a QuestionGroupDAO held in the dao field, which only
 * setDAO assigns here. Most methods reduce DTO arguments to ids (class, parent, user, question
 * uid, privacy.id()) and forward them to the DAO, wrapping DAOException in
 * ServiceProviderException; null arguments and other runtime exceptions escape unwrapped. Both
 * getGroup lookups and getGroupByUidOrClonedFrom also load every ancestor through withParents,
 * while getGroupPath climbs the parent ids itself to build flat path arrays. The private ids
 * helper turns class lists into id arrays for the DAO.
 */
package com.tallezo.velrenor.persistence.service.questiongroup;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.QuestionGroupDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.QuestionGroupDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.Constants.PRIVACY_LEVEL;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupPathNodeDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.misc.IdNameDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Implements IQuestionGroupServiceProvider over QuestionGroupDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class QuestionGroupServiceProvider extends BaseServiceProvider implements IQuestionGroupServiceProvider {

    QuestionGroupDAO dao;

    public QuestionGroupServiceProvider() {
        super(new QuestionGroupDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        // The cast throws ClassCastException for any DAO that is not a QuestionGroupDAO.
        this.dao = (QuestionGroupDAO) dao;
    }

    /**
     * The group with its parents (getParent), or null.
     */
    @Override
    public QuestionGroupDTO getGroup(long id) throws ServiceProviderException {
        try {
            // withParents runs inside the try, so a DAOException while loading any ancestor is
            // wrapped the same way as one from the main lookup.
            return withParents(dao.getGroup(id));
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The group with its parents (getParent), or null.
     */
    @Override
    public QuestionGroupDTO getGroup(UUID uid) throws ServiceProviderException {
        try {
            return withParents(dao.getGroup(uid));
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The author class's group of this name.
     */
    @Override
    public QuestionGroupDTO getGroupByName(String name, ClassDTO author) throws ServiceProviderException {
        try {
            // Unlike getGroup, the group is returned as the DAO built it, with no parents loaded;
            // a null author throws a NullPointerException that the catch does not wrap.
            return dao.getGroupByName(name, author.getId());
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public QuestionGroupDTO getGroupByName(String name, long classId) throws ServiceProviderException {
        try {
            return dao.getGroupByName(name, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public QuestionGroupDTO getGroupByNameAndParent(String name, Long parentGroupId, long classId) throws ServiceProviderException {
        try {
            // parentGroupId, null included, goes to the DAO unchanged, and no parents are loaded
            // on the result.
            return dao.getGroupByNameAndParent(name, parentGroupId, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The class's group with this uid, or else the one cloned from it, with its parents.
     */
    @Override
    public QuestionGroupDTO getGroupByUidOrClonedFrom(UUID uid, long classId) throws ServiceProviderException {
        try {
            return withParents(dao.getGroupByUidOrClonedFrom(uid, classId));
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public int getChildrenCountByParentId(long parentId) throws ServiceProviderException {
        try {
            return dao.getChildrenCountByParentId(parentId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * Deletes the class's group with its subgroups.
     */
    @Override
    public void deleteGroupById(long groupId, long classId) throws ServiceProviderException {
        try {
            dao.deleteGroupById(groupId, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * Deletes the class's group of this name with its subgroups.
     */
    @Override
    public void deleteGroupByName(String name, long classId) throws ServiceProviderException {
        try {
            dao.deleteGroupByName(name, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<QuestionGroupDTO> findGroups(ClassDTO creator) throws ServiceProviderException {
        try {
            return dao.findGroups(creator.getId());
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<QuestionGroupDTO> findGroupsByParent(QuestionGroupDTO parent) throws ServiceProviderException {
        try {
            return dao.findGroupsByParent(parent.getId());
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The top groups of the classes.
     */
    @Override
    public List<QuestionGroupDTO> findTopGroups(List<ClassDTO> classes) throws ServiceProviderException {
        try {
            // ids keeps the list order, so an empty list sends an empty array to the DAO.
            return dao.findTopGroups(ids(classes));
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The top groups visible at the privacy.
     */
    @Override
    public List<QuestionGroupDTO> findTopGroupsByPrivacy(PRIVACY_LEVEL privacy) throws ServiceProviderException {
        try {
            // The privacy enum is reduced to its id here, whereas QuestionHeaderServiceProvider
            // passes PRIVACY_LEVEL itself; a null privacy throws an unwrapped
            // NullPointerException.
            return dao.findTopGroupsByPrivacy(privacy.id());
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The groups shared with the user.
     */
    @Override
    public List<QuestionGroupDTO> findUserGroups(UserDTO user) throws ServiceProviderException {
        try {
            return dao.findUserGroups(user.getId());
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<QuestionGroupDTO> findQuestionGroupsByPrivacyAndSearchTerm(PRIVACY_LEVEL privacy, String term) throws ServiceProviderException {
        try {
            // As in findTopGroupsByPrivacy, the term is forwarded as given and only the privacy is
            // reduced to its id.
            return dao.findQuestionGroupsByPrivacyAndSearchTerm(privacy.id(), term);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<QuestionGroupDTO> findQuestionGroupsByUserAndSearchTerm(Long userId, String term) throws ServiceProviderException {
        try {
            return dao.findQuestionGroupsByUserAndSearchTerm(userId, term);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<QuestionGroupDTO> findQuestionGroupsByClassesAndSearchTerm(List<ClassDTO> classes, String term) throws ServiceProviderException {
        try {
            return dao.findQuestionGroupsByClassesAndSearchTerm(ids(classes), term);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * For each group, the path of groups from its top group down to it, with their names and
     * descriptions.
     */
    @Override
    public List<QuestionGroupPathNodeDTO> getGroupPath(Set<Long> groupIds) throws ServiceProviderException {
        try {
            // Holds one node for each resolved id, in the iteration order of groupIds.
            List<QuestionGroupPathNodeDTO> paths = new ArrayList<QuestionGroupPathNodeDTO>();
            for (Long groupId : groupIds) {
                List<QuestionGroupDTO> path = new ArrayList<QuestionGroupDTO>();
                // Climbs from the group through getParentId, fetching each ancestor from the DAO;
                // inserting at index 0 puts the top group first. Example: group 7 with parent 3,
                // where 3 has no parent, gives the path [3, 7] after two DAO calls. A parent for
                // which the DAO returns null ends the climb there, and the walk assumes the parent
                // ids form no cycle.
                for (QuestionGroupDTO group = dao.getGroup(groupId); group != null;
                        group = group.getParentId() == null ? null : dao.getGroup(group.getParentId())) {
                    path.add(0, group);
                }
                // An id with no group yields an empty path and no node, so the result can hold
                // fewer entries than groupIds and does not line up with it by position.
                if (path.isEmpty()) {
                    continue;
                }
                QuestionGroupPathNodeDTO node = new QuestionGroupPathNodeDTO();
                node.setPath(new long[path.size()]);
                node.setPathName(new String[path.size()]);
                node.setPathDescription(new String[path.size()]);
                // Short names and weights are not computed here; they are set to empty arrays, so
                // readers get zero-length arrays rather than nulls.
                node.setPathShortName(new String[0]);
                node.setPathWeight(new long[0]);
                // Fills the three arrays position by position, so index i of path, pathName and
                // pathDescription all describe the same group.
                for (int i = 0; i < path.size(); i++) {
                    node.getPath()[i] = path.get(i).getId();
                    node.getPathName()[i] = path.get(i).getName();
                    node.getPathDescription()[i] = path.get(i).getDescription();
                }
                paths.add(node);
            }
            return paths;
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The groups, visible at the privacy, that hold the question.
     */
    @Override
    public List<QuestionGroupDTO> getGroupsByQuestion(QuestionHeaderDTO question, PRIVACY_LEVEL privacy) throws ServiceProviderException {
        try {
            // Only the question's uid is passed, not its id, and privacy is reduced to its id.
            return dao.getGroupsByQuestion(question.getUid(), privacy.id());
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<IdNameDTO> getTopGroupNamesByCreator(Long[] classIds) throws ServiceProviderException {
        try {
            return dao.getTopGroupNamesByCreator(classIds);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void saveGroup(QuestionGroupDTO group) throws ServiceProviderException {
        try {
            dao.save(group);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * Links each group to its parent object, walking upward: each step loads the parent of the
     * current node with dao.getGroup and then continues from that parent. For group C under B
     * under A, C.setParent(B) and B.setParent(A) take two DAO calls and stop at A, whose parent id
     * is null. A null group is returned as null, a parent the DAO does not find ends the chain,
     * and the walk assumes the parent ids contain no cycle. The group passed in is modified and
     * then returned.
     */
    private QuestionGroupDTO withParents(QuestionGroupDTO group) throws DAOException {
        for (QuestionGroupDTO child = group; child != null && child.getParentId() != null; child = child.getParent()) {
            child.setParent(dao.getGroup(child.getParentId()));
        }
        return group;
    }

    /**
     * Copies each class's id into an array in list order; an empty list gives an empty array, and
     * a null list or element throws NullPointerException.
     */
    private static Long[] ids(List<ClassDTO> classes) {
        Long[] ids = new Long[classes.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = classes.get(i).getId();
        }
        return ids;
    }
}
