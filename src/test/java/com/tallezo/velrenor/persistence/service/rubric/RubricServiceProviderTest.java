/*
 * Saves a rubric and an older revision that points at it, then checks that the class listing shows
 * only the current rubric and that the rubric counts as in use once an external assignment refers
 * to the revision. Deleting the current rubric with its revisions removes both rows, so the class
 * listing ends empty. The order of steps matters: the revision is saved from a copy of the stored
 * rubric, and the in-use check is made both before and after the external assignment exists.
 */
package com.tallezo.velrenor.persistence.service.rubric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.ServiceTestData;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.ExternalAssignmentDTO;
import com.tallezo.velrenor.pm.dto.ExternalTestRecordDTO;
import com.tallezo.velrenor.pm.dto.RubricDTO;
import com.tallezo.velrenor.pm.dto.misc.IdIdNameScoreDateDTO;

import java.util.List;

import org.junit.Test;

/**
 * Rubrics with their revisions, as the rubric list (RubricListAction) copies, lists and deletes
 * them.
 */
public class RubricServiceProviderTest {

    @Test
    public void rubricInUseIsDeletedWithItsRevisions() throws Exception {
        ClassDTO cls = ServiceTestData.newClass();
        RubricServiceProvider service = (RubricServiceProvider) ServiceFactory.rubricService();
        RubricDTO current = new RubricDTO();
        current.setName("essay");
        current.setContent("<rubric/>");
        current.setTotalPoints(10.0);
        current.setClassId(cls.getCid());
        service.save(current);
        // The stored copy gets its id cleared to 0 and latestRevision set to the current rubric's
        // id, and is saved as a separate revision row whose id the later checks use.
        RubricDTO old = (RubricDTO) service.findByTheId(current.getId());
        old.setId(0L);
        old.setLatestRevision(current.getId());
        service.save(old);

        List<IdIdNameScoreDateDTO> list = service.findByClassList(new Long[]{cls.getCid()});
        assertEquals(1, list.size());
        assertEquals(current.getId(), list.get(0).getId());
        assertFalse(service.isInUse(current.getId()));

        ExternalAssignmentDTO external = new ExternalAssignmentDTO();
        external.setName("lab report");
        external.setRubricId(old.getId());
        ServiceFactory.externalAssignmentService().save(external);
        // The external assignment refers to the revision, not to the current rubric, so isInUse on
        // the current id also counts uses of its revisions.
        assertTrue(service.isInUse(current.getId()));
        assertEquals(old.getId(), ServiceFactory.externalAssignmentService().findByID(external.getId()).getRubricId().longValue());
        ExternalTestRecordDTO record = new ExternalTestRecordDTO();
        record.setUser(TestDatabase.createUser("graded"));
        ServiceFactory.externalTestRecordService().save(record);
        assertEquals(record.getUser().getUid(), ServiceFactory.externalTestRecordService().findByID(record.getId()).getUser().getUid());

        service.deleteRubricWithRevisions(current.getId());
        assertNull(service.findByTheId(old.getId()));
        assertTrue(service.findByClassList(new Long[]{cls.getCid()}).isEmpty());
    }
}
