/*
 * Converts CM object trees to and from their XML manifest and zip archive, and deploys them into a
 * class's stored questions, groups, assignments, subjects, authors, schools and web folders.
 * Export starts from DTOs in the cmFrom* methods and tidies the question text. findResourcesInCM
 * then rewrites the Public_Html references inside each element's XML, and writeToZip copies the
 * referenced files and writes manifest.xml with root URLs replaced by "__BASE_URI__". Import reads
 * the manifest with cmFromIS, which puts the class URL back, may trim it with trimPreDeploy, then
 * deployCourseModule checks every part before saving questions first, because assignments, groups,
 * subjects and unpacked files are linked through the saved questions. Every read and write builds
 * its XStream through createCMXStream, so aliases and converters there shape both directions of
 * the manifest format.
 */
package gateway.question.xml;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.assignment.IAssignmentServiceProvider;
import com.tallezo.velrenor.persistence.service.assignmentgroupmap.IAssignmentGroupMapServiceProvider;
import com.tallezo.velrenor.persistence.service.author.IAuthorServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.questiongroup.IQuestionGroupServiceProvider;
import com.tallezo.velrenor.persistence.service.questiongroupmap.IQuestionGroupMapServiceProvider;
import com.tallezo.velrenor.persistence.service.questionheader.IQuestionHeaderServiceProvider;
import com.tallezo.velrenor.persistence.service.school.ISchoolServiceProvider;
import com.tallezo.velrenor.persistence.service.subject.ISubjectNameServiceProvider;
import com.tallezo.velrenor.persistence.service.subject.ISubjectServiceProvider;
import com.tallezo.velrenor.pm.Constants;
import com.tallezo.velrenor.pm.QuestionSorterPager;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.AuthorDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.HintDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;
import com.tallezo.velrenor.pm.dto.SchoolDTO;
import com.tallezo.velrenor.pm.dto.SubjectDTO;
import com.tallezo.velrenor.pm.dto.SubjectNameDTO;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import configureTest.ManageModules;
import configureTest.ZipUnpacker;

import gateway.AdaptiveAssignment;
import gateway.Assignment;
import gateway.ClassConf;
import gateway.question.Fields;
import gateway.question.InitException;
import gateway.question.Question;
import gateway.question.UnknownModeException;
import gateway.question.xml.assignment.Asgmt;
import gateway.question.xml.assignment.assignmentBranch.AsgmtBranch;
import gateway.question.xml.assignment.assignmentQuestionGroup.AsgmtBranchQuesGroup;
import gateway.question.xml.assignment.assignmentQuestionGroup.AsgmtQuesGroup;
import gateway.question.xml.author.Author;
import gateway.question.xml.id.IDConverter;
import gateway.question.xml.module.Mod;
import gateway.question.xml.name.Name;
import gateway.question.xml.name.NameConverter;
import gateway.question.xml.question.Part;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.AnswerConverter;
import gateway.question.xml.question.axes.AxesConverter;
import gateway.question.xml.question.blank.Blank;
import gateway.question.xml.question.blank.BlankConverter;
import gateway.question.xml.question.choice.Choice;
import gateway.question.xml.question.choice.ChoiceComment;
import gateway.question.xml.question.choice.ChoiceCommentConverter;
import gateway.question.xml.question.choice.ChoiceConverter;
import gateway.question.xml.question.display.DisplayConverter;
import gateway.question.xml.question.grader.Grader;
import gateway.question.xml.question.grader.GraderConverter;
import gateway.question.xml.question.hint.Hint;
import gateway.question.xml.question.list.ListAnswer;
import gateway.question.xml.question.list.ListAnswerConverter;
import gateway.question.xml.question.list.ListCredit;
import gateway.question.xml.question.list.ListCreditConverter;
import gateway.question.xml.question.matching.Def;
import gateway.question.xml.question.matching.DefConverter;
import gateway.question.xml.question.matching.Match;
import gateway.question.xml.question.palette.Palette;
import gateway.question.xml.question.param.Param;
import gateway.question.xml.question.param.ParamConverter;
import gateway.question.xml.question.region.Region;
import gateway.question.xml.question.region.RegionConverter;
import gateway.question.xml.question.section.Section;
import gateway.question.xml.question.unitsTable.UnitsTable;
import gateway.question.xml.questionGroup.Group;
import gateway.question.xml.questionGroup.qids.QuesIDsConverter;
import gateway.question.xml.school.School;
import gateway.question.xml.subject.Subject;
import gateway.question.xml.uid.UID;
import gateway.question.xml.uid.UIDConverter;
import gateway.question.xml.webResource.Folder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import server.cgi.CGIProperties;

import util.FileUtilities;

public class CMUtils {
	/**
	 * Uid of the group that groupCMQuestionsNotInCMGroups creates for ungrouped questions.
	 * addGroupsToCM expands it into the class's ungrouped questions instead of building a Group,
	 * categorizeCMGroups treats it as found and top-level, and deployAGroup_mapItsQstnsAndAsgns
	 * does not save it.
	 */
	public static UUID QUESTIONS_NOT_IN_GROUPS_GROUPUID = UUID
			.fromString("322de97b-474b-4043-923f-8acfb281287a");

	// WRITE CM TO ZIP FILE

	/**
	 * Writes the web resources of the cm and its manifest to the zip stream (zout),
	 * using the default root URLs. Resource URIs matching a root URL are
	 * written with the root replaced by "__BASE_URI__".
	 * @param cm
	 * @param zout
	 * @throws ServiceProviderException
	 */
	public static void writeToZip(CM cm, ZipOutputStream zout) throws ServiceProviderException {
		
		String[] rootURLs = getDefaultRootURLs();
		writeToZip(cm, zout, rootURLs);
	}
	
	/**
	 * Writes the web resources of the cm and its manifest to the zip stream (zout).
	 * Resource URIs matching one of the rootURLs patterns are written with the
	 * matched part replaced by "__BASE_URI__".
	 * @param cm
	 * @param zout
	 * @param rootURLs
	 * @throws ServiceProviderException
	 */
	public static void writeToZip(CM cm, ZipOutputStream zout, String [] rootURLs) throws ServiceProviderException {
		// The source file reference is cleared before the CM is serialized, so it is not written
		// into the manifest.
		cm.sourceFile = null;
		// Resources go first because addWebResources rewrites each Folder's uri, name and
		// description and drops unusable Folders; the manifest written next must carry those
		// rewritten values.
		addWebResources(cm, zout);
		addManifest(cm, zout, rootURLs);	
	}

	/**
	 * For each Folder whose uri starts with "web/<name>/Public_Html/", copies the matching file or
	 * directory tree from the server's public html into the zip under a "web_folders" base, then
	 * rewrites the Folder to point at that archived location. Folders with an empty uri, a missing
	 * file, a match not at index 0, or an import segment that is not a UUID are nulled and removed
	 * after the loop, and nested entries are then pruned.
	 */
	private static void addWebResources(CM cm, ZipOutputStream zout) throws ServiceProviderException {
		// A one-element list holding null; removeAll with it strips every slot nulled during the
		// loop, so indexes stay stable while the loop runs.
		List<Object> nul = Arrays.asList(new Object[1]);
	
		if (cm.webResources != null && cm.webResources.size() > 0) {
			for (int i = 0; i < cm.webResources.size(); i++) {
				Folder res = cm.webResources.get(i);
				File root = null;
				File f = null;
				String baseURI = null;
				
				if(res.uri!=null && res.uri.length()!=0){
					// A uri that is only the Public_Html root, such as "web/abc/Public_Html", gets
					// a trailing slash so the pattern below, which needs "Public_Html/", still
					// matches it.
					if(res.uri.replaceFirst("web/[^/]+/Public_Html", "").equals("")){
						res.uri+="/";
					}
				}else{
					cm.webResources.set(i, null);
					continue;
				}
				// Group 1 captures "<name>/Public_Html/". The match must start at index 0; a
				// reference with any host or context prefix in front is treated as coming from the
				// web and dropped.
				Matcher m = Pattern.compile("web/([^/]+/Public_Html/)").matcher(res.uri); 
				
				if (m.find()) { 
					if (m.start() == 0)	{
						// Drops the trailing slash and switches to the platform separator, so
						// "abc/Public_Html/" becomes the relative path abc/Public_Html under
						// PUBLIC_HTML/web, the root that zip entry names are made relative to.
						String r = m.group(1).substring(0, m.group(1).length()-1).replace('/', File.separatorChar);										
						root = new File(new File(SystemConf.PUBLIC_HTML, "web"), r);
						try {
							// getWebResource throws IOException when the path does not start with
							// "web/" or the file does not exist; such Folders are dropped.
							f = getWebResource(new URI( res.uri ));
						} catch (IOException e1) {
							cm.webResources.set(i, null);
							continue;
						} catch (URISyntaxException e) {
							cm.webResources.set(i, null);
							continue;
						}	
						// A UUID name marks a Folder made with seamless sharing, where
						// findResourcesInCMElementXML stores the element uid as the name and the
						// element type as the description. Its files go under
						// "web_folders/Imported<type>/<uid>", e.g.
						// "web_folders/ImportedQuestions/<uid>"; any other name sends files
						// straight under "web_folders".
						try {
							UUID.fromString(res.name);
							String rootImportFolderStr = "Imported" + res.description; 
							baseURI = "web_folders/"+rootImportFolderStr+"/"+res.name; 
						}catch(IllegalArgumentException e){	
							baseURI = "web_folders"; 
						}
						
						// s is the path below Public_Html, e.g.
						// "ImportedQuestions/<uuid>/img/a.png". A leading import prefix with a
						// valid UUID is cut to "img/a.png" so it is not nested a second time under
						// baseURI; a prefix whose uid segment is not a UUID drops the Folder.
						String s = res.uri.substring(m.end());
						if(s.startsWith("ImportedQuestions/") || s.startsWith("ImportedAssignments/") || s.startsWith("ImportedGroups/")){
							int n0 = 1 + s.indexOf("/");
							int n = s.indexOf("/", n0);
							String uid = s.substring(n0, n);
							try{
								UUID.fromString(uid);
								s = s.substring(n + 1);
							}catch(IllegalArgumentException e){
								cm.webResources.set(i, null);
								continue;
							}
						}
						// The description is cleared because it only carried the element type
						// needed to build baseURI.
						res.uri = baseURI + "/" + s;
						res.description="";
						// Only Folders with a non-UUID name are renamed to the rewritten uri. For
						// a file uri such as "web_folders/img/a.png" the uri is first cut to its
						// parent "web_folders/img", so the Folder names the whole containing
						// directory.
						try {
							UUID.fromString(res.name);
						}catch(IllegalArgumentException e){
							//For a file resource, keep its parent folder.
							if(res.uri!=null && res.uri.length()>0){
								if(!isFolder(res.uri)){
									int j = res.uri.lastIndexOf("/");
									if(j > -1 && j < res.uri.length()){
										String str = res.uri.substring(j+1, res.uri.length());
										if(str.indexOf(".") > -1){
											res.uri = res.uri.substring(0, j);
										}
									}
								}
							}
							res.name = res.uri;
						}
						
						// Copies the original file or directory f; writeToZip names each entry by
						// its path relative to root with baseURI in front, matching the rewritten
						// Folder uri.
						writeToZip(f, zout, root, baseURI);
					}else{
						cm.webResources.set(i, null);//for resources coming from the web.
					}
				}else{
					cm.webResources.set(i, null);
				}
			}
			// All nulled slots are removed at once after the loop, so the index i stayed valid
			// while Folders were dropped.
			cm.webResources.removeAll(nul);
			
			// Sorting and pruning leaves one Folder per directory tree, so a folder and entries
			// below it are not listed twice in the manifest.
			clearRedundancies(cm.webResources);
		}
	}
	
	/**
	 * Maps a relative "web/..." URI path onto a File under SystemConf.PUBLIC_HTML/web, e.g.
	 * "web/abc/Public_Html/img" becomes PUBLIC_HTML/web/abc/Public_Html/img. A path without the
	 * "web/" prefix, a missing file, or a SecurityException from exists() all surface as a plain
	 * IOException.
	 */
	private static File getWebResource(URI u) throws IOException{
		String s = u.getPath();
		if (!s.startsWith("web/")) {
			throw new IOException();
		}
		// replaceFirst removes the leading "web/" only, since the prefix was checked just above.
		s = s.replaceFirst("web/", "");
		s = s.replace('/', File.separatorChar);
				
		File recordsBase = new File(SystemConf.PUBLIC_HTML, "web");
		File f = new File(recordsBase, s);
		try {
			if (!f.exists()) {
				throw new IOException();
			}
		} catch (SecurityException e) {
			throw new IOException();
		}
		
		return f;
	}

	/**
	 * The manifest is a single "manifest.xml" entry written after the resource entries; any
	 * failure while writing it, including zip I/O, is wrapped as ServiceProviderException.
	 */
	private static void addManifest(CM cm, ZipOutputStream zout,String [] rootURLs) throws ServiceProviderException {
		try {
			
			zout.putNextEntry(new ZipEntry("manifest.xml"));
			
			writeTo(cm, zout, rootURLs);
			
			zout.closeEntry();
		
		} catch (Exception e) {
			throw new ServiceProviderException(e.getMessage(), e);
		}
	}

	/**
	 * Serializes the CM as UTF-8 XML. With root URL patterns, the bytes pass through a
	 * substituting stream that replaces pattern matches with "__BASE_URI__", which cmFromIS with a
	 * class turns back into that class's public html URL. UnclosableOutputStream sits between the
	 * wrapper and out, so a close on the wrapper chain only flushes out and the caller's stream,
	 * such as an open zip entry, stays usable.
	 */
	public static void writeTo(CM cm, OutputStream out, String[] rootURLs) throws ServiceProviderException {
		
		Writer writer;
		if(rootURLs!=null && rootURLs.length>0){
			Pattern[] pattns = new Pattern[rootURLs.length];
			for(int i=0;i<rootURLs.length;i++){
				// Each root string is compiled as a regular expression, so the "[^/]+" in the
				// default roots matches any single folder name.
				pattns[i] = Pattern.compile(rootURLs[i].toString());
			}
			try{
				writer = new OutputStreamWriter(FileUtilities.getSubstitutingOutputStream(
													new UnclosableOutputStream(out),
													pattns, 
													"__BASE_URI__", 
													Charset.forName("UTF-8")),
												Charset.forName("UTF-8"));
			}catch(IOException e){
				throw new ServiceProviderException(e.getMessage(), e);
			}
		}else{
			writer = new OutputStreamWriter(out, Charset.forName("UTF-8"));
		}				
		
		XStream xstream = createCMXStream();
		
		xstream.toXML(cm, writer);
	}
	
