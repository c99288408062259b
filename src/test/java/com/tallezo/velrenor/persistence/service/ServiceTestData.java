/*
 * Builds the rows the service tests start from and saves each one through the service factory
 * before returning it, so callers get the DTO with whatever the save filled in. newClass selects
 * the test database first, but newQuestion and newAssignment do not, so they rely on a class made
 * earlier, which also supplies the class id they file under. Every name ends in System.nanoTime(),
 * so repeated runs against the same database do not collide.
 */
package com.tallezo.velrenor.persistence.service;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;

/**
 * Test helper: the class, question and assignment rows the service tests start from, with names
 * no other run uses.
 */
public class ServiceTestData {

    /**
     * Selects the test database before the save. The directory name is copied from the generated
     * name, so both are unique together.
     */
    public static ClassDTO newClass() throws Exception {
        TestDatabase.use();
        ClassDTO cls = new ClassDTO();
        cls.setName("class" + System.nanoTime());
        cls.setDirName(cls.getName());
        ServiceFactory.classesService().persistClassDTO(cls);
        return cls;
    }

    /** A question of the class with its header (current revision, private). */
    public static QuestionDTO newQuestion(ClassDTO cls) throws Exception {
        // The header is saved first, and the question then takes its uid and name from that saved
        // header.
        QuestionHeaderDTO header = new QuestionHeaderDTO();
        header.setClassId(cls.getCid());
        header.setName("question" + System.nanoTime());
        ServiceFactory.questionHeaderService().save(header);
        QuestionDTO question = new QuestionDTO();
        question.setUid(header.getUid());
        question.setName(header.getName());
        question.setAuthorId(cls.getCid());
        question.setMode("Multiple Choice");
        ServiceFactory.questionService().save(question);
        return question;
    }

    /**
     * Does not select the test database itself, so newClass, which does, must run first.
     */
    public static AssignmentDTO newAssignment(ClassDTO cls) throws Exception {
        AssignmentDTO assignment = new AssignmentDTO();
        assignment.setClassId(cls.getCid());
        assignment.setName("assignment" + System.nanoTime());
        ServiceFactory.assignmentService().save(assignment);
        return assignment;
    }
}
