/*
 * Sends one student's grade for one assignment to the LMS. pushGrade copies the assignment's
 * gradebook fields and the student's score into a GradeBookElement holding one GradeElement. It
 * wraps that element in a request signed over the current time, serializes it to XML with XStream
 * and POSTs it. Each call builds its own serializer, client and post, so calls share no state.
 */
package com.tallezo.velrenor.ws.outbound.factory;

import com.tallezo.velrenor.ws.base.request.Request;
import com.tallezo.velrenor.ws.outbound.element.GradeBookElement;
import com.tallezo.velrenor.ws.outbound.element.GradeElement;
import com.tallezo.velrenor.ws.util.WsUtils;
import com.thoughtworks.xstream.XStream;

import edu15.Properties;

import gateway.Assignment;
import gateway.ClassConf;
import gateway.Student;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * The services this program calls on the LMS (WS_SERVER).
 */
public class OutboundServiceFactory {

    /** A grade pushed to the LMS: a signed request holding the assignment and the user's grade. */
    public static class GradePushRequest extends Request {
        /**
         * pushGrade sets this field directly. XStream serializes fields by reflection, so the
         * field reaches the XML without a getter.
         */
        private GradeBookElement element;
    }

    public static OutboundServiceFactory service() {
        return new OutboundServiceFactory();
    }

    /**
     * POSTs the record's grade to WS_SERVER + WS_GRADE_URI as XML; a status other than 200 is an
     * IOException.
     */
    public void pushGrade(ClassConf classConf, Student student, Student.TestRecord testRecord) throws Exception {
        Assignment assignment = testRecord.getAssignment();
        GradeBookElement element = new GradeBookElement();
        element.setId(assignment.getAssignmentClassId());
        element.setClassId(classConf.getClassId());
        element.setName(assignment.getName());
        element.setMode(assignment.getMode().getModeOrdinal());
        element.setModeDescription(assignment.getMode().getModeDescription());
        element.setPassingScore(assignment.getPassingScore());
        element.setTotalPoints(assignment.getTotal());
        element.setWeight(assignment.getWeighting());
        GradeElement grade = new GradeElement();
        grade.setUserLogin(student.getLogin());
        // WsUtils works out the score from the class, the student and the record. The graded date
        // is the moment of sending, not when the record was made.
        grade.setScore(WsUtils.getScore(classConf, student, testRecord));
        grade.setDateGraded(new Date().getTime());
        grade.setExternalData(testRecord.getExternalData());
        element.addElement(grade);

        GradePushRequest request = new GradePushRequest();
        request.setTimestamp(System.currentTimeMillis());
        // The signature is computed from the timestamp just stored, so the LMS can check the pair
        // together.
        request.setSignature(WsUtils.getSignature(request.getTimestamp()));
        request.element = element;
        XStream xstream = new XStream();
        // These aliases give the root, the assignment and each grade the short element names
        // Request, element and subelement in place of their class names.
        xstream.alias("Request", GradePushRequest.class);
        xstream.alias("element", GradeBookElement.class);
        xstream.alias("subelement", GradeElement.class);

        HttpClient client = new HttpClient();
        // One setting bounds both opening the connection and waiting for data.
        client.getHttpConnectionManager().getParams().setConnectionTimeout(Properties.WS_SERVER_TIMEOUT);
        client.getHttpConnectionManager().getParams().setSoTimeout(Properties.WS_SERVER_TIMEOUT);
        PostMethod post = new PostMethod(Properties.WS_SERVER + Properties.WS_GRADE_URI);
        try {
            post.setRequestEntity(new StringRequestEntity(xstream.toXML(request), "text/xml", "UTF-8"));
            int status = client.executeMethod(post);
            if (status != 200) {
                // Any non-200 status becomes an IOException naming the status and URI, so the
                // caller sees a failed push as an exception.
                throw new IOException("HTTP " + status + " from " + post.getURI());
            }
        } finally {
            // Runs whether the post returned or threw, so the connection is released either way.
            post.releaseConnection();
        }
    }
}