	/**
	 * Builds three regex roots for Public_Html references: the server URL prefix, the context name
	 * prefix, then the bare "web/[^/]+/Public_Html/". A missing trailing slash is added to the
	 * server URL and context name before the root is appended. The bare root is a suffix of the
	 * other two, which is why the longer forms come first.
	 */
	public static String[] getDefaultRootURLs(){
		String root3 = "web/[^/]+/Public_Html/";
		
		String s = GatewayService.getContextName();
		s = s.endsWith("/")?s:s+"/";
		String root2 = s+root3;
		s = GatewayService.getServerURL().toString();
		s = s.endsWith("/")?s:s+"/";
		String root1 = s+root3;
		
		return new String[]
		    {
			root1,
			root2,//do this order or trouble will ensue
			root3
		    };	
	}
	
	// GET CM FROM ASSIGNMENTS, QUESTIONS, QUESTIONS GROUPS

	public static CM cmFromAssignmentDTOs(List<AssignmentDTO> asgnDTOs,boolean seamlessSharing) throws ServiceProviderException,UnknownModeException, InitException {
		
		// Builds an export CM from assignments. Each assignment becomes an Asgmt and collects its
		// questions, those questions are tidied and added with their subjects, authors and
		// schools, and finally the element XML is scanned for Public_Html references, which become
		// the CM's web resources. With exactly one assignment the module takes that assignment's
		// name, and its uid as the module uri.
		CM cm = new CM();
		cm.module = new Mod(0L, "CourseModule", "Course Module", "");
		if(asgnDTOs!=null && asgnDTOs.size()==1){
			AssignmentDTO asgnDTO = asgnDTOs.get(0);
			cm.module.name = asgnDTO.getName();
			cm.module.uri = asgnDTO.getUid().toString();
		}
		
		List<QuestionDTO> qstnDTOs = addAssignmentsToCM(cm, asgnDTOs);
		
		tidyQuestionDTOsForCM(qstnDTOs);
		
		addQuestionsAndTheirAuthorsSchoolsSubjectsToCM(cm, qstnDTOs);
		
		// findResourcesInCM also replaces the CM's questions, assignments and groups with copies
		// whose references are rewritten, so it has to run after all of them are added.
		List<Folder> resourceRefs = findResourcesInCM(cm,seamlessSharing);
		addResourceRefsToCM(cm, resourceRefs);
		
		return cm;
	}

	public static CM cmFromGroupDTOs(List<QuestionGroupDTO> groupDTOs,boolean includeAsgns, Constants.PRIVACY_LEVEL maximumPrivacy, boolean seamlessSharing) throws ServiceProviderException,UnknownModeException, InitException {
		
		CM cm = new CM();
		cm.module = new Mod(0L, "CourseModule", "Course Module", "");
		if(groupDTOs!=null && groupDTOs.size()==1){
			QuestionGroupDTO groupDTO = groupDTOs.get(0);
			cm.module.name = groupDTO.getName();
			cm.module.uri = groupDTO.getUid().toString();
		}
		
		//Questions and assignments found in the groups, limited by maximumPrivacy.
		Object[] asgnsAndQstnsInGrps = addGroupsToCM(cm, groupDTOs, includeAsgns, maximumPrivacy, null);
		List<QuestionDTO> qDTOs1 = (List<QuestionDTO>)asgnsAndQstnsInGrps[0];
		List<AssignmentDTO> assignmentDTOs = (List<AssignmentDTO>)asgnsAndQstnsInGrps[1];
		  
		List<QuestionDTO> qDTOs2;//questions in assignments
		if(includeAsgns){
			  qDTOs2 = addAssignmentsToCM(cm, assignmentDTOs);
		}else{
			  qDTOs2 = new ArrayList<QuestionDTO>();
		}
		
		// Questions reached through groups and through assignments are merged in a HashSet, so
		// each QuestionDTO appears once by its equals and hashCode; the set does not keep the
		// group or assignment order.
		Set<QuestionDTO> allquestions = new HashSet<QuestionDTO>(qDTOs1);
		allquestions.addAll(qDTOs2);
		List<QuestionDTO> questionDTOs = new ArrayList<QuestionDTO>(allquestions);
		
		tidyQuestionDTOsForCM(questionDTOs);
		
		addQuestionsAndTheirAuthorsSchoolsSubjectsToCM(cm, questionDTOs);
		
		List<Folder> resourceRefs = findResourcesInCM(cm,seamlessSharing);
		addResourceRefsToCM(cm, resourceRefs);
		
		return cm;
	}

	/**
	 * Builds a Group for each DTO and hands it the shared LinkedHashSets, so its questions and
	 * assignments land in them in first-seen order without repeats. The reserved uid is not made
	 * into a Group; the ungrouped questions of cc's class are added as plain questions instead,
	 * and that branch calls getQuestionsNotInGroups(cc), which dereferences cc.
	 */
	private static Object[] addGroupsToCM(CM cm, List<QuestionGroupDTO> groupDTOs,boolean includeAsgns, Constants.PRIVACY_LEVEL maximumPrivacy,ClassConf cc)throws ServiceProviderException {
		Collection<QuestionDTO> questionDTOs= new LinkedHashSet<QuestionDTO>();//maintain ordering
		Collection<AssignmentDTO> assignmentDTOs = new LinkedHashSet<AssignmentDTO>();//maintain ordering
		
		int n;
		if (groupDTOs != null && (n = groupDTOs.size()) > 0) {
			
			Vector<Group> cmQuestionGroups = new Vector<Group>();
			for (int i = 0; i < n; i++) {
				QuestionGroupDTO groupDTO = groupDTOs.get(i);				
				if(!groupDTO.getUid().equals(QUESTIONS_NOT_IN_GROUPS_GROUPUID)){
					// With includeAsgns false the Group receives null instead of the assignment
					// set, so slot 1 of the result stays an empty list.
					cmQuestionGroups.add(new Group(groupDTO, (Set<QuestionDTO>)questionDTOs, (includeAsgns?(Set<AssignmentDTO>)assignmentDTOs:null), maximumPrivacy));
				}else{
					//the questions not in groups are added as plain questions
					List<QuestionDTO> questionsNotInGroups = getQuestionsNotInGroups(cc);
					questionDTOs.addAll(questionsNotInGroups);
				}
			}
			// cm.questionGroups is left as it was when no Group was built, for example when the
			// only DTO had the reserved uid.
			if (cmQuestionGroups.size() > 0) {
				cm.questionGroups = cmQuestionGroups;
			}
		}
    	// The sets are copied into ArrayLists so callers can cast the slots to List; insertion
    	// order carries over.
    	if(questionDTOs.size()>0){
    		questionDTOs = new ArrayList<QuestionDTO>(questionDTOs);
    	}else{
    		questionDTOs = new ArrayList<QuestionDTO>();
    	}
    	if(assignmentDTOs.size()>0){
    		assignmentDTOs = new ArrayList<AssignmentDTO>(assignmentDTOs);
    	}else{
    		assignmentDTOs = new ArrayList<AssignmentDTO>();
    	}
    	Object[] asgnAndQstnDTOs = new Object[]{questionDTOs,assignmentDTOs};
		
		return asgnAndQstnDTOs;
	}
	
	/**
	 * Finds the questions of the class of the passed ClassConf (cc) and its ancestors that are not in any group.
	 * @param cc    ClassConf to find questions not in groups
	 * @return List of questions not in any group
	 * @throws ServiceProviderException
	 */
	public static List<QuestionDTO> getQuestionsNotInGroups(ClassConf cc) throws ServiceProviderException{
		List<QuestionDTO> questions = new ArrayList<QuestionDTO>();
		IQuestionHeaderServiceProvider questionHeaderService = ServiceFactory.questionHeaderService();
		Long [] classUpline = SystemConf.getClassAncestorIds(cc.getClassDTO());
		// Looks across the class and all its ancestor classes at PRIVATE privacy level with a
		// default sorter; each header contributes its current revision, headers without one are
		// skipped, and a null or empty result gives an empty list.
		List<QuestionHeaderDTO> questionHeaders = questionHeaderService.getQuestionNotInGroups(classUpline,Constants.PRIVACY_LEVEL.PRIVATE, false, new QuestionSorterPager());
		if(questionHeaders!=null && questionHeaders.size()>0){
			QuestionDTO question;
			for(QuestionHeaderDTO qHeader: questionHeaders){
				question = qHeader.getCurrentRevision();
				if(question!=null){
					questions.add(question);
				}
			}
			return questions;
		}
		return questions;
	}

	/**
	 * Each Asgmt adds the questions it references into the shared LinkedHashSet, so a question
	 * used by several assignments is returned once, in first-use order. cm.assignments is replaced
	 * only when at least one assignment is given, which is why regenerate nulls it beforehand.
	 */
	private static List<QuestionDTO> addAssignmentsToCM(CM cm, List<AssignmentDTO> assignmentDTOs)throws ServiceProviderException {
		Collection<QuestionDTO> questionDTOs= new LinkedHashSet<QuestionDTO>();//maintain ordering
		
		int n;
		if (assignmentDTOs != null && (n = assignmentDTOs.size()) > 0) {
			
			Vector<Asgmt> cmAssignments = new Vector<Asgmt>();
			for (int i = 0; i < n; i++) {
				AssignmentDTO assignmentDTO = assignmentDTOs.get(i);
				cmAssignments.add(new Asgmt(assignmentDTO, (Set<QuestionDTO>)questionDTOs));
			}
			if (cmAssignments.size() > 0) {
				cm.assignments = cmAssignments;
			}
		}
    	if(questionDTOs.size()>0){
    		questionDTOs = new ArrayList<QuestionDTO>(questionDTOs);
    	}else{
    		questionDTOs = new ArrayList<QuestionDTO>();
    	}
		return (List<QuestionDTO>)questionDTOs;
	}
	
	public static CM cmFromQuestionDTOs(List<QuestionDTO> questionDTOs,boolean seamlessSharing) throws ServiceProviderException,UnknownModeException, InitException {
		
		CM cm = new CM();
		cm.module = new Mod(0L, "CourseModule", "Course Module", "");
		// Unlike the assignment and group builders, the module keeps its default name and empty
		// uri even for a single question.
		tidyQuestionDTOsForCM(questionDTOs);
		addQuestionsAndTheirAuthorsSchoolsSubjectsToCM(cm, questionDTOs);
		List<Folder> resourceRefs = findResourcesInCM(cm,seamlessSharing);
		addResourceRefsToCM(cm, resourceRefs);
		
		return cm;
	}

	/**
	 * Strips CDATA delimiters from every text field of each question and its hints, because
	 * createCMXStream writes all text inside CDATA sections. The DTOs in the list are changed in
	 * place.
	 */
	private static void tidyQuestionDTOsForCM(List<QuestionDTO> questionDTOs) {
		if (questionDTOs != null && questionDTOs.size() > 0) {
			for (QuestionDTO quDTO : questionDTOs) {
				quDTO.setName(tidyStringForCM(quDTO.getName()));
				quDTO.setShortName(tidyStringForCM(quDTO.getShortName()));
				quDTO.setQuestionText(tidyStringForCM(quDTO.getQuestionText()));
				quDTO.setQuestionFields(tidyStringForCM(quDTO.getQuestionFields()));
				quDTO.setAlgorithm(tidyStringForCM(quDTO.getAlgorithm()));
				quDTO.setDescription(tidyStringForCM(quDTO.getDescription()));
				quDTO.setComment(tidyStringForCM(quDTO.getComment()));
				quDTO.setSolution(tidyStringForCM(quDTO.getSolution()));
				quDTO.setInfo(tidyStringForCM(quDTO.getInfo()));
				quDTO.setAnnotation(tidyStringForCM(quDTO.getAnnotation()));
				quDTO.setTags(tidyStringForCM(quDTO.getTags()));
				quDTO.setHint(tidyStringForCM(quDTO.getHint()));
				List<HintDTO> hints = quDTO.getHints();
				if (hints != null && hints.size() > 0) {
					for (HintDTO hint : hints) {
						tidyHintDTOForCM(hint);
					}
				}
			}
		}
	}

	private static void tidyHintDTOForCM(HintDTO hint) {
		hint.setHint(tidyStringForCM(hint.getHint()));
		hint.setName(tidyStringForCM(hint.getName()));
		hint.setDescription(tidyStringForCM(hint.getDescription()));
	}
	
	/**
	 * Removes all occurrences of the substrings "<![" and "]]>", which would
	 * break the CDATA sections written by XStream.
	 * 
	 * @param s
	 * @return the tidied string, or null if s is null
	 */
	private static String tidyStringForCM(String s) {
		if(s==null)
			return s;
		String t = new String(s);
		// Each pattern is removed in one pass, e.g. "x<![CDATA[y]]>z" becomes "xCDATA[yz".
		t = t.replaceAll("<!\\[", "");
		t = t.replaceAll("]]>", "");
		return t;
	}

