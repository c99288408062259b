/*
 * Checks the class and subject services. A class from ServiceTestData is found by id, by name and
 * by a uid assigned afterwards. A subject is saved, named, linked to a question's header and then
 * unlinked again.
 */
package com.tallezo.velrenor.persistence.service.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.ServiceTestData;
import com.tallezo.velrenor.persistence.service.subject.ISubjectServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.SubjectDTO;
import com.tallezo.velrenor.pm.dto.SubjectNameDTO;

import java.util.UUID;

import org.junit.Test;

/**
 * Classes and the subjects their questions are filed under.
 */
public class ClassesServiceProviderTest {

    @Test
    public void classIsFoundByIdNameAndUid() throws Exception {
        ClassDTO cls = ServiceTestData.newClass();
        IClassesServiceProvider service = ServiceFactory.classesService();
        assertEquals(cls.getName(), service.findByID(cls.getCid()).getName());
        UUID uid = UUID.randomUUID();
        // The class gets this uid only through saveUid. findByUid then returns the class, while a
        // fresh random uid matches nothing and gives null.
        service.saveUid(cls.getCid(), uid);
        assertEquals(cls.getCid(), service.findByUid(uid).getCid());
        assertEquals(cls.getCid(), service.findClassByName(cls.getName()).getCid());
        assertNull(service.findByUid(UUID.randomUUID()));
    }

    @Test
    public void subjectKeepsItsNamesAndQuestions() throws Exception {
        ClassDTO cls = ServiceTestData.newClass();
        QuestionDTO question = ServiceTestData.newQuestion(cls);
        ISubjectServiceProvider service = ServiceFactory.subjectService();
        SubjectDTO subject = new SubjectDTO();
        subject.setUid(UUID.randomUUID());
        // The same DTO is saved twice, and the second save must not fail.
        service.saveSubject(subject);
        service.saveSubject(subject);
        SubjectNameDTO name = new SubjectNameDTO();
        // The name is tied to the subject by its uid, not by an object reference, and comes back
        // through found.getNames().
        name.setSubjectUid(subject.getUid());
        name.setLanguage("en");
        name.setName("Algebra");
        ServiceFactory.subjectNameService().save(name);

        // Linking takes the question's header, looked up by the question uid, rather than the
        // question itself. The last argument is passed as null.
        service.addQuestionToSubject(ServiceFactory.questionHeaderService().getQuestionHeader(question.getUid()), subject, null);
        SubjectDTO found = service.findByQuestionUid(question.getUid()).get(0);
        assertEquals(subject.getUid(), found.getUid());
        assertEquals("Algebra", found.getNames().get(0).getName());
        service.removeQuestionFromSubject(ServiceFactory.questionHeaderService().getQuestionHeader(question.getUid()), subject);
        // After removal the question has no subject left, so the list is empty.
        assertTrue(service.findByQuestionUid(question.getUid()).isEmpty());
    }
}
