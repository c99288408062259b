package blackboard.plugin;

import blackboard.plugin.datatransfer.GradeList;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.systemproperty.SystemConstants;
import com.tallezo.velrenor.utilities.web.UTF8Encoder;
import com.tallezo.velrenor.ws.util.WsUtils;

import edu15.Properties;

import gateway.Assignment;
import gateway.ClassConf;
import gateway.Grade;
import gateway.Student;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

import server.Server;

/**
 * Post scores to the BB gradebook through the BB plugin.
 */
public class Gradebook  extends BlackboardService {
    
    @Override
    void doAction(){
    	// Intentionally a no-op; this service only exposes static senders.
    	return;
    }
    
    @Override
    String getReEntryCode(){
        return null;
    }
	
	 private static final String GRADEBOOK_URI=Properties.BB_PLUGIN_URI_STEM+"/gradebook.jsp";
	 private static final String GRADEBOOK_VIEW_URI=Properties.BB_PLUGIN_URI_STEM+"/submit-grade-view";
	    
	 /**
	  * Sends the whole grade list in one POST. The signature covers course, data and ts in that
	  * order, so the receiver must sign the same three values in the same order.
	  */
	 public static String submitGradeView(ClassConf cc, GradeList list){
		// Submit to BB
	    HttpClient client=new HttpClient();
		PostMethod post=new PostMethod(Properties.BB_SERVER+GRADEBOOK_VIEW_URI);
		
		String course=cc.getClassDTO().getCourseId();
		String ts=System.currentTimeMillis()+""; // time stamp 
		String data=list.serialize();
		String md5=AbstractLogin.getSignature(new String[]{course,data,ts});
		
		// Put the parameters
		post.addParameter("course", course); // course id
		post.addParameter("ts", ts);   // timestamp
		post.addParameter("data", data); // serialization of grade list
		post.addParameter("md5", md5); // authentication hash
		
		try{	
			// Execute the retrieval thread
			client.executeMethod(post);
			
			// Return the body regardless
			return post.getResponseBodyAsString();
			
		}catch(IOException e){
			// An I/O failure returns localized error text plus the exception message instead of
			// throwing.
			return MessageUtils.getMessage("Gradebook.Error") + e.getMessage();
		}finally {
		    // Runs on success and failure, so the connection is always released.
		    post.releaseConnection(); 
		}
	}
	
	/**
	* Send data via URL
	* 
	* This is used so that the external web site does not have to decrypt
	* anything to obtain the id of the test and user.
	* @param active a test to report to the gradebook
	*/
	public static void add(ClassConf cc, Student student, Student.TestRecord active){
		Assignment asgn=active.getAnswerSheet().getAssignment();
		String md=asgn.getModeDescription(); // assignment mode
		Grade grade=active.getGrade();
		double score=grade.score();
		// get score based on the grade export policy set by the system administrator
		try {
			// score starts as this attempt's grade and is replaced only under the BEST or AVERAGE
			// policy. If the lookup throws, the attempt score is kept.
			if(Properties.GRADE_EXPORT_TYPE == SystemConstants.GradeExport.BEST) {
				// report only the best score to Blackboard
				score = ServiceFactory.testRecordService().getBestScore(cc.getClassDTO().getCid(), student.getId(), asgn.getAssignmentContentId());
			} else if(Properties.GRADE_EXPORT_TYPE == SystemConstants.GradeExport.AVERAGE) {
				// report only the average score to Blackboard
				score = ServiceFactory.testRecordService().getAverageScore(cc.getClassDTO().getCid(), student.getId(), asgn.getAssignmentContentId());
			}
		} catch (Exception e) {
			// log the failed lookup; the attempt score is reported instead
			Server.err.println("Grade export score lookup failed: course=" + cc.getClassDTO().getCourseId()
					+ "; assign=" + asgn.getName() + "; login=" + active.getLogin()
					+ "; policy=" + Properties.GRADE_EXPORT_TYPE + "; reported score=" + score);
			e.printStackTrace();
		}
		
		String lg=active.getLogin();  // login
		String cn=cc.getClassDTO().getCourseId(); // course name
		String tn=asgn.getName(); // test name
		String sc=score+""; // score
		String pt=grade.getTotal()+""; // total
		String wt=asgn.getWeighting()+""; // weight
		String ts=System.currentTimeMillis()+""; // time stamp
		
		StringBuilder sb=new StringBuilder();
		
		sb.append("?lg=").append(UTF8Encoder.escape(lg, true)); // user	
		sb.append("&id=").append(UTF8Encoder.escape(cn, true)); // course name
		sb.append("&tn=").append(UTF8Encoder.escape(tn, true)); // test name
		// sc, pt, wt and ts are numeric strings, so they go unescaped.
		sb.append("&sc=").append(sc); // score
		sb.append("&pt=").append(pt); // total
		sb.append("&wt=").append(wt); // weight
		sb.append("&md=").append(UTF8Encoder.escape(md, true)); // mode
		sb.append("&ts=").append(ts);  // time stamp
		String queryString=sb.toString();
		
		// The signature is computed over the unescaped values in the order lg, cn, tn, sc, pt, wt,
		// md, ts, while the URL carries escaped ones.
		String md5=AbstractLogin.getSignature(new String[]{lg,cn,tn,sc,pt,wt,md,ts});

		String url=Properties.BB_SERVER+GRADEBOOK_URI+queryString+"&md5="+UTF8Encoder.escape(md5,true);
		System.out.println(url);
		try{
			// A failure is logged and the administrator notified, but nothing is thrown back to
			// the caller.
			String s=BlackboardConnection.getContent(url);
			System.out.println(s);
		}catch(Exception e){
			// log the request in the error log
			StringBuffer sb2 = new StringBuffer();
			sb2.append(MessageUtils.getMessage("Gradebook.ErrorWritingBbGrade"));
			sb2.append(": course=").append(cn);
			sb2.append("; assign=").append(tn);
			sb2.append("; login=").append(lg);
			sb2.append("; score=").append(sc);
			Server.err.println(sb2.toString());
			
			WsUtils.notifyAdmin(MessageUtils.getMessage("WS.FailureNotification.Message", new Object[] { cc.getClassName(), lg, tn, e.getMessage() }), cc);
			   
			e.printStackTrace();
		}
	
	}
	
}