	/**
	 * Converts each question DTO to a Ques in list order, then loads its subjects, its author (the
	 * modifiedBy uid) and its school from the services. Authors and schools are kept in maps by
	 * uid, so each is fetched and stored once, and their order in the CM follows the HashMap, not
	 * the questions. Subjects are merged into one tree by addToCMSubjects. Each CM list is
	 * replaced only when non-empty; with no questions, cm.questions is left unchanged.
	 */
	private static void addQuestionsAndTheirAuthorsSchoolsSubjectsToCM(CM cm, List<QuestionDTO> questionDTOs)throws ServiceProviderException, UnknownModeException, InitException {
		
		ISubjectServiceProvider subjectService = ServiceFactory.subjectService();
		ISchoolServiceProvider schoolService = ServiceFactory.schoolService();
		IAuthorServiceProvider authorService = ServiceFactory.authorService();
		
		Vector<Subject> cmSubjects = new Vector<Subject>();
		Map<UUID, List<Integer>> cmSubjectPaths = new HashMap<UUID, List<Integer>>();
		Map<UUID, School> cmSchools = new HashMap<UUID, School>();
		Map<UUID, Author> cmAuthors = new HashMap<UUID, Author>();
		
		int n;
		if (questionDTOs != null && (n = questionDTOs.size()) > 0) {
			
			cm.questions = new Vector<Ques>();
			// setSize followed by setElementAt keeps Ques i at index i, matching questionDTOs.
			cm.questions.setSize(n);
			for (int i = 0; i < n; i++) {
				QuestionDTO quDTO = questionDTOs.get(i);
				Ques ques = new Ques(quDTO);
				cm.questions.setElementAt(ques, i);
				UID qUid = ques.getUId();
				
				// A question can have several subjects; each one is merged into the tree with the
				// same question uid.
				List<SubjectDTO> subjectDTOs = subjectService.findByQuestionUid(quDTO.getUid());
				if(subjectDTOs!=null){
					for(int j=0;j<subjectDTOs.size();j++){
						addToCMSubjects(cmSubjects, cmSubjectPaths, subjectDTOs.get(j),qUid);
					}
				}
				
				UUID aUid = quDTO.getModifiedBy();
				if(aUid!=null && !cmAuthors.containsKey(aUid)){
					AuthorDTO authorDTO = authorService.getAuthor(aUid);
					if(authorDTO!=null){
						Author author = new Author(authorDTO);
						cmAuthors.put(aUid, author);
					}
				}
				
				UUID sUid = quDTO.getSchool();
				if(sUid!=null && !cmSchools.containsKey(sUid)){
					SchoolDTO schoolDTO = schoolService.getSchool(sUid);
					if(schoolDTO!=null){
						School school = new School(schoolDTO);
						cmSchools.put(sUid, school);
					}
				}
			}			
		}
		if (cmSubjects.size() > 0) {
			cm.subjects = cmSubjects;
		}
		if(cmSchools.size() > 0){
			cm.schools = new Vector<School>(cmSchools.values());
		}
		if(cmAuthors.size() > 0){
			cm.authors = new Vector<Author>(cmAuthors.values());
		}	
	}

	/**
	 * Merges one question's subject line into the CM subject tree. cmSubjectPositions maps every
	 * subject uid already in the tree to its index path, e.g. [2, 0] means
	 * cmSubjects.get(2).subjects.get(0). Starting at the question's subject, it climbs through
	 * parents, creating Subject objects, until it meets a subject already in the tree, where the
	 * new chain is attached, or a root, which is appended to cmSubjects. It then records the index
	 * paths of the newly created subjects.
	 */
	private static void addToCMSubjects( List<Subject> cmSubjects,Map<UUID, List<Integer>> cmSubjectPositions,
			                             SubjectDTO subjectDTO, UID quesUid) throws ServiceProviderException {
		ISubjectServiceProvider subjectService = ServiceFactory.subjectService();
		
		if(subjectDTO==null){
			return;
		}

		SubjectDTO subjDTO = subjectDTO; //current subject, initially the question's subject
		Subject subject = null; //current Subject POJO
		Subject childSubject = null; //child of current Subject

		List<UUID> newSubjectLine = new ArrayList<UUID>();
		List<Subject> subjects;
		List<Integer> subjectPosition, subjPos;

		boolean done = false;
		while (!done) {
			UUID subjectUid = subjDTO.getUid(); // current Subject's unique ID
			subjectPosition = cmSubjectPositions.get(subjectUid); //getting current subject cm index list in the cm heirachy
			if (subjectPosition != null) { // it already exists in the heirachy
				subjects = cmSubjects;
				for (Integer i : subjectPosition) {
					subject = subjects.get(i);
					subjects = subject.subjects;
				}
				if (childSubject == null) { // should be null only the first time through, meaning subject is the question's subject
					if (subject.questionUids == null) {
						subject.questionUids = new Vector<UID>();
					}
					// The question's own subject is already in the tree, so only the question uid
					// is added to it and no path changes.
					subject.questionUids.add(quesUid);
				} else {
					if (subject.subjects == null) {
						subject.subjects = new Vector<Subject>();
					}
					// The new chain is appended as the last child of the existing subject; the
					// index bookkeeping below relies on it being at the end.
					subject.subjects.add(childSubject);
				}
				done = true;
			} else { // did not exist in the heirachy, so create it
				subject = new Subject(subjDTO);
				if (childSubject == null) {
					subject.questionUids = new Vector<UID>();
					subject.questionUids.add(quesUid);
				} else {
					subject.subjects = new Vector<Subject>();
					subject.subjects.add(childSubject);
				}
				newSubjectLine.add(subjectUid);

				if (subjDTO.getParentUid() == null) {
					// we've reached the top level, insert into the heirachy here
					cmSubjects.add(subject);
					done = true;
				} else {
					// go up one level
					childSubject = subject;
					// Climbs one level; the Subject just built becomes the child attached on the
					// next pass. Every newly built Subject holds exactly one child or the question
					// uid, so within a new chain each child sits at index 0.
					subjDTO = subjectService.getSubject(subjDTO.getParentUid());
				}
			}
			// Example: the question's subject C has parent B, whose parent A is already at path
			// [1]. Pass one builds C, pass two builds B holding C, pass three finds A and appends
			// B, say at index 3 of A's children. newSubjectLine [C, B] is reversed to [B, C]; B
			// gets [1, 3] and C gets [1, 3, 0]. If A were new and appended as root index 5, A
			// would get [5], B [5, 0] and C [5, 0, 0].
			if (done&&newSubjectLine.size()>0) {
				// newSubjectLine = [X, Y] at this point, where Y is the highest new element
				Collections.reverse(newSubjectLine); // [Y, X]
				
				// subjectPosition is the POJO *index* of the topmost *existing* parent Subject of this question's Subject
				// if it is null then subject is the top-level of the question's subject's line.
				subjPos = new ArrayList<Integer>();
				if(subjectPosition==null){
					subjPos.add(cmSubjects.size()-1);
				}else{
					subjPos = new ArrayList<Integer>(subjectPosition);
					subjPos.add(subject.subjects.size()-1);//top new parent Subject in the question's line
				}
				// The topmost new subject gets the path computed above; each deeper one gets a
				// fresh copy of its parent's path plus 0, so the stored lists are never shared.
				cmSubjectPositions.put(newSubjectLine.get(0), subjPos); // first gets copy of positions
				
				newSubjectLine.remove(0); // remaining new elements, each one level deeper
				for(UUID uid : newSubjectLine){
					subjPos = new ArrayList<Integer>(subjPos);// copy to whatever has been accumulated
					subjPos.add(0);
					cmSubjectPositions.put(uid, subjPos);
				}
			}
		}
	}
	
	/**
	 * Copies the list into a new Vector; a null or empty list leaves cm.webResources as it was.
	 */
	private static void addResourceRefsToCM(CM cm,List<Folder> webResources){
		if(webResources!=null && webResources.size()>0){
			cm.webResources = new Vector<Folder>(webResources);
		}
	}
	
	/**
	 * Scans questions, then assignments, then groups; each scan also replaces the contents of the
	 * CM's own list with rewritten copies. A HashSet merges Folders found in several elements by
	 * Folder equality. Nesting is already pruned within each element; without seamless sharing it
	 * is pruned again across all elements, while with it the per-element Folders are kept side by
	 * side.
	 */
	public static List<Folder> findResourcesInCM(CM cm,boolean seamlessSharing){
		Set<Folder> resources = new HashSet<Folder>();// to avoid duplicate resources;
		List<Folder> qstnResources, asgnResources, grpResources;

		if (cm.questions != null && cm.questions.size() > 0) {
			qstnResources = findResourcesInCMElements((List<Object>) ((List<?>) cm.questions), seamlessSharing);
			resources.addAll(qstnResources);
		}
		if (cm.assignments != null && cm.assignments.size() > 0) {
			asgnResources = findResourcesInCMElements((List<Object>) ((List<?>) cm.assignments), seamlessSharing);
			resources.addAll(asgnResources);
		}
		if (cm.questionGroups != null && cm.questionGroups.size() > 0) {
			grpResources = findResourcesInCMElements((List<Object>) ((List<?>) cm.questionGroups), seamlessSharing);
			resources.addAll(grpResources);
		}

		List<Folder> wr = new ArrayList<Folder>(resources);
		if(!seamlessSharing){
			clearRedundancies(wr);
		}
		
		return wr;
	}
	
	/**
	 * Serializes each element to XML, rewrites its Public_Html references in that string, and
	 * reads it back into a fresh object. Elements that are not Ques or Asgmt are cast to Group, so
	 * the list may only hold those three types. The passed list is cleared and refilled with the
	 * rebuilt objects in the same order, which is how the CM's own Vector gets the rewritten
	 * elements.
	 */
	public static List<Folder> findResourcesInCMElements(List<Object> cmElements,boolean seamlessSharing) {
		List<Folder> resources = new ArrayList<Folder>();
		List<Object> updatedElements = new ArrayList<Object>();

		XStream xstream = createCMXStream();
		List<Folder> quesResources;
		
		if (cmElements != null && cmElements.size() > 0) {
			for (Object elem : cmElements) {
				UUID uid = (elem instanceof Ques) ? ((Ques)elem).uid.getVal() : 
						   (elem instanceof Asgmt) ? ((Asgmt)elem).uid.getVal() : ((Group)elem).uid.getVal();
				String elemXml = xstream.toXML(elem);
				// One-element array so findResourcesInCMElementXML can hand back the rewritten
				// XML.
				String[] elemXmlArr = new String[] { elemXml };
				
				String elemsType = elem instanceof Ques ? "Questions" : elem instanceof Asgmt ? "Assignments" : "Groups";
				quesResources = findResourcesInCMElementXML(elemXmlArr,uid,elemsType,seamlessSharing);
				resources.addAll(quesResources);
				
				elemXml = elemXmlArr[0];
				updatedElements.add(elem instanceof Ques ? (Ques)xstream.fromXML(elemXml) : elem instanceof Asgmt ? (Asgmt)xstream.fromXML(elemXml) : (Group)xstream.fromXML(elemXml));
			}
			// Clearing and refilling the list given in, rather than returning a new one, changes
			// the CM list object that the caller passed.
			cmElements.clear();
			cmElements.addAll(updatedElements);
			return resources;
		}
		return resources;
	}

	/**
	 * Finds the web resources referenced in the XML of a CM element (elemXmlArr[0]) and
	 * rewrites their URIs in that XML. References to "web/[^/]+/Public_Html/..." become
	 * Folders; with seamlessSharing the references are moved under
	 * "Imported&lt;elemsType&gt;/&lt;elemUid&gt;/", otherwise an existing
	 * "Imported.../&lt;uid&gt;/" prefix is removed.
	 * @param elemXmlArr one element array holding the element XML, updated in place
	 * @param elemUid uid of the element
	 * @param elemsType "Questions", "Assignments" or "Groups"
	 * @param seamlessSharing
	 * @return the web resources found
	 */
	private static List<Folder> findResourcesInCMElementXML(String[] elemXmlArr, UUID elemUid, String elemsType, boolean seamlessSharing) {
		String rootImportFolderStr	= "Imported" + elemsType; 
		List<Folder> wrs = new ArrayList<Folder>();
		StringBuilder sb = new StringBuilder();
		int startIndex = 0;
		String elemXml = elemXmlArr[0];
		
		// Group 1 is the "web/<name>/Public_Html/" root; group 2 runs up to the next quote, '<' or
		// whitespace, so a reference inside an attribute or text ends at its delimiter.
		Pattern p = Pattern.compile("(web/[^/]+/Public_Html/)([^'\\\"<\\s]+)");
		Matcher m = p.matcher(elemXml);
		Set<Folder> wrSet = new HashSet<Folder>();
		while (m.find()) { //in the web/<name>/Public_Html space
			String uri = m.group(2);
			System.out.println(uri);
			// Empty, "#", absolute "/..." and "$..." tails are not turned into Folders, and their
			// text is copied into the XML unchanged.
			if(!uri.equals("") && !uri.equals("#") && !uri.startsWith("/") && !uri.startsWith("$")){
				
				// A "$" not preceded by a backslash marks a parameter inside the path; the Folder
				// uri is cut to the directory before it, e.g. "img/$n.png" becomes "img/", and a
				// "$" with no directory before it skips the reference.
				Matcher dolMatcher = Pattern.compile("[^\\\\]\\$").matcher(uri);
				if(dolMatcher.find()){
					//chops off $ things
					uri = uri.substring(0, dolMatcher.start()+1);
					int l = uri.lastIndexOf("/");
					if(l>0){
						uri = uri.substring(0,l+1);
					}else{
						continue;
					}
				}
				
				// Tails that java.net.URI rejects, such as ones with illegal characters, are
				// skipped and left as they are in the XML.
				try{
					new URI(uri);
				}catch(URISyntaxException e){
					continue;//skip invalid URIs
				}
				
				String wrDesc = elemsType;
				// Every Folder gets id "0". Its name is the element uid under seamless sharing,
				// which addWebResources later detects as a UUID, otherwise "web_folders/<path>";
				// the description records the element type and the uri keeps the original
				// Public_Html root.
				Folder wr = new Folder("0",	seamlessSharing?elemUid.toString():"web_folders/" + uri, wrDesc, m.group(1) + uri);//cm does not need to know the unique web Folder id
				
				wrSet.add(wr); 
				
				
				//special case for .lib, its "<libname>.ind" companion is added too
				if(uri.endsWith(".lib")&&uri.length()>4){
					String mapleLibname = uri.substring(0, uri.length()-4);
					Folder wr2 = new Folder("0", seamlessSharing?elemUid.toString():"web_folders/" + mapleLibname + ".ind", wrDesc, m.group(1) + mapleLibname + ".ind");
					wrSet.add(wr2);
				}
				
				//Edit the xml; remove an existing imported uid prefix.
				uri = m.group(2);
				// The rewrite starts again from the raw group 2, so the "$" trimming above affects
				// only the Folder, not the XML. An existing "Imported<type>/<uuid>/" prefix is cut
				// off; one whose uid segment is not a UUID is kept.
				if(uri.startsWith("ImportedQuestions/") || uri.startsWith("ImportedAssignments/") || uri.startsWith("ImportedGroups/")){
					int n0 = 1 + uri.indexOf("/");
					int n = uri.indexOf("/", n0);
					String uid = uri.substring(n0, n);
					try{
						UUID.fromString(uid);
						uri = uri.substring(n + 1);
					}catch(IllegalArgumentException e){}
				}
				// Example with seamless sharing, type Questions and uid U:
				// "web/abc/Public_Html/img/a.png" becomes
				// "web/abc/Public_Html/ImportedQuestions/U/img/a.png", and a reference already
				// under "ImportedGroups/V/" is reduced to its tail and then re-prefixed with U. A
				// prefix kept because its uid is not a UUID is not prefixed again.
				if(seamlessSharing && !(uri.startsWith("ImportedQuestions/") || uri.startsWith("ImportedAssignments/") || uri.startsWith("ImportedGroups/"))){
					uri = m.group(1) + rootImportFolderStr + "/" + elemUid.toString() + "/" + uri;
				}else{
					uri = m.group(1) + uri;
				}
				
				// Appends the text between the previous rewritten match and this one, then the
				// rewritten reference; skipped matches never advance startIndex, so their text is
				// carried along in the next copied chunk.
				sb.append(elemXml.substring(startIndex, m.start()));
				sb.append(uri);
				
				startIndex = m.end();
			}
		}
		
		// Copies whatever follows the last rewritten reference, or the whole XML when nothing was
		// rewritten.
		if(startIndex<elemXml.length()){
			sb.append(elemXml.substring(startIndex));
		}
		elemXmlArr[0] = sb.toString();
		
		wrs = new ArrayList<Folder>(wrSet);
		
		// Prunes Folders nested inside other Folders found in this element.
		clearRedundancies(wrs);
		
		return wrs;
	}

	/**
	 * A uri counts as a folder when it ends with "/" or its last segment has no dot, e.g. "a/img"
	 * is a folder and "a/img.png" is not, while "a.b/c" is a folder because only the last segment
	 * is checked. Null or empty gives false.
	 */
	private static boolean isFolder(String uri) {
		if(uri!=null && uri.length()!=0){
			if(uri.endsWith("/")){
				return true;
			}else{
				int i = uri.lastIndexOf("/");
				String s = uri.substring(i+1, uri.length());
				if(s.indexOf(".")==-1){
					return true;
				}else{
					return false;
				}
			}
		}else{
			return false;
		}
	}

	// GET CM FROM ZIP FILE
	
    /**
     * Loads a CM POJO structure from a manifest XML stream.
     * @param manifest CM XML manifest
     * @return CM representing XML input
     * @throws ServiceProviderException
     */
    public static CM cmFromIS(InputStream manifest) throws ServiceProviderException {
    	return cmFromIS(manifest, null);
    }

    /**
     * Loads a CM POJO structure from a manifest XML stream. If cc is given,
     * "__BASE_URI__" is replaced by the public html URL of the class.
     * @param manifest CM XML manifest
     * @param cc target class, may be null
     * @return CM representing XML input
     * @throws ServiceProviderException
     */
    public static CM cmFromIS(InputStream manifest, ClassConf cc) throws ServiceProviderException {
    	// With a class given, every "__BASE_URI__" that writeTo put in is replaced by that class's
    	// public html URL while the bytes are read. Any read failure, including a type not allowed
    	// by the permissions set in createCMXStream, becomes ServiceProviderException.
    	InputStream mnfst;
    	if(cc!=null){
    		Pattern[] patts = {Pattern.compile("__BASE_URI__")};
    		String replText = cc.getPublicHtmlURL().toString();
			mnfst = FileUtilities.
					    getSubstitutingInputStream(manifest,
										               patts, 
										               replText, 
										               Charset.forName("UTF-8"));
		}else{
			mnfst = manifest;
		}
    	Reader reader = new InputStreamReader(mnfst, Charset.forName("UTF-8"));
		
		XStream xstream = createCMXStream();
		
		CM cm = new CM();		
		
		try {
			cm = (CM) xstream.fromXML(reader);
			
		} catch (Exception e) {
			throw new ServiceProviderException( e.getMessage(),e);
		}
		
		return cm;
    }
    
    /**
     * Returns the larger of the version in the "SystemAdmin.version.value" message and every
     * question's modifiedIn parsed as a double; modifiedIn values that do not parse are ignored.
     * The message itself must parse, otherwise NumberFormatException leaves the method.
     */
    public static Double getTAVersionOfCM(CM cm){
    	Double taVersion = Double.parseDouble(MessageUtils.getMessage("SystemAdmin.version.value"));    	
    	if(cm.questions!=null && cm.questions.size()>0){
    		for(Ques ques : cm.questions){
    			try{
    				Double v = Double.parseDouble(ques.modifiedIn);
    				if(v>taVersion){
    					taVersion = v;
    				}
    			}catch(Exception e){}
    		}
    	}
    	return taVersion;
    }

    
	// DEPLOY CM TO CLASS
    
    public static DeployedUids deployCourseModule(ZipUnpacker zunpack, CM cm, ClassConf classConf, UUID createdBy) throws ServiceProviderException {
    	
		// Every check runs before anything is saved, so a CM failing a check throws with nothing
		// stored. Questions are saved first because assignments, groups, subjects and web files
		// are linked through the map from CM question uid to saved QuestionDTO. Assignments come
		// before groups, which link saved assignments, and web files come last, since their import
		// paths are rewritten to the saved question, assignment and group uids.
		ClassDTO classDTO = classConf.getClassDTO();
		
		checkQuestions(cm.questions);
		// Group and subject checks pass one uid set down the whole tree, so a uid repeated at any
		// depth is rejected.
		checkGroups(cm.questionGroups, new HashSet<UUID>());
		checkSubjects(cm.subjects, new HashSet<UUID>());
		checkAssignments(cm.assignments);
		checkAuthors(cm.authors);
		checkSchools(cm.schools);
		checkWebResources(cm.webResources);
		
		Map<UUID, QuestionDTO> questions = new HashMap<UUID, QuestionDTO>();
		if (cm.questions != null && cm.questions.size() > 0) {
			questions = deployQuestions(cm.questions, classDTO);
		}
		
		Map<UUID, Assignment> assignments = new HashMap<UUID, Assignment>();
		if(cm.assignments != null && cm.assignments.size()>0){
			assignments = deployAssignments(cm.assignments,questions,classConf,createdBy);
		}
		
		Map<UUID, QuestionGroupDTO> groups = new HashMap<UUID, QuestionGroupDTO>();
		if (cm.questionGroups != null && cm.questionGroups.size() > 0) {
			groups = deployGroups_mapTheirQstnsAndAsgns(cm.questionGroups, questions,assignments, classDTO, createdBy);
		}
		
		if (cm.subjects != null && cm.subjects.size() > 0) {
			deploySubjects_mapTheirQuestions(cm.subjects, questions, classDTO, createdBy);
		}
		
		if (cm.authors != null && cm.authors.size() > 0) {
			deployAuthors(cm.authors);
		}
		
		if (cm.schools != null && cm.schools.size() > 0) {
			deploySchools(cm.schools);
		}
		
		if (cm.webResources != null && cm.webResources.size() > 0) {
			deployWebResources(cm.webResources, questions, assignments, groups,zunpack, classConf);
		}
		
		// Returns the saved question uids and the saved uids of the root groups; collecting them
		// also overwrites the CM's root group and assignment uids with the saved ones.
		ArrayList<UUID> deployedQuestionUids = uidsFromQuestionDTOs(new ArrayList<QuestionDTO>(questions.values()));
		ArrayList<UUID> deployedRootGroupUids = uidsFromRootGroups(cm.questionGroups,groups);
		uidsFromAssignments(cm.assignments, assignments);
		return new DeployedUids(deployedQuestionUids,deployedRootGroupUids);
	}
    
    // CM CHECKS

	private static void checkQuestions(Vector<Ques> cmQuestions) throws ServiceProviderException {
		// Rejects a null uid or one already seen in the list; the set is local, so question uids
		// are not compared with group or assignment uids.
		Set<UUID> qUids = new HashSet<UUID>();
		if (cmQuestions != null && cmQuestions.size() > 0) {
			for (Ques ques : cmQuestions) {
				UUID uid = ques.uid.getVal();
				if (uid == null) {
					throw new ServiceProviderException("Missing question uid.");
				}
				if (qUids.contains(uid)) {
					throw new ServiceProviderException("Duplicate question uid: " + uid);
				}
				qUids.add(uid);
			}
		}
	}

	private static void checkGroups(Vector<Group> cmGroups, Set<UUID> grpUids) throws ServiceProviderException {
		if (cmGroups != null && cmGroups.size() > 0) {
			for (Group group : cmGroups) {
				UUID uid = group.uid.getVal();
				if (uid == null) {
					throw new ServiceProviderException("Missing group uid.");
				}
				if (grpUids.contains(uid)) {
					throw new ServiceProviderException("Duplicate group uid: " + uid);
				}
				Name name = group.name;
				// A name that is null, empty or only whitespace is rejected.
				if (name == null || trimNullifyEmpty(name.getText()) == null ) {
					throw new ServiceProviderException("Empty group name.");
				}
				grpUids.add(uid);
				checkGroups(group.groups, grpUids);
			}
		}
	}

	private static void checkSubjects(Vector<Subject> cmSubjects,Set<UUID> subjectUids) throws ServiceProviderException {
		if (cmSubjects != null && cmSubjects.size() > 0) {
			for (Subject subject : cmSubjects) {
				UUID uid = subject.uid.getVal();
				if (uid == null) {
					throw new ServiceProviderException("Missing suject uid.");
				}
				if (subjectUids.contains(uid)) {
					throw new ServiceProviderException("Duplicate subject uid: " + uid);
				}
				// Names are checked before the uid is recorded and before child subjects are
				// visited.
				checkSubjectNames(subject.names);
				subjectUids.add(uid);
				checkSubjects(subject.subjects, subjectUids);
			}
		}
	}
	
	/**
	 * Each subject needs at least one name; every name needs text and a language, and languages,
	 * trimmed and lower-cased, must be two characters long and distinct, so "EN" and " en "
	 * collide.
	 */
	private static void checkSubjectNames(Vector<Name> names)throws ServiceProviderException{
		if(names!=null && names.size()!=0){
			Set<String> languages = new HashSet<String>();
			for(Name name:names){
				String text = name.getText();
				String language = name.getLanguage();
				if(trimNullifyEmpty(text)==null || trimNullifyEmpty(language)==null){
					throw new ServiceProviderException("Missing subject name or language.");
				}else{
					language = language.trim().toLowerCase();
					if(language.length()!=2){
						throw new ServiceProviderException("Invalid subject language code: " + language);
					}
					if(languages.contains(language)){
						throw new ServiceProviderException("Duplicate subject language: " + language);
					}
					languages.add(language);
				}
			}
		}else{
			throw new ServiceProviderException("Missing subject name.");
		}
	}

	private static void checkAssignments(Vector<Asgmt> cmAssignments)throws ServiceProviderException{
		Set<UUID> asgmtUids = new HashSet<UUID>();
		if (cmAssignments != null && cmAssignments.size() > 0) {
			for(Asgmt asgmt : cmAssignments) {
				UUID uid = asgmt.uid.getVal();
				if (uid == null) {
					throw new ServiceProviderException("Missing assignment uid.");
				}
				if (asgmtUids.contains(uid)) {
					throw new ServiceProviderException("Duplicate assignment uid: " + uid);
				}
				Name name = asgmt.name;
				if (name == null || trimNullifyEmpty(name.getText()) == null) {
					throw new ServiceProviderException("Assignment " + uid + " has empty name.");
				}
				asgmtUids.add(uid);
				// Adaptive assignments must have at least one branch and non-adaptive ones none.
				// At most one branch may be marked as starting; a branch list with no starting
				// branch passes.
				if(Boolean.valueOf(asgmt.adaptive) && (asgmt.branches==null || asgmt.branches.size()==0)){
					throw new ServiceProviderException("Adaptive assignment " + uid + " has no branches.");
				}
				if(!Boolean.valueOf(asgmt.adaptive) && asgmt.branches!=null && asgmt.branches.size()>0){
					throw new ServiceProviderException("Non-adaptive assignment " + uid + " has branches.");
				}
				if(asgmt.branches!=null && asgmt.branches.size()>0){
					boolean alreadyFoundStartBranch = false;
					for(AsgmtBranch branch:asgmt.branches){
						if(Boolean.valueOf(branch.startingBranch)){
							if(alreadyFoundStartBranch){
								throw new ServiceProviderException("Adaptive assignment " + uid + " has more than one starting branch.");
							}else{
								alreadyFoundStartBranch = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Uid, display name, instance uid and default school are required; deployAuthors reads all
	 * four without further null checks.
	 */
	private static void checkAuthors(Vector<Author> cmAuthors)throws ServiceProviderException {
		Set<UUID> aUids = new HashSet<UUID>();
		if(cmAuthors!=null && cmAuthors.size()>0){
			for(Author author : cmAuthors){
				UUID uid;
				if(author.uid==null || (uid=author.uid.getVal())==null){
					throw new ServiceProviderException("Missing author uid.");
				}
				if(aUids.contains(uid)){
					throw new ServiceProviderException("Duplicate author uid.");
				}
				if(author.displayName==null || author.displayName.trim().length()==0){
					throw new ServiceProviderException("Missing author name.");
				}
				if(author.instanceUid==null || author.instanceUid.getVal()==null){
					throw new ServiceProviderException("Missing author's instance uid.");
				}
				if(author.defaultSchool==null || author.defaultSchool.getVal()==null){
					throw new ServiceProviderException("Missing author's default school.");
				}
				aUids.add(uid);
			}
		}
	}

	/**
	 * Uid and a non-blank name are required; deploySchools trims that name without further checks.
	 */
	private static void checkSchools(Vector<School> cmSchools)throws ServiceProviderException {
		Set<UUID> sUids = new HashSet<UUID>();
		if(cmSchools!=null && cmSchools.size()>0){
			for(School school : cmSchools){
				UUID uid;
				if(school.uid==null || (uid=school.uid.getVal())==null){
					throw new ServiceProviderException("Missing school uid.");
				}
				if(sUids.contains(uid)){
					throw new ServiceProviderException("Duplicate school uid.");
				}
				if(school.name==null || school.name.getText()==null || school.name.getText().trim().length()==0){
					throw new ServiceProviderException("Missing school name.");
				}
				sUids.add(uid);
			}
		}
	}

	/**
	 * URIs are compared after trimming, so "a/ " and "a/" count as duplicates; syntax is checked
	 * with java.net.URI, which rejects for example spaces.
	 */
	private static void checkWebResources(Vector<Folder> cmWebResources)throws ServiceProviderException {
		Set<String> uris = new HashSet<String>();
		if(cmWebResources!=null && cmWebResources.size()>0){
			for(Folder folder : cmWebResources){
				String uri = folder.uri;
				if(uri==null || uri.trim().length()==0){
					throw new ServiceProviderException("Missing resource URI.");
				}
				uri = uri.trim();
				try{
					new URI(uri);
				}catch(URISyntaxException e){
					throw new ServiceProviderException("Invalid resource URI: " + uri);
				}
				if(uris.contains(uri)){
					throw new ServiceProviderException("Duplicate resource URI: " + uri);
				}
				uris.add(uri);
			}
		}
	}
	
	// CM DEPLOYMENT
	
	private static Map<UUID, QuestionDTO> deployQuestions(Vector<Ques> cmQuestions,ClassDTO classDTO) throws ServiceProviderException{
		// Each Ques is rebuilt as a Question and saved with id -1, so a new question and revision
		// are created every time. The map goes from the CM question uid (qu.getUid()) to the saved
		// DTO, and later steps use that DTO's own uid.
		Map<UUID, QuestionDTO> deployedQuestions = new HashMap<UUID, QuestionDTO>();
		
		QuestionDTO quDTO;
		Question qu;
		Properties p;
		if(cmQuestions!=null && cmQuestions.size()>0){
			// All questions are built before any is saved, so a question that fails to read stops
			// the deploy before the first save.
			List<Question> qus = buildAndInitializeQuestions(cmQuestions);
			for(int i=0;i<qus.size();i++){
				qu=qus.get(i);
				p = new Fields(qu);
				quDTO = Question.saveToDB(-1L, p, classDTO); //new Question & revision every time
				deployedQuestions.put(qu.getUid(), quDTO);
			}
		}
		return deployedQuestions;
	}

	private static List<Question> buildAndInitializeQuestions(Vector<Ques> cmQuestions) throws ServiceProviderException{
		Question qu;
		Ques ques;
		List<Question> questions = new ArrayList<Question>();
		if(cmQuestions!=null && cmQuestions.size()>0){
			String incMsg;
			for(int i=0;i<cmQuestions.size();i++){
				ques = cmQuestions.get(i);
				// Question.getQuestion picks the implementation from ques.mode, and
				// readElementsFrom fills it from the Ques; a read error is rethrown with the
				// question uid in front of its message.
				qu = Question.getQuestion(ques.mode);
				try{
					qu.readElementsFrom(ques);
				}catch(InitException e){
					throw new ServiceProviderException(String.format("%s %s", ques.getUId(), e.getMessage()),e);
				}	
				if(!qu.initialize(null)){
					incMsg = "";
					if(!incMsg.equals("")){
						throw new ServiceProviderException(String.format("%s %s", ques.getUId(), qu.getIncompleteMsg()));
					}
				}
				questions.add(qu);
			}
		}
		return questions;
	}
	
	/**
	 * Deploys each root group with its subtree; the returned map holds every saved group at any
	 * depth, keyed by its CM uid.
	 */
	private static Map<UUID, QuestionGroupDTO> deployGroups_mapTheirQstnsAndAsgns(Vector<Group> cmGroups, 
				                        Map<UUID, QuestionDTO> questions, Map<UUID, Assignment> assignments,
				                        ClassDTO classDTO, UUID createdBy) throws ServiceProviderException {

		Map<UUID, QuestionGroupDTO> groups = new HashMap<UUID, QuestionGroupDTO>();
		if (cmGroups != null && cmGroups.size() > 0) {
			for (int i = 0; i < cmGroups.size(); i++) {
				deployAGroup_mapItsQstnsAndAsgns(cmGroups.get(i), null, groups,
						                         questions, assignments, classDTO, createdBy);
			}
			return groups;
		}
		return groups;
	}

	/**
	 * Reuses a group of this class that has this uid or was cloned from it; otherwise a new one is
	 * created with a fresh random uid, clonedFrom set to the CM uid, the class as creator and the
	 * parent's id. Parent and modifiedBy are only set on new groups, while name, description and
	 * privacy are written to new and reused groups alike.
	 */
	private static void deployAGroup_mapItsQstnsAndAsgns(Group cmGroup,QuestionGroupDTO parentGroupDTO,
			                              Map<UUID, QuestionGroupDTO> groups,
			                              Map<UUID, QuestionDTO> questions,
			                              Map<UUID, Assignment> assignments,
			                              ClassDTO classDTO, UUID createdBy)throws ServiceProviderException {
		IQuestionGroupServiceProvider questionGroupService = ServiceFactory.questionGroupService();
		IQuestionGroupMapServiceProvider questionGroupMapService = ServiceFactory.questionGroupMapService();
		IAssignmentGroupMapServiceProvider assignmentGroupMapService = ServiceFactory.assignmentGroupMapService();
		QuestionDTO quDTO;
		Assignment assignment;
		AssignmentDTO asgnDTO;
		
		UUID groupUid = cmGroup.uid.getVal();
		//the "questions not in groups" group is not deployed
		if(!groupUid.equals(QUESTIONS_NOT_IN_GROUPS_GROUPUID)){
			QuestionGroupDTO groupDTO = questionGroupService.getGroupByUidOrClonedFrom(groupUid,classDTO.getId());
			if (groupDTO == null) {
				groupDTO = new QuestionGroupDTO();
				groupDTO.setUid(UUID.randomUUID());
				groupDTO.setClonedFrom(groupUid);
				if(cmGroup.modifiedBy!=null){
					groupDTO.setModifiedBy(cmGroup.modifiedBy.getVal());
				}
				groupDTO.setCreator(classDTO);
				if(parentGroupDTO!=null){
					groupDTO.setParentId(parentGroupDTO.getId());
				}
			}
			//edit web folder references to the new group UUID
			if(!groupDTO.getUid().equals(groupUid)){
				cmGroup.updateUidFolderRefs(groupDTO.getUid());
			}
			
			//Set fields to new group
			if (cmGroup.name != null && cmGroup.name.getText()!=null && cmGroup.name.getText().trim().length() > 0)
				groupDTO.setName(cmGroup.name.getText().trim());
			if (cmGroup.description != null && cmGroup.description.trim().length() > 0)
				groupDTO.setDescription(cmGroup.description.trim());
			if (cmGroup.privacy != null){
				try {
					// privacy holds an integer level id as text, looked up with getLevelById after
					// trimming; a non-numeric value leaves the group's privacy as it was.
					groupDTO.setPrivacy(Constants.PRIVACY_LEVEL.getLevelById(Integer.parseInt(cmGroup.privacy.trim())));
				} catch (NumberFormatException e) {
				}
			}
			questionGroupService.saveGroup(groupDTO);
			
			// Keyed by the CM uid, not the saved uid, because uidsFromRootGroups and
			// deployWebResources look groups up by the uid written in the CM.
			groups.put(groupUid, groupDTO);
			
			List<UUID> quesUids = new Vector<UUID>();
			if(cmGroup.questionUids!=null && (quesUids = UID.toUUIDs(cmGroup.questionUids)).size()>0){
				for (int i = 0; i < quesUids.size(); i++) {
					UUID quesUid = quesUids.get(i);
					quDTO = questions.get(quesUid);
					if(quDTO!=null){
						// Only questions deployed in this run are linked; uids missing from the
						// map are skipped.
						questionGroupMapService.addQuestionToGroup(quDTO, groupDTO);
					}
				}
			}
			
			List<UUID> asgmtUids = new Vector<UUID>();
			if(cmGroup.assignmentUids!=null && (asgmtUids = UID.toUUIDs(cmGroup.assignmentUids)).size()>0){
				for(int i = 0; i < asgmtUids.size(); i++){
					UUID asgmtUid = asgmtUids.get(i);
					assignment = assignments.get(asgmtUid);
					if(assignment!=null){
						asgnDTO = assignment.getAssignmentDTO();
						assignmentGroupMapService.addAssignmentToGroup(asgnDTO, groupDTO, createdBy);
					}
				}
			}
			
			Vector<Group> subGroups = cmGroup.groups;
			if (subGroups != null && subGroups.size() > 0) {
				for (int i = 0; i < subGroups.size(); i++) {
					// Child groups are deployed after this group is saved, with its DTO as their
					// parent.
					deployAGroup_mapItsQstnsAndAsgns(subGroups.get(i),groupDTO,groups,
							                         questions,assignments,classDTO,createdBy);
				}
			}
		}
	}
		
	/**
	 * Deploys each root subject with its subtree, keyed by subject uid.
	 */
	private static Map<UUID, SubjectDTO> deploySubjects_mapTheirQuestions(Vector<Subject> cmSubjects,
														Map<UUID, QuestionDTO> questions, ClassDTO classDTO, UUID createdBy) throws ServiceProviderException {
					
		Map<UUID, SubjectDTO> subjects = new HashMap<UUID, SubjectDTO>();
		if (cmSubjects != null && cmSubjects.size() > 0) {
			for (int i = 0; i < cmSubjects.size(); i++) {
				deployASubject_mapItsQuestions(cmSubjects.get(i), null, subjects, questions, classDTO, createdBy);
			}
			return subjects;
		}
		return subjects;
	}
	
	/**
	 * Subjects keep the CM uid: an existing subject with that uid is reused, otherwise a new one
	 * is saved with that uid, the parent's uid and modifiedBy, so names and questions can be
	 * attached to it. Names are added only for languages the subject lacks, compared exactly, so
	 * existing names are not overwritten.
	 */
	private static void deployASubject_mapItsQuestions(Subject cmSubject,SubjectDTO parentSubjectDTO,
			                               Map<UUID, SubjectDTO> subjects,
			                               Map<UUID, QuestionDTO> questions, ClassDTO classDTO, UUID createdBy)throws ServiceProviderException {
		
		ISubjectServiceProvider subjectService = ServiceFactory.subjectService();
		ISubjectNameServiceProvider subjectNameService = ServiceFactory.subjectNameService();
		QuestionDTO quDTO;
						
		UUID subjectUid = cmSubject.uid.getVal();
		SubjectDTO subjectDTO = subjectService.getSubject(subjectUid);
		if(subjectDTO==null){
			subjectDTO = new SubjectDTO();
			subjectDTO.setUid(subjectUid);
			if(parentSubjectDTO!=null){
				subjectDTO.setParentUid(parentSubjectDTO.getUid());
			}
			if(cmSubject.modifiedBy!=null){
				subjectDTO.setModifiedBy(cmSubject.modifiedBy.getVal());
			}
			subjectService.saveSubject(subjectDTO); // save in DB so can add names, questions
		}
		
		List<Name> cmSubjectNames = cmSubject.names;
		if(cmSubjectNames!=null&&cmSubjectNames.size()>0){
			// The stored name list is read once, so names saved in this loop are not in it;
			// repeated languages within the CM were already rejected by checkSubjectNames.
			List<SubjectNameDTO> subjectNames = subjectDTO.getNames();
			for(Name cmSubjectName : cmSubjectNames){
				String lang = cmSubjectName.getLanguage();
				boolean isNewLang = true;
				for(SubjectNameDTO subjectName : subjectNames){
					if(subjectName.getLanguage().equals(lang)){
						isNewLang = false;
						break;
					}
				}
				if(isNewLang){
					SubjectNameDTO subjectName = new SubjectNameDTO();
					subjectName.setSubjectUid(subjectUid);
					subjectName.setName(cmSubjectName.getText());
					subjectName.setLanguage(cmSubjectName.getLanguage());
					if(cmSubjectName.getModifiedBy()!=null){
						subjectName.setModifiedBy(cmSubjectName.getModifiedBy().getVal());
					}
					subjectNameService.save(subjectName);
				}
			}
		}
		
		subjects.put(subjectUid, subjectDTO);
		
		List<UUID> quesUids = new Vector<UUID>();
		if(cmSubject.questionUids!=null && (quesUids = UID.toUUIDs(cmSubject.questionUids)).size()>0){
			for (int i = 0; i < quesUids.size(); i++) {
				UUID quesUid = quesUids.get(i);
				quDTO = questions.get(quesUid);
				if(quDTO!=null){
					// The question's header, not the revision, is linked to the subject.
					subjectService.addQuestionToSubject(quDTO.getQuestionHeader(),subjectDTO, createdBy);
				}
			}
		}
		
		Vector<Subject> subSubjects = cmSubject.subjects;
		if(subSubjects!=null && subSubjects.size()>0){
			for (int i = 0; i < subSubjects.size(); i++) {
				deployASubject_mapItsQuestions(subSubjects.get(i),subjectDTO,subjects,questions,classDTO,createdBy);
			}
		}
	}
	
	/**
	 * Each assignment is deployed against the saved question map; once the loop has saved every
	 * one, each saved assignment's advanced policy is updated from its prerequisites.
	 */
	private static Map<UUID, Assignment> deployAssignments(Vector<Asgmt> cmAssignments,Map<UUID, QuestionDTO> questions,
															ClassConf classConf, UUID createdBy)throws ServiceProviderException {
		Map<UUID, Assignment> assignments = new HashMap<UUID, Assignment>();
		if(cmAssignments!=null && cmAssignments.size()>0){
			for(int i = 0; i < cmAssignments.size(); i++){
				deployAnAssignment(cmAssignments.get(i),assignments,questions,classConf,createdBy);
			}
		}
		for(Assignment newAssignment : assignments.values()){
			classConf.updateAdvancedPolicyFromPrerequ(newAssignment,true);
		}
		return assignments;
	}

	/**
	 * Builds an Assignment or an AdaptiveAssignment from the Asgmt and the saved question map. One
	 * that already has a content id is updated, any other is added to the class, with the save
	 * synchronized on classConf. An AssignmentSaveException skips the assignment, so it is left
	 * out of the map, and group links and web files that refer to it are skipped too.
	 */
	private static void deployAnAssignment(Asgmt asgmt,Map<UUID, Assignment> assignments,Map<UUID, QuestionDTO> questions, ClassConf classConf, UUID createdBy) {
		
		Object assignment;
		UUID asgmtUid = asgmt.uid.getVal();
		if(!Boolean.valueOf(asgmt.adaptive)){
			assignment = Assignment.loadFrom(classConf, null, asgmt, questions);
		}else{
			assignment = AdaptiveAssignment.loadFrom(classConf, null, asgmt, questions);
		}
		synchronized(classConf){
			try{
				if(((Assignment)assignment).getContentId()>0){
					classConf.updateAssignment((Assignment)assignment,true,createdBy);
				}else{
					classConf.addAssignment((Assignment)assignment,true, createdBy);
				}
				assignments.put(asgmtUid, (Assignment)assignment);
			}catch(ClassConf.AssignmentSaveException e){
				//the assignment could not be saved and is skipped
			}
		}
	}
	
	/**
	 * Creates or updates each author by uid, overwriting display name, instance uid and default
	 * school.
	 */
	private static void deployAuthors(Vector<Author> cmAuthors) throws ServiceProviderException{
		IAuthorServiceProvider authorService = ServiceFactory.authorService();
		if(cmAuthors!=null && cmAuthors.size()>0){
			for(Author author : cmAuthors){
				UUID uid = author.uid.getVal();
				AuthorDTO authorDTO = authorService.getAuthor(uid);
				if(authorDTO==null){
					authorDTO = new AuthorDTO();
					authorDTO.setUid(uid);
				}
				authorDTO.setDisplayName(author.displayName.trim());
				authorDTO.setInstanceUid(author.instanceUid.getVal());
				authorDTO.setDefaultSchool(author.defaultSchool.getVal());
				authorService.saveAuthor(authorDTO);
			}
		}
	}
	
	/**
	 * Creates or updates each school by uid; the name is always overwritten, the parent only when
	 * the CM gives one.
	 */
	private static void deploySchools(Vector<School> cmSchools) throws ServiceProviderException{
		ISchoolServiceProvider schoolService = ServiceFactory.schoolService();
		if(cmSchools!=null && cmSchools.size()>0){
			for(School school : cmSchools){
				UUID uid = school.uid.getVal();
				SchoolDTO schoolDTO = schoolService.getSchool(uid);
				if(schoolDTO==null){
					schoolDTO = new SchoolDTO();
					schoolDTO.setUid(uid);
				}
				schoolDTO.setName(school.name.getText().trim());
				if(school.parentUid!=null){
					schoolDTO.setParentUid(school.parentUid.getVal());
				}
				schoolService.saveSchool(schoolDTO);
			}
		}
	}

	/**
	 * For each zip entry, the first Folder whose URI path is a prefix of the entry decides it;
	 * entries matching no Folder are not extracted. Import paths are rewritten to the saved
	 * element's uid, e.g. "web_folders/ImportedQuestions/U/img/a.png" with U saved as V is
	 * extracted as "web_folders/ImportedQuestions/V/img/a.png". ManageModules.getWebFolder gives
	 * the target location in the class.
	 */
	private static void deployWebResources(Vector<Folder> folders, 
										   Map<UUID, QuestionDTO> questions, 
										   Map<UUID, Assignment> assignments,
										   Map<UUID, QuestionGroupDTO> groups,
										   ZipUnpacker zunpack,
										   ClassConf cc) throws ServiceProviderException {
		
		String targetWebfile;
		File target;
		
		for (String webfile : zunpack.getEntries()) {
			targetWebfile = webfile;
			for (Folder folder : folders) {
				try {
					if (webfile.startsWith(new URI(folder.uri.trim()).getPath())) {
						//edit the webfile that is unpacked to match saved objects
						if(webfile.startsWith("web_folders/ImportedQuestions/") || webfile.startsWith("web_folders/ImportedAssignments/") || webfile.startsWith("web_folders/ImportedGroups/")){
							// n0 is the index just after the second slash, so importUidStr is the
							// third path segment, the element uid.
							int n0 = 1 + webfile.indexOf("/", 1 + webfile.indexOf("/"));
							int n = webfile.indexOf("/", n0);
							String importUidStr = webfile.substring(n0, n);
							try{
								UUID importUid = UUID.fromString(importUidStr);
								String persistedUid = null;
								if(webfile.startsWith("web_folders/ImportedQuestions/")){
									if(questions.get(importUid)!=null) persistedUid = questions.get(importUid).getUid().toString();
								}else if(webfile.startsWith("web_folders/ImportedAssignments/")){
									if(assignments.get(importUid)!=null) persistedUid = assignments.get(importUid).getContent().getUid().toString();
								}else{
									if(groups.get(importUid)!=null) persistedUid = groups.get(importUid).getUid().toString();
								}
								if(persistedUid==null){
									//the owning element was not deployed; its webfile is skipped
									break;
								}
								// replaceFirst reads importUidStr as a regex; a string
								// UUID.fromString accepted holds only hex digits and hyphens, so
								// it matches literally.
								targetWebfile = webfile.replaceFirst(importUidStr, persistedUid);
							}catch(IllegalArgumentException e){
								// An import segment that is not a UUID moves on to the next Folder
								// instead of extracting with this one.
								continue;
							}
						}
						//extract the webfile

						target = ManageModules.getWebFolder(cc, new URI(targetWebfile));
						zunpack.extractTo(target, webfile);
						break;
					}
				} catch (Exception ex) {
					// Any failure, including an invalid Folder URI or an extraction error, stops
					// the deploy with the entry name in the message.
					throw new ServiceProviderException(MessageUtils.getMessage("ManageModules.Error.UnpackingWebResource") + webfile + " --- "+ ex.getMessage(), ex);
				}
			}
		}
	}	
	
	private static ArrayList<UUID> uidsFromQuestionDTOs(List<QuestionDTO> questions) throws ServiceProviderException {
		ArrayList<UUID> qUids = new ArrayList<UUID>();
		if (questions != null && questions.size() > 0) {
			for (QuestionDTO question : questions) {
				qUids.add(question.getUid());
			}
			return qUids;
		}
		return qUids;
	}
	
	/**
	 * Only root-level CM groups are examined; ones that were not deployed, such as the reserved
	 * group, are left out and keep their uid.
	 */
	private static ArrayList<UUID> uidsFromRootGroups(List<Group> cmGroups,Map<UUID, QuestionGroupDTO> deployedGroups) throws ServiceProviderException {
		ArrayList<UUID> groupUids = new ArrayList<UUID>();
		QuestionGroupDTO grpDTO;
		UUID deployedUid;
		if (cmGroups != null && cmGroups.size() > 0) {
			for (Group cmGroup : cmGroups) {
				if((grpDTO=deployedGroups.get(cmGroup.uid.getVal()))!=null){
					deployedUid = grpDTO.getUid();
					groupUids.add(deployedUid);
					cmGroup.uid.setVal(deployedUid); // POJO is updated so there are no dangling UIDs
				}
			}
			return groupUids;
		}
		return groupUids;
	}

	/**
	 * Replaces each deployed Asgmt's UID object with one holding the saved content uid;
	 * assignments that were not deployed keep theirs.
	 */
	private static ArrayList<UUID> uidsFromAssignments(List<Asgmt> cmAssignments, Map<UUID, Assignment> deployedAssignments) throws ServiceProviderException{
		ArrayList<UUID> assignmentUids = new ArrayList<UUID>();
		Assignment assignment;
		UUID deployedUid;
		if(cmAssignments!=null && cmAssignments.size()>0){
			for(Asgmt cmAsgmt : cmAssignments) {
				if((assignment=deployedAssignments.get(cmAsgmt.uid.getVal()))!=null){
					deployedUid = assignment.getContent().getUid();
					assignmentUids.add(deployedUid);
					cmAsgmt.uid = new UID(deployedUid); // POJO is updated so there are no dangling UIDs
				}
			}
			return assignmentUids;
		}
		return assignmentUids;
	}
	
	// CM TRIMMING
	
	public static void groupCMQuestionsNotInCMGroups(CM cm){ 
				
		// Collects every question uid referenced by a group at any depth, then puts the remaining
		// questions into a new reserved group appended after the root groups. When every question
		// is grouped, no group is added, although an empty questionGroups Vector may have been
		// created. The new group reuses the questions' UID objects.
		if (cm.questions != null && cm.questions.size() > 0) {
			Set<UUID> qUids = new HashSet<UUID>();
			
			if(cm.questionGroups != null && cm.questionGroups.size()>0){
				for(Group group:cm.questionGroups){
					addGroupQuestionUids(group,qUids);
				}
			}
			
			if(cm.questionGroups==null){
				cm.questionGroups = new Vector<Group>();
			}
			Group noGroupGroup = new Group();
			noGroupGroup.uid = new UID(QUESTIONS_NOT_IN_GROUPS_GROUPUID);
			noGroupGroup.name = new Name("(Questions Not in Groups)");
			noGroupGroup.description = "Questions not belonging to any group.";
			noGroupGroup.questionUids = new Vector<UID>();
			for(Ques ques:cm.questions){
				if(!qUids.contains(ques.uid.getVal())){
					noGroupGroup.questionUids.add(ques.uid);
				}
			}
			if(noGroupGroup.questionUids.size()>0){
				cm.questionGroups.add(noGroupGroup);
			}
		}
	}
	
	private static void addGroupQuestionUids(Group group, Set<UUID> qUids){
		if(group.questionUids!=null && group.questionUids.size()>0){
			for(UID uid : group.questionUids){
				qUids.add(uid.getVal());
			}
		}
		if(group.groups!=null && group.groups.size()>0){
			for(Group subGroup : group.groups){
				addGroupQuestionUids(subGroup, qUids);
			}
		}
	}
	
	/**
	 * Trims the CM before deploy to the groups, assignments and web resources selected
	 * in the cgi properties ("qb_0_i", "as_0_i", "wf_0_i"), keeping only the questions
	 * of the selected groups and assignments.
	 * @param cm
	 * @param cc
	 * @param cgi
	 */
	public static void trimPreDeploy(CM cm, ClassConf cc, CGIProperties cgi) {
		// Selection is by position: "qb_0_<i>" for root group i, "as_0_<i>" for assignment i and
		// "wf_0_<k>" for the k-th web resource outside the import folders. Groups go first because
		// a kept group sets "as_0_<i>" for its assignments, so those survive the assignment pass
		// even when not ticked. Questions survive only when a kept group or assignment references
		// them.
		List<Object> nul = Arrays.asList(new Object[1]);
		Set<String> keeperQuestions = new HashSet<String>();
		
		//Trim Questions and Assignments to Upload through Groups.
		if (cm.questionGroups != null && cm.questionGroups.size() > 0) {
			for(int i=0; i < cm.questionGroups.size(); i++){
				if(cgi.getProperty("qb_0_" + i)==null){
					cm.questionGroups.set(i, null);
				}else{
					// Passes cm.assignments before any of them is nulled, so the indexes found
					// match the "as_0_<i>" keys read in the next pass.
					addQuesUidsFromGroupTree(cm.questionGroups.get(i),keeperQuestions, cm.assignments, cgi);
				}
			}
			cm.questionGroups.removeAll(nul);
		}
		
		if(cm.assignments != null && cm.assignments.size()>0){
			for(int i=0; i<cm.assignments.size(); i++){
				if(cgi.getProperty("as_0_" + i)==null){
					cm.assignments.set(i, null);
				}else{
					addQuesUidsFromAsgmt(cm.assignments.get(i),keeperQuestions);
				}
			}
			cm.assignments.removeAll(nul);
		}
		if(cm.questions != null && cm.questions.size()>0){
			for(int i=0; i<cm.questions.size(); i++){
				Ques ques = cm.questions.get(i);
				// A question with a missing uid is always dropped.
				if(ques.uid == null || ques.uid.getVal()==null  || !keeperQuestions.contains(ques.uid.getVal().toString())){
					cm.questions.set(i, null);
				}
			}
			cm.questions.removeAll(nul);
		}
		
		if(cm.webResources != null && cm.webResources.size()>0){
			int i=0;
			Folder wr;
			for(int j=0; j<cm.webResources.size(); j++){
				wr = cm.webResources.get(j);
				// i counts only resources outside the import folders, and the && short-circuit
				// increments it only for them, while import folders are kept. Example: with
				// [ImportedQuestions folder, A, B], A is checked against "wf_0_0" and B against
				// "wf_0_1".
				if(!(wr.uri.startsWith("web_folders/ImportedQuestions/") || wr.uri.startsWith("web_folders/ImportedAssignments/") || wr.uri.startsWith("web_folders/ImportedGroups/"))&&cgi.getProperty("wf_0_" + i++)==null){
					cm.webResources.set(j, null);
				}
			}
			cm.webResources.removeAll(nul);
		}
	}
	
	/**
	 * Collects the question uids of the group and its subgroups, and marks the
	 * assignments of the group tree as selected in the cgi properties.
	 * @param group
	 * @param quesUids
	 * @param cmAsgmts  the list of assignments in the CM, used to get the index of an assignment uid of the group.
	 * @param cgi
	 */
	private static void addQuesUidsFromGroupTree(Group group, Set<String> quesUids, List<Asgmt> cmAsgmts, CGIProperties cgi) {
		// Question uids are collected as strings so they can be compared with the string form used
		// in trimPreDeploy.
		if(group.questionUids!=null && group.questionUids.size()>0){
			for(UID uid : group.questionUids){
				if(uid!=null&&uid.getVal()!=null){
					quesUids.add(uid.getVal().toString());
				}
			}
		}
		// Finds each of the group's assignment uids in the CM list by linear search and marks that
		// index as selected in cgi; uids not in the list are ignored.
		if(group.assignmentUids != null && group.assignmentUids.size()>0 && cmAsgmts != null && cmAsgmts.size() > 0){
			for(UID uid : group.assignmentUids){
				if(uid != null && uid.getVal() != null){
					int i=0;
					Asgmt asgmt;
					for(; i < cmAsgmts.size(); i++){
						asgmt = cmAsgmts.get(i);
						if(asgmt!=null&&asgmt.uid!=null&&asgmt.uid.getVal().equals(uid.getVal())){
							break;
						}
					}
					if(i < cmAsgmts.size()){
						cgi.setProperty("as_0_" + i, "true");
					}
				}
			}
		}
		if(group.groups!=null && group.groups.size()>0){
			for(Group subGroup : group.groups){
				addQuesUidsFromGroupTree(subGroup, quesUids, cmAsgmts, cgi);
			}
		}
	}

	/**
	 * Collects question uids from the assignment's own question groups and from every branch's
	 * question groups, skipping null groups and refs without a uid.
	 */
	private static void addQuesUidsFromAsgmt(Asgmt asgmt, Set<String> quesUids) {
		
		if(asgmt.questionGroups!=null&&asgmt.questionGroups.size()>0){
			for(AsgmtQuesGroup asgmtQuesGroup : asgmt.questionGroups){
				if(asgmtQuesGroup!=null&&asgmtQuesGroup.questions!=null&&asgmtQuesGroup.questions.size()>0){
					for(QuesRef quesRef : asgmtQuesGroup.questions){
						if(quesRef.uid!=null&&quesRef.uid.getVal()!=null){
							quesUids.add(quesRef.uid.getVal().toString());
						}
					}
				}
			}	
		}
		
		if(asgmt.branches!=null&&asgmt.branches.size()>0){
			for(AsgmtBranch asgmtBranch : asgmt.branches){
				if(asgmtBranch.questionGroups!=null&&asgmtBranch.questionGroups.size()>0){
					for(AsgmtQuesGroup asgmtQuesGroup : asgmtBranch.questionGroups){
						if(asgmtQuesGroup!=null&&asgmtQuesGroup.questions!=null&&asgmtQuesGroup.questions.size()>0){
							for(QuesRef quesRef : asgmtQuesGroup.questions){
								if(quesRef.uid!=null&&quesRef.uid.getVal()!=null){
									quesUids.add(quesRef.uid.getVal().toString());
								}
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Trims the CM after deploy: questions, subjects, authors and schools are
	 * removed, groups lose their contents, assignments keep only uid, name and
	 * description, and web resources of imported elements are removed.
	 * @param cm CM POJO to be trimmed
	 */
	public static void trimPostDeploy(CM cm) {
		
		cm.questions = null; 
		cm.subjects = null;
		cm.authors = null;
		cm.schools = null;
		
		// Only root groups are cleared; their child groups are dropped with them.
		if(cm.questionGroups!=null && cm.questionGroups.size()>0){
			for(Group group : cm.questionGroups){
				group.groups = null;
				group.questionUids = null;
				group.assignmentUids = null;
			}
		}	
		
		Asgmt asgmt;
		if(cm.assignments != null && cm.assignments.size()>0){
			for(int i=0; i<cm.assignments.size(); i++){
				asgmt = cm.assignments.get(i);
				// Each Asgmt is replaced by a new one built from its uid value, name text and
				// description, so all other content is dropped; this needs every assignment to
				// have a uid and a name.
				asgmt = new Asgmt(asgmt.uid.getVal(), asgmt.name.getText(), asgmt.description);
				cm.assignments.setElementAt(asgmt, i);
			}
		}
		
		if(cm.webResources != null && cm.webResources.size()>0){
			Folder wr;
			for(int i=0; i<cm.webResources.size(); i++){
				wr = cm.webResources.get(i);
				// Folders under the import folders are dropped; the others stay in the CM.
				if(wr.uri.startsWith("web_folders/ImportedQuestions/") || wr.uri.startsWith("web_folders/ImportedAssignments/") || wr.uri.startsWith("web_folders/ImportedGroups/")){
					cm.webResources.set(i, null);
				}
			}
			List<Object> nul = Arrays.asList(new Object[1]);
			cm.webResources.removeAll(nul);
		}
	}
	
	/**
	 * Regenerates the CM from the questions, groups, assignments and web resources
	 * of it that are found in the class of cc.
	 * @param cm
	 * @param cc
	 * @throws ServiceProviderException
	 * @throws UnknownModeException
	 * @throws InitException
	 * @throws IOException
	 */
	public static void regenerate(CM cm,ClassConf cc) throws ServiceProviderException, UnknownModeException, InitException, IOException {		
		
		// Classify Questions, Groups, Assignments and Resources.
		List<QuestionDTO> qDTOs1 = new ArrayList<QuestionDTO>();
		// Rebuilds the CM from what its class still holds: found questions, found top-level
		// groups, found assignments and installed web folders. Groups are expanded first, with
		// their assignments, then all assignments, then all questions with subjects, authors and
		// schools, and finally web resources are rescanned from the rebuilt elements and merged
		// with the found folders. Each CM list is nulled before its add step because those steps
		// only replace a list when they have something to add, so a stale list would otherwise
		// survive.
		if (cm.questions != null && cm.questions.size() > 0) {
			QuestionsSplit quesSplit = categorizeCMQuestions(cm.questions,cc);
			if (quesSplit.getFoundQuestions() != null && quesSplit.getFoundQuestions().size() > 0) {
				qDTOs1 = quesSplit.getFoundQuestions();
			}
		}

		List<QuestionGroupDTO> groupDTOs = new ArrayList<QuestionGroupDTO>();
		if (cm.questionGroups != null && cm.questionGroups.size() > 0) {
			GroupsSplit groupSplit = categorizeCMGroups(cm.questionGroups,cc);
			if (groupSplit.getTopGroups() != null 
					&& groupSplit.getTopGroups().size() > 0) {
				groupDTOs = groupSplit.getTopGroups();
			}
		}
		
		List<AssignmentDTO> aDTOs1 = new ArrayList<AssignmentDTO>();
		if(cm.assignments!=null && cm.assignments.size()>0){
			AssignmentsSplit assignmentsSplit = categorizeCMAssignments(cm.assignments,cc);
			if(assignmentsSplit.getFoundAssignments()!=null && assignmentsSplit.getFoundAssignments().size()>0){
				aDTOs1 = assignmentsSplit.getFoundAssignments();
			}
		}
		
		List<Folder> webResources1 = new ArrayList<Folder>();
		if (cm.webResources != null && cm.webResources.size() > 0) {
			WebResourcesSplit wrSplit = categorizeCMWebResources(cm.webResources,cc);
			if(wrSplit.getFoundWebResources()!=null && wrSplit.getFoundWebResources().size()>0){
				webResources1 = wrSplit.getFoundWebResources();
				// Found folders are turned from "web_folders/..." into paths under the class's
				// relative public html URL, matching what the rescan produces for references.
				prepareUserSelectedFoldersForExport(webResources1,cc);
			}
		}
		
		// Finish Question Groups.
		cm.questionGroups = null;
		// Expands groups with their assignments and no privacy limit; cc is passed so the reserved
		// group can be expanded into the class's ungrouped questions.
		Object [] asgnsAndQstnsInGrps = addGroupsToCM(cm, groupDTOs, true, null, cc);
		    
		List<QuestionDTO> qDTOs2 = (List<QuestionDTO>)asgnsAndQstnsInGrps[0];
		List<AssignmentDTO> aDTOs2 = (List<AssignmentDTO>)asgnsAndQstnsInGrps[1];
		    
		// Finish Assignments.
		Set<AssignmentDTO> allassignments = new LinkedHashSet<AssignmentDTO>(aDTOs1);
		allassignments.addAll(aDTOs2);
		List<AssignmentDTO> assignmentDTOs = new ArrayList<AssignmentDTO>(allassignments);
		 
		cm.assignments = null;
		List<QuestionDTO> qDTOs3 = addAssignmentsToCM(cm, assignmentDTOs);
		    
		// Finish Questions and tidy.
		Set<QuestionDTO> allquestions = new HashSet<QuestionDTO>(qDTOs1); // to avoid duplicate questions
		allquestions.addAll(qDTOs2);
		allquestions.addAll(qDTOs3);
		List<QuestionDTO> questionDTOs = new ArrayList<QuestionDTO>(allquestions);
		
		tidyQuestionDTOsForCM(questionDTOs);
		 
		// Repopulate the CM.
		cm.questions = null;
		cm.subjects = null;
		cm.authors = null;
		cm.schools = null;
		addQuestionsAndTheirAuthorsSchoolsSubjectsToCM(cm, questionDTOs);
		    
		// Finish Resources.
		List<Folder> webResources2 = findResourcesInCM(cm,false);
		// Rescan with seamless sharing off, then merge with the found folders by Folder equality.
		Set<Folder> allWebResources = new HashSet<Folder>(webResources1); // to avoid duplicate resources
		allWebResources.addAll(webResources2);
		List<Folder> webResources = new ArrayList<Folder>(allWebResources);
		
		// Prunes nesting across the merged list, since a found folder may contain a rescanned one.
		clearRedundancies(webResources);
		
		cm.webResources = null;
		addResourceRefsToCM(cm, webResources);
	}

	/**
	 * Replaces the "web_folders/" prefix with the class's relative public html URL ending in "/",
	 * so "web_folders/img" becomes "<publicHtml>/img".
	 */
	private static void prepareUserSelectedFoldersForExport(List<Folder> webResources,ClassConf cc)throws IOException{
		String publicHtmlURL = cc.getRelativePublicHtmlURLString();
		publicHtmlURL = publicHtmlURL.endsWith("/")?publicHtmlURL:publicHtmlURL+"/";
		
		if(webResources!=null&&webResources.size()>0){
			for(Folder wr : webResources){
				// A bare "web_folders" gets a slash first so the replacement below also matches
				// it, giving "<publicHtml>/".
				wr.uri = wr.uri.equals("web_folders")?"web_folders/":wr.uri;
				wr.uri = wr.uri.replaceFirst("web_folders/", publicHtmlURL);
			}
		}
		
	}

	/** helper to regenerate **/
	
	public static QuestionsSplit categorizeCMQuestions(Vector<Ques> cmQuestions, ClassConf cc) throws ServiceProviderException {
		// A question is found when its header exists and the current revision's author id is in
		// the class's ancestor id list; anything else, including any exception during lookup, puts
		// the Ques in the missing list.
		IQuestionHeaderServiceProvider questionHeaderService = ServiceFactory.questionHeaderService();
		List<Long> classUpline = Arrays.asList(SystemConf.getClassAncestorIds(cc.getClassDTO()));
		List<QuestionDTO> foundQuestions = new ArrayList<QuestionDTO>();
		List<Ques> missingQuestions = new ArrayList<Ques>();
		for (Ques ques : cmQuestions) {
			try {
				UUID uid = ques.uid.getVal();
				QuestionHeaderDTO questionHeader = questionHeaderService.getQuestionHeader(uid);
				QuestionDTO questionDTO;
				if (questionHeader != null && classUpline.contains((questionDTO = questionHeader.getCurrentRevision() ).getAuthorId())) {
					foundQuestions.add(questionDTO);
				} else {
					missingQuestions.add(ques);
				}
			} catch (Exception e) {
				missingQuestions.add(ques);
			}
		}
		return new QuestionsSplit(foundQuestions, missingQuestions);
	}

	public static AssignmentsSplit categorizeCMAssignments(Vector<Asgmt> cmAsgmts, ClassConf cc) throws ServiceProviderException {
		IAssignmentServiceProvider assignmentService = ServiceFactory.assignmentService();
		List<AssignmentDTO> foundAssignments = new ArrayList<AssignmentDTO>();
		List<Asgmt> missingAssignments = new ArrayList<Asgmt>();
		for (Asgmt asgmt : cmAsgmts) {
			try {
				UUID astUid = asgmt.uid.getVal();
				AssignmentDTO astDto = new AssignmentDTO();
				astDto.setUid(astUid);
				// The id lookup is limited to cc's class; 0 means the assignment is not there,
				// otherwise the DTO is reloaded by that id.
				long astId = assignmentService.getAssignmentIdByUidInClass(astDto, cc.getClassId());
				
				if(astId==0){
					missingAssignments.add(asgmt);
					continue;
				}else{
					astDto = assignmentService.findById(astId);
				}
				
				foundAssignments.add(astDto);
			} catch (Exception e) {
				missingAssignments.add(asgmt);
			}
		}
		return new AssignmentsSplit(foundAssignments, missingAssignments);

	}
		
	/**
	 * Groups are found when they exist and their creator is the class or one of its ancestors; the
	 * reserved uid gets a DTO built from the CM's name and description, as it is not stored. A
	 * found group is a descendant when any group along its getParent chain is also found,
	 * otherwise it is a top group; if A and its grandchild C are found but B is not, C is still a
	 * descendant of A. Top group order follows the HashMap.
	 */
	public static GroupsSplit categorizeCMGroups(Vector<Group> cmGroups, ClassConf cc) throws ServiceProviderException {
		IQuestionGroupServiceProvider questionGroupService = ServiceFactory.questionGroupService();
		Long[] classUplineArray = SystemConf.getClassAncestorIds(cc.getClassDTO());		
		List<Long> classUpline = Arrays.asList(classUplineArray);
		
		Map<UUID, QuestionGroupDTO> foundGroups = new HashMap<UUID, QuestionGroupDTO>();
		List<QuestionGroupDTO> topGroups = new ArrayList<QuestionGroupDTO>();
		List<QuestionGroupDTO> descendants = new ArrayList<QuestionGroupDTO>();
		List<Group> missingGroups = new ArrayList<Group>();
		
		for (Group group : cmGroups) {
			try {
				UUID uid = group.uid.getVal();
				QuestionGroupDTO groupDTO;
				
				if(!uid.equals(QUESTIONS_NOT_IN_GROUPS_GROUPUID) ){
					if((groupDTO = questionGroupService.getGroup(uid))!=null && classUpline.contains(groupDTO.getCreatorId())){
						foundGroups.put(uid,groupDTO);
					}else{
						missingGroups.add(group);
					}
				}else{
					//the "questions not in groups" group only exists in the CM; build a DTO for it
					groupDTO = new QuestionGroupDTO();
					groupDTO.setUid(uid);
					groupDTO.setName(group.name.getText());
					groupDTO.setDescription(group.description);
					
					foundGroups.put(uid, groupDTO);
				}				
			} catch (Exception e) {
				missingGroups.add(group);
			}
		}
		
		if (foundGroups.size() > 0) {
			QuestionGroupDTO parentGroup;
			Iterator<Map.Entry<UUID, QuestionGroupDTO>> itr = foundGroups.entrySet().iterator();
			Map.Entry<UUID, QuestionGroupDTO> groupEntry;
			while (itr.hasNext()) {
				groupEntry = itr.next();
				boolean isTopGroup = true;
				//the "questions not in groups" group is always a top group
				if(!groupEntry.getValue().getUid().equals(QUESTIONS_NOT_IN_GROUPS_GROUPUID)){
					// Walks up all ancestors, not only the direct parent, stopping at the first
					// found one.
					parentGroup = groupEntry.getValue().getParent();
					while (parentGroup != null) {
						if (foundGroups.get(parentGroup.getUid()) != null) {
							descendants.add(groupEntry.getValue());
							isTopGroup = false;
							break;
						} else {
							parentGroup = parentGroup.getParent();
						}
					}
				}					
				if (isTopGroup) {
					topGroups.add(groupEntry.getValue());
				}
			}
		}
		return new GroupsSplit(topGroups, descendants, missingGroups);
	}

	/** 
	 * Splits the web resources of a CM into those whose URI (without a trailing "/")
	 * is one of the web folders of the class of cc, and the missing ones.
	 * 
	 * @param cmWebResources
	 * @param cc
	 * @return the found and missing web resources
	 */
	public static WebResourcesSplit categorizeCMWebResources(Vector<Folder> cmWebResources, ClassConf cc){
		// The trailing slash is removed from the Folder itself before the exact comparison, so
		// found Folders keep the trimmed uri; a uri that java.net.URI rejects goes to the missing
		// list unchanged.
		List<String> installedWebFolders = cc.getWebFolderNames();
		List<Folder> foundWRs = new ArrayList<Folder>();
		List<Folder> missingWRs = new ArrayList<Folder>();
		
		for (Folder folder : cmWebResources) {
			boolean installed = false;
			try {
				new URI(folder.uri);
				
				if(folder.uri.endsWith("/")){
					folder.uri = folder.uri.substring(0, folder.uri.length()-1);
				}
				
				for (String installedFolder : installedWebFolders) {
					if (folder.uri.equals(installedFolder)) {
						foundWRs.add(folder);
						installed = true;
						break;
					}
				}
			} catch (Exception e) {
			}
			if (!installed) {
				missingWRs.add(folder);
			}
		}
		return new WebResourcesSplit(foundWRs, missingWRs);
	}
	
	/**
	 * Sorts by uri with '/' replaced by '\0', so a folder is followed directly by everything below
	 * it: "a/b", "a/b/c" then "a/b-x", where plain comparison would put "a/b-x" between them
	 * because '-' is less than '/'. The walk then keeps the last folder seen and nulls any later
	 * uri equal to it or below it, e.g. "a/b/" after "a/b" is removed. Folder uris lose a trailing
	 * slash in place when they become the current folder.
	 */
	private static void clearRedundancies(List<Folder> webResources) {
		Collections.sort(webResources, new Comparator<Folder>(){
			public int compare(Folder f1, Folder f2){
				return f1.uri.replace('/', '\0').compareTo(f2.uri.replace('/', '\0'));
			}
		});
		
		// remove any uri that starts with dir from the set, 
		// and set dir to the next directory
		Folder dir = null;
		for(int i=0; i<webResources.size(); i++){
			Folder webResource = webResources.get(i);
			if(dir != null){
				// Files that are not below the current folder are kept and do not change the
				// current folder.
				if (webResource.uri.equals(dir.uri) || webResource.uri.startsWith(dir.uri + "/")) {
					// remove the file from the set
					webResources.set(i, null);
				}else if(isFolder(webResource.uri)){
					// set the dir pointer
					if(webResource.uri.endsWith("/")){
						webResource.uri = webResource.uri.substring(0, webResource.uri.length()-1);
					}
					dir = webResource;
				}
				
			}else{
				if(isFolder(webResource.uri)){
					// set the dir pointer
					if(webResource.uri.endsWith("/")){
						webResource.uri = webResource.uri.substring(0, webResource.uri.length()-1);
					}
					dir = webResource;
				}
			}
		}
		// removeAll with a list holding null strips every nulled slot at once.
		List<Object> l = new ArrayList<Object>();
		l.add(null);
		webResources.removeAll(l);
	}
	
    /**
     * Returns the trimmed string, or null for null, empty or whitespace-only input, e.g. "  x "
     * gives "x" and "   " gives null.
     */
    public static String trimNullifyEmpty(String s){
        return s!=null&&s.trim().length()!=0?s.trim():null;
    }
	
	// CM XStream
	
	public static com.thoughtworks.xstream.XStream createCMXStream(){
		
		// Each call builds a fresh XStream. The replacer writes '$' in names as "__" and leaves
		// '_' unescaped.
		final XmlFriendlyReplacer replacer = new XmlFriendlyReplacer("__", "_");
		XStream xstream = new XStream(new XppDriver(replacer){
			// text is written as CDATA sections
			@Override
			public HierarchicalStreamWriter createWriter(Writer out) {
				// Every text node is wrapped in a CDATA section without escaping, which is why
				// tidyStringForCM strips "<![" and "]]>" from question text before export.
				return new PrettyPrintWriter(out, replacer) {
					@Override
					protected void writeText(QuickWriter writer, String text) {
						writer.write("<![CDATA[");
						writer.write(text);
						writer.write("]]>");
					}
				};
			}
		});
		// NO_REFERENCES writes a shared object as a full copy at each use and does not allow
		// cycles in the object graph.
		xstream.setMode(com.thoughtworks.xstream.XStream.NO_REFERENCES);
		
		// NONE first clears all allowed types; reading then accepts only nulls, primitives,
		// arrays, collections, maps, strings, UUIDs and classes under gateway.question.xml, so any
		// other class in a manifest fails the read.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypes(new Class[] { String.class, UUID.class });
		xstream.allowTypesByWildcard(new String[] { "gateway.question.xml.**" });
		
		// Aliases, attributes and implicit collections below fix the XML names, so changing any of
		// them changes the manifest format for both writing and reading.
		xstream.alias("courseModule", CM.class);
		
		xstream.registerConverter(new IDConverter()); 
		xstream.registerConverter(new UIDConverter());
		
		xstream.alias("uid", UID.class);
		xstream.useAttributeFor(Folder.class, "id");
		xstream.alias("folder", Folder.class);

		xstream.useAttributeFor(Mod.class, "id");
		xstream.alias("module", Mod.class);
	
		xstream.alias("name", Name.class);
		
		xstream.useAttributeFor(Subject.class, "uid");
		xstream.useAttributeFor(Subject.class, "modifiedBy");
		xstream.alias("subject", Subject.class);
		// Child subjects are written directly inside their parent element, without a wrapping list
		// element.
		xstream.addImplicitCollection(Subject.class, "subjects");
		
		xstream.useAttributeFor(Author.class, "uid");
		xstream.useAttributeFor(Author.class, "instanceUid");
		xstream.useAttributeFor(Author.class, "defaultSchool");
		xstream.alias("author", Author.class);
		
		xstream.useAttributeFor(School.class, "uid");
		xstream.useAttributeFor(School.class, "parentUid");
		xstream.alias("school", School.class);
		
		xstream.useAttributeFor(Group.class, "uid");
		xstream.useAttributeFor(Group.class, "modifiedBy");
		xstream.registerConverter(new QuesIDsConverter());
		xstream.alias("group", Group.class);
		// Child groups are written directly inside their parent element, without a wrapping list
		// element.
		xstream.addImplicitCollection(Group.class, "groups");
		
		xstream.useAttributeFor(Ques.class, "uid");
		xstream.useAttributeFor(Ques.class, "modifiedBy");
		xstream.useAttributeFor(Ques.class, "school");
		xstream.useAttributeFor(Ques.class, "language");
		xstream.registerConverter(new NameConverter());
		xstream.registerConverter(new AnswerConverter());
		xstream.registerConverter(new ChoiceConverter());
		xstream.registerConverter(new ChoiceCommentConverter());
		xstream.registerConverter(new DefConverter());
		xstream.registerConverter(new RegionConverter());
		xstream.registerConverter(new ListAnswerConverter());
		xstream.registerConverter(new ListCreditConverter());
		xstream.registerConverter(new DisplayConverter());
		xstream.registerConverter(new BlankConverter());
		xstream.registerConverter(new ParamConverter());
		xstream.registerConverter(new GraderConverter());
		xstream.registerConverter(new AxesConverter());
		xstream.alias("question", Ques.class);
		xstream.alias("part", Part.class);
		xstream.alias("hint", Hint.class);
		xstream.alias("choice", Choice.class);
		xstream.alias("comment", ChoiceComment.class);
		xstream.alias("match", Match.class);
		xstream.alias("def", Def.class);
		xstream.alias("region", Region.class);
		xstream.alias("answer", ListAnswer.class);
		xstream.alias("credit", ListCredit.class);
		xstream.alias("blank", Blank.class);
		xstream.alias("param", Param.class);
		xstream.alias("table", UnitsTable.class);
		xstream.alias("palette", Palette.class);
		xstream.alias("section", Section.class);
		// Grader's graderClass field is written as the element "class".
		xstream.aliasField("class", Grader.class, "graderClass");
		
		xstream.useAttributeFor(Asgmt.class, "uid");
		xstream.useAttributeFor(Asgmt.class, "modifiedBy");
		xstream.alias("assignment", Asgmt.class);
		xstream.alias("aqGroup", AsgmtQuesGroup.class);
		xstream.alias("assignmentBranch", AsgmtBranch.class);
		xstream.alias("abqGroup", AsgmtBranchQuesGroup.class);
		xstream.useAttributeFor(QuesRef.class, "uid");
		xstream.alias("qRef", QuesRef.class);
			
		return xstream;
	}
	
	// CM UTILS 
	
    public static class UnclosableInputStream extends InputStream{
    	
    	/**
    	 * Forwards single-byte reads only, so bulk reads go byte by byte through InputStream's
    	 * default methods; close does nothing, leaving the wrapped stream open for the caller.
    	 */
    	private InputStream in;
    	public UnclosableInputStream(InputStream in){
    		this.in = in;
    	}
    	public int read() throws IOException {
    		return in.read();
    	}
    	public void close(){
    		
    	}
    }
    
    public static class UnclosableOutputStream extends OutputStream {
        private OutputStream out;

        UnclosableOutputStream(OutputStream out) {
            this.out = out;
        }

        /**
         * close only flushes, leaving the wrapped stream open, so the manifest can be written into
         * a zip entry and addManifest can still close that entry afterwards.
         */
        public void close() {
        	try {
                out.flush();
            } catch (IOException e) {
            }
        }

        public void flush() throws IOException {
            out.flush();
        }

        public void write(byte b[]) throws IOException {
            out.write(b);
        }

        public void write(byte b[], int off, int len) throws IOException {
            out.write(b, off, len);
        }

        public void write(int b) throws IOException {
            out.write(b);
        }
    }

	/**
	 * Recursively adds f to the zip. A file becomes one entry named baseURI plus its path relative
	 * to root, with a leading "Imported<type>/<uuid>/" removed; a directory is walked child by
	 * child, skipping "_thumbs" directly under root. A ZipException, such as a repeated entry
	 * name, is logged and the export goes on; other I/O errors become ServiceProviderException.
	 */
	private static void writeToZip(File f, ZipOutputStream zout, File root,String baseURI) throws ServiceProviderException {
		try{
			ZipEntry ze;
			FileInputStream fin;
			File[] contents;
			int k;
			byte[] buf = new byte[8192];
			Log logger = LogFactory.getLog(CMUtils.class);
			try {
			
				if (f.isFile()) {
					
					String rootPath = root.getAbsolutePath();
					rootPath = rootPath.replace(File.separatorChar, '/');
					String path = f.getAbsolutePath();
					path = path.replace(File.separatorChar, '/');
		
					// A file outside root raises IllegalArgumentException, which is not caught
					// here.
					if (!path.startsWith(rootPath)) {
						throw new IllegalArgumentException();
					}
	
					//Make the path relative to the root.
					path = path.substring(rootPath.length());
					// Drops the separator left after the root, e.g. "/img/a.png" becomes
					// "img/a.png", so with baseURI "web_folders" the entry is
					// "web_folders/img/a.png".
					if(path.startsWith("/") && path.length()>1){
						path = path.substring(1);
					}
					
					// A file under an import folder whose uid segment is not a UUID is skipped
					// without an entry.
					if(path.startsWith("ImportedQuestions/") || path.startsWith("ImportedAssignments/") || path.startsWith("ImportedGroups/")){
						int n0 = 1 + path.indexOf("/");
						int n = path.indexOf("/", n0);
						String uid = path.substring(n0, n);
						try{
							UUID.fromString(uid);
							path = path.substring(n + 1);
						}catch(IllegalArgumentException e){
							return;
						}
					}
					
					if(path.startsWith("/")){
						path = baseURI + path;
					}else{
						path = baseURI +  "/" + path;
					}
					
					ze = new ZipEntry(path);
					zout.putNextEntry(ze);
	
					fin = new FileInputStream(f);
					while ((k = fin.read(buf)) != -1) {
						zout.write(buf, 0, k);
					}
					zout.flush();
					fin.close();
				} else if (f.isDirectory()) {
					contents = f.listFiles();
					for (int i = 0; i < contents.length; i++) {
						//the generated "_thumbs" folder of the root is skipped
						{
							String rootPth = root.getAbsolutePath();
							rootPth = rootPth.replace(File.separatorChar, '/');
							String pth = contents[i].getAbsolutePath();
							pth = pth.replace(File.separatorChar, '/');
							
							// Only the "_thumbs" folder directly under root is skipped; deeper
							// ones are archived.
							if(pth.equals(rootPth+"/_thumbs")){
							
								continue;
							}
							writeToZip(contents[i], zout, root,baseURI);
						}
					}
				}
			}catch(ZipException e){
				StringBuffer sb = new StringBuffer("Exception adding static web resource to course module.");
				sb.append("\"\nError message: ");
				sb.append(e.getMessage());
	        	logger.error(sb.toString() );
			}finally {
				// The entry is closed after each file, and also after a logged ZipException,
				// before the next entry is started.
				zout.closeEntry();
			}	
		}catch(IOException e){
			throw new ServiceProviderException( e.getMessage(),e);
		}
	}
	
	
}
