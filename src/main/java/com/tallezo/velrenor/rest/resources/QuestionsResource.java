/*
 * Serves the question bank as a JAX-RS resource under /questions, covering listing and counting,
 * reading revisions, cloning, ZIP and QU export, publishing to linked instances, privacy, soft and
 * permanent deletion, links to subjects, groups and assignments, hints and attribution. Reads are
 * gated by canView, and the private getLatestQuestionRevision and getQuestionHeader answer 404
 * rather than return an unviewable question. Edits are gated by isAllowed, which requires the
 * current class to be the question's author. Per-request state (request, response, context, class)
 * comes from RestResource, and storage goes through the ServiceFactory providers.
 */
package com.tallezo.velrenor.rest.resources;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.contentmanager.assignment.struts.action.DisplayQuestionAction;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.monitor.QuestionCache;
import com.tallezo.velrenor.gbk.questionStatistics.beans.QuestionStatistics;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.assignment.IAssignmentServiceProvider;
import com.tallezo.velrenor.persistence.service.assignmentquestiongroup.IAssignmentQuestionGroupServiceProvider;
import com.tallezo.velrenor.persistence.service.assignmentquestiongroupmap.IAssignmentQuestionGroupMapServiceProvider;
import com.tallezo.velrenor.persistence.service.author.IAuthorServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.hint.IHintServiceProvider;
import com.tallezo.velrenor.persistence.service.question.IQuestionServiceProvider;
import com.tallezo.velrenor.persistence.service.question.QuestionSearcher;
import com.tallezo.velrenor.persistence.service.questiongroup.IQuestionGroupServiceProvider;
import com.tallezo.velrenor.persistence.service.questiongroupmap.IQuestionGroupMapServiceProvider;
import com.tallezo.velrenor.persistence.service.questionheader.IQuestionHeaderServiceProvider;
import com.tallezo.velrenor.persistence.service.school.ISchoolServiceProvider;
import com.tallezo.velrenor.persistence.service.subject.ISubjectServiceProvider;
import com.tallezo.velrenor.pm.Constants;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.AssignmentQuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.AuthorDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.HintDTO;
import com.tallezo.velrenor.pm.dto.InstanceDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;
import com.tallezo.velrenor.pm.dto.SchoolDTO;
import com.tallezo.velrenor.pm.dto.SubjectDTO;
import com.tallezo.velrenor.qbeditor.mathml.MathRenderer;
import com.tallezo.velrenor.qbeditor.mathml.RenderedInfo;
import com.tallezo.velrenor.rest.helpers.Attribution;
import com.tallezo.velrenor.rest.helpers.NamedSubject;
import com.tallezo.velrenor.rest.helpers.PrivacyChangeRequest;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import gateway.question.Fields;
import gateway.question.InitException;
import gateway.question.Question;
import gateway.question.UnknownModeException;
import gateway.question.Version;
import gateway.question.xml.CM;
import gateway.question.xml.CMUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Root resource (exposed at "questions" path)
 */
@Path("/questions")
@Produces(MediaType.APPLICATION_JSON)
public class QuestionsResource extends RestResource {

	/**
	 * Shared by every request; debug messages are wrapped in isDebugEnabled so their strings are
	 * only built when debug logging is on.
	 */
	private static Log log = LogFactory.getLog(QuestionsResource.class);

	/**
	 * Lists question headers using the searcher that getQuestionSearcher builds from the request,
	 * then hands it to the inherited getQuestions overload that runs the search.
	 */
	@GET
	public List<QuestionHeaderDTO> getQuestions() throws ServiceProviderException {

		// Look for questions in the database.
		QuestionSearcher searcher = this.getQuestionSearcher();
		return getQuestions(searcher);
	}


	/**
	 * Counts with the same searcher as the listing above, so a count and a page of results built
	 * from one request agree on their filters.
	 */
	@GET
	@Path("/count")
	public Integer countQuestions() throws ServiceProviderException {
		QuestionSearcher searcher = this.getQuestionSearcher();
		return countQuestions(searcher);
	}

	/**
	 * Lists deleted private questions of the current context's class id only, with deleted=true,
	 * paged and sorted by getQuestionSorterPager.
	 */
	@GET
	@Path("/deleted")
	public List<QuestionHeaderDTO> getDeletedQuestions() throws ServiceProviderException {
		this.ensureAuthorized();

		IQuestionHeaderServiceProvider service = ServiceFactory.questionHeaderService();
		return service.getQuestionsByClassIds(new Long[] {this.getContext().getCid()}, Constants.PRIVACY_LEVEL.PRIVATE, true, this.getQuestionSorterPager());
	}


	/**
	 * Counts deleted private questions across the class and its ancestors, because the ids come
	 * from getClassAncestorIds rather than the single context cid used by the listing above.
	 */
	@GET
	@Path("/deleted/count")
	public Integer countDeletedQuestions() throws ServiceProviderException {
		ClassDTO cls = this.ensureClass();
		IQuestionHeaderServiceProvider service = ServiceFactory.questionHeaderService();
		return service.countQuestionsByClassIds(getClassAncestorIds(cls), Constants.PRIVACY_LEVEL.PRIVATE, true);
	}

	/**
	 * Lists non-deleted private questions that belong to no group, searching over the class and
	 * its ancestor class ids.
	 */
	@GET
	@Path("/notingroups")
	public List<QuestionHeaderDTO> getQuestionsNotInGroups() throws ServiceProviderException {
		ClassDTO cls = this.ensureClass();
		IQuestionHeaderServiceProvider service = ServiceFactory.questionHeaderService();
		return service.getQuestionNotInGroups(getClassAncestorIds(cls), Constants.PRIVACY_LEVEL.PRIVATE, false, this.getQuestionSorterPager());
	}


	/**
	 * Counts non-deleted private questions in no group, but only for the context's own class id
	 * and not its ancestors.
	 */
	@GET
	@Path("/notingroups/count")
	public Integer countQuestionsNotInGroups() throws ServiceProviderException {
		this.ensureAuthorized();
		IQuestionHeaderServiceProvider service = ServiceFactory.questionHeaderService();
		return service.countQuestionNotInGroups(new Long[] {this.getContext().getCid()}, Constants.PRIVACY_LEVEL.PRIVATE, false);
	}

	/**
	 * Serializes the revision named by revisionId, which getQuestionRevision first checks against
	 * questionUid, into the text form produced by DisplayQuestionAction.serializeQuestion.
	 */
	@GET
	@Path("{questionUid}/{revisionId}/serialize")
	@Produces("text/plain")
	public String serializeLatestRevision(@PathParam("questionUid") UUID questionUid,
												@PathParam("revisionId") long revisionId) throws ServiceProviderException, UnknownModeException, InitException, IOException {
		QuestionDTO revision = this.getQuestionRevision(questionUid, revisionId);

		// A revision from another question comes back null from getQuestionRevision, so it falls
		// through to the empty result just like an unviewable one.
		if (revision != null && this.canView(revision.getQuestionHeader())) {
			Question question = Question.getQuestion(revision);

			if (question != null) {
				question.initialize();
			}

			if (question != null) {
				return DisplayQuestionAction.serializeQuestion(question, false);
			}
		}

		// An empty body, not an error status, stands for missing, unviewable or unparseable
		// questions.
		return "";
	}


	/**
	 * Public form returns the current revision with its HTML fields filtered for display.
	 */
	@GET
	@Path("{questionUid}/latestrevision")
   public QuestionDTO getLatestQuestionRevision(@PathParam("questionUid") UUID questionUid) throws ServiceProviderException {
      return this.getLatestQuestionRevision(questionUid, true);
   }



	/**
	 * Returns a non-null current revision or throws; there is no null result, so callers' later
	 * null checks on it are not needed to stop a null. When filterQuestion is true the DTO's own
	 * text fields are rewritten in place by filterQuestionHtml before it is returned.
	 */
	private QuestionDTO getLatestQuestionRevision(@PathParam("questionUid") UUID questionUid, boolean filterQuestion)
								throws ServiceProviderException {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Loading question ").append(questionUid.toString()).toString());
		}

		IQuestionServiceProvider service = ServiceFactory.questionService();

		// Look for questions in the database.
		QuestionDTO question = null;

		if (question == null) {
			question = service.getCurrentRevision(questionUid);
		}

		if (question != null) {
			// Visibility is decided from the header's privacy and class id through canView, not
			// from the revision itself.
			if (this.canView(question.getQuestionHeader())) {
				if (log.isDebugEnabled()) {
					log.debug("loaded ok");
				}
				if (filterQuestion) {
					return filterQuestionHtml(question);
				} else {
					return question;
				}

			} else {
				if (log.isDebugEnabled()) {
					log.debug("Permission denied");
				}
				// Both "not permitted" and "not found" answer 404, so a caller cannot tell a
				// hidden question from one that does not exist.
				throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
													.entity(new StringBuilder("Permission denied to view question with id ").append(questionUid).toString())
													.build());
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Question not found");
			}
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
												.entity(new StringBuilder("Question with id ").append(questionUid).append(" not found").toString())
												.build());
		}
	}

	/**
	 * Rewrites the question text, comment, solution and algorithm of the given DTO in place and
	 * returns the same object, so any other holder of that DTO sees the filtered text too.
	 */
	private static QuestionDTO filterQuestionHtml(QuestionDTO question) {
		question.setQuestionText(filterQuestionHtml(question.getQuestionText()));
		question.setComment(filterQuestionHtml(question.getComment()));
		question.setSolution(filterQuestionHtml(question.getSolution()));
		question.setAlgorithm(filterQuestionHtml(question.getAlgorithm()));
		return question;
	}

	/**
	 * Null and empty strings pass through untouched; other text is parsed by MathRenderer, and the
	 * question HTML it yields then gets its root-relative URLs made absolute by fixUrls.
	 */
	private static String filterQuestionHtml(String html) {
		if (html != null && html.length() != 0) {
			RenderedInfo rendered = MathRenderer.parse(html, 0);
			String questionHtml = rendered.getQuestion();
			return fixUrls(questionHtml);
		}
		else {
			return html;
		}
	}

	/**
	 * Makes root-relative quoted URLs absolute. For example, with a server URL ending in /ctx/ and
	 * an attribute "/ctx/img.png", the first replace gives the server URL plus ctx/img.png, i.e.
	 * .../ctx/ctx/img.png, and the second replace collapses ctx/ctx back to ctx.
	 */
	private static String fixUrls(String input) {
		URL baseUrl = GatewayService.getServerURL();
		// The pattern matches a double-quoted value that begins with a slash and holds no quote,
		// caret, '<' or '>'; the replacement drops that leading slash, so the concatenation
		// expects the server URL to end with '/'.
		String output = input.replaceAll("\"/([^\"^>^<]+?)\"", new StringBuilder("\"").append(baseUrl.toString()).append("$1\"").toString());

		// All slashes are removed from the context name, so "/ctx" and "ctx/" both become "ctx";
		// an empty name means there is nothing to collapse.
		String contextName = GatewayService.getContextName().replace("/", "");
		// Collapse a context name that ended up doubled in the rewritten URLs.
		if (contextName.length() > 0) {
			return output.replaceAll(String.format("%s/%s", contextName, contextName), contextName);
		} else {
			return output;
		}
	}


	/**
	 * Delegates to the inherited canView with the current request, the question's privacy level
	 * and its owning class id.
	 */
	private boolean canView(QuestionHeaderDTO question) throws ServiceProviderException {
		return this.canView(this.request, question.getPrivacy(), question.getClassId());
	}

	/**
	 * Returns the header only when it exists and is viewable; otherwise it throws 404. Many
	 * endpoints below call this first as their existence and visibility gate.
	 */
	@GET
	@Path("{questionUid}")
   public QuestionHeaderDTO getQuestionHeader(@PathParam("questionUid") UUID questionUid) throws ServiceProviderException {
		IQuestionHeaderServiceProvider service = ServiceFactory.questionHeaderService();
		QuestionHeaderDTO header = service.getQuestionHeader(questionUid);
		if (header != null && this.canView(header)) {
			return header;
		}

		throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
											.entity(new StringBuilder("Question with id ").append(questionUid).append(" not found").toString())
											.build());
	}


	/**
	 * Publishes only when the current class owns the question; a question from any other class
	 * yields 0 instances published rather than an error.
	 */
	@POST
	@Path("{questionUid}/publish")
	public int publishQuestion(@PathParam("questionUid") UUID questionUid) throws ServiceProviderException {
		QuestionHeaderDTO header = getQuestionHeader(questionUid);
		ClassDTO cls = this.ensureClass();
		if (cls.getId() == header.getClassId()) {
			return publishQuestion(header, cls);
		}
		return 0;
	}


	/**
	 * Publishes to every instance from getPublishToInstances and returns how many accepted it. For
	 * example, with three instances of which two succeed, it returns 2 and stamps lastPublished.
	 */
	private int publishQuestion(QuestionHeaderDTO header, ClassDTO cls) throws ServiceProviderException {

		// If it's not public, make it public first.
		if (header.getPrivacy().id() > Constants.PRIVACY_LEVEL.PUBLIC.id()) {
			// Lower privacy ids are the more visible levels, so an id above PUBLIC means the
			// question must be widened first; false skips the linked-server handling, which only
			// applies when visibility narrows.
			this.updateQuestionPrivacy(header, Constants.PRIVACY_LEVEL.PUBLIC, false);
		}

		// Each instance is given this URL, which points back at this resource's exportmodule
		// endpoint, to fetch the question from.
		URL downloadUrl = this.getQuestionDownloadUrl(header);
		List<InstanceDTO> instances = this.getPublishToInstances();

		int published = 0;

		// A failing instance only lowers the count; the loop still tries the remaining instances.
		for (InstanceDTO curInstance : instances) {
			boolean result = this.publishQuestionToInstance(downloadUrl, cls, curInstance);
			if (result) {
				published++;
			}
		}


		// The publish timestamp is stored only when at least one instance accepted the question.
		if (published > 0) {
			markQuestionAsPublished(header);
		}

		return published;
	}

	/**
	 * Sets lastPublished to the current time on the given header object and saves it through the
	 * header service.
	 */
	private static void markQuestionAsPublished(QuestionHeaderDTO header) throws ServiceProviderException {
		header.setLastPublished(new Date());
		ServiceFactory.questionHeaderService().save(header);
	}




	/**
	 * The instance does the download itself through ModulesResource.downloadModuleToInstance,
	 * which returns whether that instance accepted the module.
	 */
	private boolean publishQuestionToInstance(URL downloadUrl,
														ClassDTO cls,
														InstanceDTO curInstance) throws ServiceProviderException {
		log.debug(new StringBuilder("Publishing Question ").append(downloadUrl.toString()).append(" to instance ").append(curInstance.getUid().toString()).toString());

		return ModulesResource.downloadModuleToInstance(curInstance, cls, downloadUrl,this.getContext());
	}



	/**
	 * Accepts comma-separated question uids, e.g. "uidA,uidB", and loads each one's current
	 * revision unfiltered so the module is built from the stored text rather than
	 * display-rewritten HTML.
	 */
	@GET
	@Path("{questionUids}/exportmodule")
   public Response exportQuestionsAsCourseModule(@PathParam("questionUids") String questionUids,
											@DefaultValue("false") @QueryParam("seamlessSharing") String seamlessSharing) throws ServiceProviderException {
		// Boolean.parseBoolean yields true only for "true" in any letter case; any other value,
		// including a typo, means false.
		boolean isSeamless = Boolean.parseBoolean(seamlessSharing);
		String[] uidStrings = questionUids.split(",");
		List<QuestionDTO> questions = new ArrayList<QuestionDTO>(uidStrings.length);

		// A malformed uid makes UUID.fromString throw, and an unviewable one throws 404, so one
		// bad entry fails the whole export.
		for (String curUidString : uidStrings) {
			UUID curUid = UUID.fromString(curUidString);
			questions.add(this.getLatestQuestionRevision(curUid, false));
		}

		if (questions.size() > 0) {
			return this.exportQuestionsAsCourseModule(questions, isSeamless);
		}

		return null;
	}


	/**
	 * Wraps the export in a StreamingOutput so the ZIP is built while the response is written, not
	 * up front; the captured list and flag are final for that reason.
	 */
	private static Response exportQuestionsAsCourseModule(final List<QuestionDTO> questions, final boolean seamlessSharing) {
		if (questions.size() > 0) {


			StreamingOutput stream = new StreamingOutput() {


				@Override
				public void write(OutputStream output) throws IOException {

					try {
						// StreamingOutput.write may only throw IOException, so service errors are
						// wrapped in one to leave the anonymous class.
						exportQuestionsToStream(questions, output, seamlessSharing);
					} catch (ServiceProviderException ex) {
						throw new IOException(ex);
					}
				}
			};

			// Served as application/zip with a fixed inline file name of group.zip, whatever
			// questions are inside.
			ResponseBuilder resp = Response.ok(stream);
			resp.type("application/zip");
			resp.header("Content-Disposition", "inline; filename=group.zip;");

			return resp.build();
		}

		return null;
	}


	/**
	 * Converts the questions into one CM structure through CMUtils, then writes it as ZIP entries
	 * onto the given stream.
	 */
	private static void exportQuestionsToStream(List<QuestionDTO> questions, OutputStream outputStream, boolean seamlessSharing) throws ServiceProviderException, IOException {
		CM cm;

		try {
			// Question-model failures are turned into ServiceProviderException so the single catch
			// in the StreamingOutput above handles them.
			cm = CMUtils.cmFromQuestionDTOs(questions, seamlessSharing);
		} catch (UnknownModeException e) {
			throw new ServiceProviderException(e);
		} catch (InitException e) {
			throw new ServiceProviderException(e);
		}

		// Closing the ZipOutputStream finishes the archive and also closes the wrapped response
		// stream.
		ZipOutputStream zip = new ZipOutputStream(outputStream);
		CMUtils.writeToZip(cm, zip);
		zip.flush();
		zip.close();
		outputStream.flush();
	}


	/**
	 * Exports the current revision as a QU question-bank file, buffered wholly in memory and sent
	 * as an attachment named questions.qu.
	 */
	@GET
	@Path("{questionUid}/export")
   public Response exportQuestion(@PathParam("questionUid") UUID questionUid) throws ServiceProviderException, InitException, IOException {
      // Look for questions in the database.
		QuestionDTO question = this.getLatestQuestionRevision(questionUid);

		if (question != null) {
			IQuestionServiceProvider questionService = ServiceFactory.questionService();
			Calendar cal = Calendar.getInstance();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintWriter writer = new PrintWriter(out);
			// The export takes an array of revision ids; here it holds just the current revision's
			// id.
			questionService.exportToQUFile(new long[] { question.getId() }, writer);
			writer.flush();
			// ByteArrayOutputStream.toString decodes the buffer with the platform default charset.
			ResponseBuilder rb = Response.ok(out.toString());
			rb.header("Date", cal.getTime());
			rb.header("Server", "Maple T.A. 10.0");
			rb.type("text/x-edu15-questionbank");
			rb.header("Content-Disposition", "attachment; filename=questions.qu");

			return rb.build();
		}

		return null;
	}


	/**
	 * Clones the current revision; the viewability check has already been done by
	 * getLatestQuestionRevision.
	 */
	@POST
	@Path("{questionUid}/clone")
	public QuestionHeaderDTO cloneQuestion(@PathParam("questionUid") UUID parentQuestionUid) throws ServiceProviderException, IllegalAccessException, InvocationTargetException {
		QuestionDTO parent = this.getLatestQuestionRevision(parentQuestionUid);

		if (parent != null) {
			return this.cloneQuestionRevision(parent.getQuestionHeader(), parent);
		}

		return null;
	}

	/**
	 * Clones a chosen revision; canView is checked here because getQuestionRevision only checks
	 * that the revision belongs to the uid.
	 */
	@POST
	@Path("{questionUid}/revisions/{revisionId}/clone")
	public QuestionHeaderDTO cloneQuestionRevision(@PathParam("questionUid") UUID parentQuestionUid, @PathParam("revisionId") long revisionId) throws ServiceProviderException, IllegalAccessException, InvocationTargetException {
		QuestionDTO parent = getQuestionRevision(parentQuestionUid, revisionId);

		if (parent != null && this.canView(parent.getQuestionHeader())) {
			return this.cloneQuestionRevision(parent.getQuestionHeader(), parent);
		}

		return null;
	}

	/**
	 * Brings an older revision back by saving its content as the current question; when the id
	 * already is the current revision, or it belongs to another question, it returns null.
	 */
	@POST
	@Path("{questionUid}/revisions/{revisionId}/makeCurrent")
	public QuestionHeaderDTO makeQuestionRevisionCurrent(@PathParam("questionUid") UUID parentQuestionUid, @PathParam("revisionId") long revisionId) throws ServiceProviderException {
		QuestionDTO currentRevision = this.getLatestQuestionRevision(parentQuestionUid);

		// Only make the revision current if it's not there yet.
		if (currentRevision.getId() != revisionId) {
			// Looked up by numeric id, then checked against the uid in the path.
			QuestionDTO oldRevision = getQuestionRevision(parentQuestionUid, revisionId);

			if (oldRevision != null) {
				// updateQuestion gives the old DTO the current revision's id and uid before
				// saving, so the old content is written under the current question.
				updateQuestion(oldRevision);
				return oldRevision.getQuestionHeader();
			}
		}

		return null;
	}

	/**
	 * Loads a revision by numeric id and returns it only when its uid matches parentQuestionUid;
	 * it does no visibility check, so callers must do their own.
	 */
	private static QuestionDTO getQuestionRevision(UUID parentQuestionUid, long revisionId) throws ServiceProviderException {
		IQuestionServiceProvider service = ServiceFactory.questionService();

		QuestionDTO parent = service.getQuestion(revisionId);
		if (parent != null && parent.getUid().equals(parentQuestionUid)) {
			return parent;
		}
		return null;
	}

	/**
	 * Creates a copy owned by the current class. The copy is saved first, then re-linked to the
	 * parent's groups that the current class created, to all the parent's subjects, and to copies
	 * of its hints. The header object passed in is reused and reset, not duplicated.
	 */
	private QuestionHeaderDTO cloneQuestionRevision(QuestionHeaderDTO parentHeader, QuestionDTO parent) throws IllegalAccessException, InvocationTargetException, ServiceProviderException {
		IQuestionServiceProvider service = ServiceFactory.questionService();
		UUID authorUid = this.ensureAuthorized();
		ClassDTO currentClass = this.ensureClass();

		QuestionDTO cloned = new QuestionDTO();
		// BeanUtils.copyProperties copies the parent's bean properties onto the empty DTO,
		// destination first; the fields below then overwrite the ones a clone must not share.
		BeanUtils.copyProperties(cloned, parent);
		// Same object as parentHeader, so resetting its id, uid, created date and class also
		// changes the header held by the parent DTO.
		QuestionHeaderDTO header = parentHeader;
		header.setId(0L);
		header.setUid(null);
		header.setCreated(null);
		header.setClassId(currentClass.getId());
		// Force the IDs to 0 so that a new question gets created.
		cloned.setId(0L);
		cloned.setUid(null);
		// The author is the current class, which makes isAllowed accept the clone for the class
		// that made it.
		cloned.setAuthor(currentClass);
		cloned.setLatestRevision(null);
		cloned.setCreated(new Date());
		cloned.setLastModified(new Date());
		// String.valueOf turns a null name into "null"; a parent named "Quadratics" gives
		// "Quadratics - clone".
		cloned.setName(new StringBuilder(String.valueOf(parent.getName())).append(" - clone").toString());
		cloned.setShortName(parent.getShortName());
		cloned.setDeleted(false);
		cloned.setAnnotation("");
		cloned.createQuestionHeader(header);

		// The hint loop below reads cloned.getId() after this call, so the save has to come before
		// the groups, subjects and hints are wired.
		service.saveQuestion(cloned);



		// The groups copied from the parent are dropped, so only the mappings added below, through
		// the map service, link the clone to groups.
		cloned.setGroups(new ArrayList<QuestionGroupDTO>());
		IQuestionGroupMapServiceProvider questionGroupMapService = ServiceFactory.questionGroupMapService();

		for (QuestionGroupDTO group : parent.getGroups()) {
			// Re-wire the old groups in with the new question.
			// But, we only want to do it for groups that we can access.
			if (group.getCreator().equals(currentClass)) {
				// Groups of other classes are skipped; for example, a parent in two groups, one
				// created by this class, gives a clone in just that one.
				questionGroupMapService.addQuestionToGroup(cloned, group);
			}
		}

		// Make sure we're added to all the same subjects
		ISubjectServiceProvider subjectService = ServiceFactory.subjectService();
		@SuppressWarnings(value = "unchecked")
		List<SubjectDTO> subjects = subjectService.findByQuestionUid(parent.getUid());

		for (SubjectDTO subject : subjects) {
			subjectService.addQuestionToSubject(cloned.getQuestionHeader(), subject, authorUid);
		}


		IHintServiceProvider hintService = ServiceFactory.hintService();

		long clonedQId = cloned.getId();

		// The parent's own HintDTO objects are changed in place: id forced to 0, as with the
		// question above, and pointed at the clone's id.
		List<HintDTO> hints = parent.getHints();

		if (hints != null && !hints.isEmpty() ) {

			for (HintDTO hint : hints) {

				hint.setId(0L);
				hint.setQuestionId(clonedQId);
			}



			// All hints are saved in one call, and only when the parent has at least one.
			hintService.save(hints);

		}

		return cloned.getQuestionHeader();
	}

	/**
	 * Runs the service's uid creation for the current class's id and returns the service's integer
	 * result.
	 */
	@GET
	@Path("/createuids")
	public int createUids() throws ServiceProviderException {
		ClassDTO cls = this.ensureClass();

		IQuestionServiceProvider service = ServiceFactory.questionService();

		return service.createUids(cls.getId());
	}

	/**
	 * Builds the list of distinct author and school attributions across the question's revisions.
	 * It uses two passes: first it loads each distinct author and school once, then it makes one
	 * Attribution per new author/school pair.
	 */
	@GET
	@Path("{questionUid}/attribution")
	public List<Attribution> getQuestionAttribution(@PathParam("questionUid") UUID questionUid) throws ServiceProviderException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Loading attribution for question ").append(questionUid.toString()).toString());
		}

		// These are the revisions from getQuestionRevisions, already collapsed by filterRevisions,
		// and it throws 404 when the question cannot be viewed.
		List<QuestionDTO> revisions = this.getQuestionRevisions(questionUid);

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Got ").append(revisions.size()).append(" revisions").toString());
		}

		if (revisions != null && revisions.size() > 0) {
			List<AuthorDTO> allAuthors = new ArrayList<AuthorDTO>();
			List<SchoolDTO> allSchools = new ArrayList<SchoolDTO>();

			// First traverse it to build up the collection of authors and schools
			for (QuestionDTO curRevision : revisions) {
				// The author is counted only on revisions that opt into author attribution;
				// schools are gathered from every revision.
				if (curRevision.isAttributeAuthor()) {
					addAuthor(allAuthors, curRevision.getModifiedBy());
				}

				addSchool(allSchools, curRevision.getSchool());
			}


			List<Attribution> allAttributions = new ArrayList<Attribution>();

			// Then create the attribution list from it
			for (QuestionDTO curRevision : revisions) {
				// A null author uid here means "no author credited" for this revision.
				UUID authorUid = null;
				if (curRevision.isAttributeAuthor()) {
					authorUid = curRevision.getModifiedBy();
				}

				// Revisions without a school produce no attribution entry, even if they credit an
				// author.
				if (curRevision.getSchool() != null) {
					// The lookup decides whether this pair is already covered; see findAttribution
					// for how a null author matches.
					if (this.findAttribution(allAttributions, authorUid, curRevision.getSchool()) == null) {
						allAttributions.add(new Attribution(findAuthor(allAuthors, authorUid), findSchool(allSchools, curRevision.getSchool())));
					}
				}
			}

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("Got ").append(allAttributions.size()).append(" attributions").toString());
			}

			return allAttributions;
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Cannot view attribution");
			}
			// An empty revision list answers 401 rather than an empty list.
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
												.entity("Not able to view question").build());
		}
	}



	/**
	 * Traverses the list looking for an Attribution that matches both
	 * the provided authorUid and schoolUid.
	 */
	private static Attribution findAttribution(List<Attribution> allAttributions, UUID authorUid, UUID schoolUid) {
		// A null authorUid matches any entry with the same school, while a non-null one needs an
		// entry with that exact author uid. For example, revisions (X, S) then (none, S) give one
		// entry, but (none, S) then (X, S) give two, since the first entry's null author never
		// equals X.
		for (Attribution curAttribution : allAttributions) {
			boolean sameAuthor = (authorUid == null);
			sameAuthor = sameAuthor || (curAttribution.getAuthorUid() != null && curAttribution.getAuthorUid().compareTo(authorUid) == 0);

			if (sameAuthor) {
				if (curAttribution.getSchoolUid() != null && curAttribution.getSchoolUid().compareTo(schoolUid) == 0) {
					return curAttribution;
				}
			}
		}

		return null;
	}


	/**
	 * Adds a school to the list if it is not there yet.
	 */
	private static void addSchool(List<SchoolDTO> allSchools, UUID schoolUid) throws ServiceProviderException {
		// Fetches the school only when its uid is non-null and not already in the list; the result
		// from getSchool is added as returned, even null.
		if (schoolUid != null && findSchool(allSchools, schoolUid) == null) {
			ISchoolServiceProvider service = ServiceFactory.schoolService();
			allSchools.add(service.getSchool(schoolUid));
		}
	}


	/**
	 * Returns the SchoolDTO in the list with the specified UUID
	 */
	private static SchoolDTO findSchool(List<SchoolDTO> allSchools, UUID schoolUid) {
		// Null entries are skipped, so a school that getSchool could not find is looked up again
		// on its next occurrence.
		for (SchoolDTO curSchool : allSchools) {
			if (curSchool != null && curSchool.getUid().compareTo(schoolUid) == 0) {
				return curSchool;
			}
		}

		return null;
	}


	/**
	 * Same caching as addSchool: each author uid is fetched from the author service at most once
	 * per attribution request, unless getAuthor returned null.
	 */
	private static void addAuthor(List<AuthorDTO> allAuthors, UUID authorUid) throws ServiceProviderException {
		if (authorUid != null && findAuthor(allAuthors, authorUid) == null) {
			IAuthorServiceProvider service = ServiceFactory.authorService();
			allAuthors.add(service.getAuthor(authorUid));
		}
	}

	/**
	 * A null uid returns null straight away, which is how revisions without author credit end up
	 * with a null author in their Attribution.
	 */
	private static AuthorDTO findAuthor(List<AuthorDTO> allAuthors, UUID modifiedByUid) {

		if (modifiedByUid != null) {
			for (AuthorDTO curAuthor : allAuthors) {
				if (curAuthor != null && curAuthor.getUid().compareTo(modifiedByUid) == 0) {
					return curAuthor;
				}
			}
		}

		return null;
	}


	/**
	 * Returns the groups holding the question, filtered by how much the caller may see. Members of
	 * the owning class see private groups, logged-in users see instance-level ones, and everyone
	 * else sees public ones.
	 */
	@GET
	@Path("{questionUid}/groups")
   public List<QuestionGroupDTO> getQuestionGroups(@PathParam("questionUid") UUID questionUid) throws ServiceProviderException {
		QuestionHeaderDTO question = this.getQuestionHeader(questionUid);

		// Get the privacy of the user that they can see
		Constants.PRIVACY_LEVEL groupPrivacy;

		if (this.getContext() != null) {
			ClassDTO currentClass = this.getContext().getClassDTO();
			// Compares the context class's cid with the question's class id to decide membership.
			if (currentClass != null && currentClass.getCid() == question.getClassId()) {
				// The user can see the private questions of the Class if the user just happens
				// to be a member of that class
				groupPrivacy = Constants.PRIVACY_LEVEL.PRIVATE;
			} else if (this.getContext().getUser() != null) {
				// The user can see everything in the instance if they are logged in
				groupPrivacy = Constants.PRIVACY_LEVEL.INSTANCE;
			} else {
				// If someone isn't actually logged in, then they only get to see
				// the public questions.
				groupPrivacy = Constants.PRIVACY_LEVEL.PUBLIC;
			}
		} else {
			groupPrivacy = Constants.PRIVACY_LEVEL.PUBLIC;
		}

		IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();

		// getQuestionHeader throws 404 instead of returning null, so this guard does not change
		// what is returned for a missing question.
		if (question != null) {
			return groupService.getGroupsByQuestion(question, groupPrivacy);
		}

		return null;
	}


	@GET
	@Path("{questionUid}/assignments")
   public List<AssignmentDTO> getQuestionAssignments(@PathParam("questionUid") UUID questionUid) throws ServiceProviderException {
		   IAssignmentServiceProvider service = ServiceFactory.assignmentService();
		   QuestionHeaderDTO header = this.getQuestionHeader(questionUid);

		   if (header != null) {
             // Assignments are linked to a specific revision, so only those using the current
             // revision's id are found.
             return service.findByQuestionId(header.getCurrentRevision().getId());
		   }

		   return null;
	}

	@GET
	@Path("{questionUid}/subjects")
	public List<NamedSubject> getQuestionSubjects(@PathParam("questionUid") UUID questionUid) throws ServiceProviderException {
		// Loaded for its visibility check; the subjects are then found by uid and turned into
		// named subjects for this request.
		QuestionDTO question = this.getLatestQuestionRevision(questionUid);

		if (question != null) {
			ISubjectServiceProvider service = ServiceFactory.subjectService();
			return SubjectsResource.getSubjectNames(service.findByQuestionUid(questionUid), this.request);
		}

		return null;
	}

	@POST
	@Path("{questionUid}/subjects")
	public void addQuestionSubject(@PathParam("questionUid") UUID questionUid, NamedSubject subject) throws ServiceProviderException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Got request to add subject ").append(subject.getUid().toString()).append(" to question ").append(questionUid).toString());
		}

		UUID authorUid = this.ensureAuthorized();


		QuestionDTO question = this.getLatestQuestionRevision(questionUid);

		if (question != null && this.isAllowed(question)) {
			ISubjectServiceProvider service = ServiceFactory.subjectService();
			service.addQuestionToSubject(question.getQuestionHeader(), subject.getSubject(), authorUid);
		}
	}


	@DELETE
	@Path("{questionUid}/subjects/{subjectUid}")
	public boolean removeQuestionSubject(@PathParam("questionUid") UUID questionUid, @PathParam("subjectUid") UUID subjectUid) throws ServiceProviderException {
		// Checks happen in order: question visible (404), subject exists (404), caller's class is
		// author (401); only then is the link removed.
		QuestionHeaderDTO header = this.getQuestionHeader(questionUid);
		QuestionDTO question = this.getLatestQuestionRevision(questionUid);

		SubjectDTO cur = ServiceFactory.subjectService().getSubject(subjectUid);

		if (cur == null) {
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
					.entity(new StringBuilder("Subject with uid ").append(subjectUid).append(" not found").toString())
					.build());
		}


		if (!this.isAllowed(question)) {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
					.entity(new StringBuilder("Editing question ").append(questionUid).append(" not permitted").toString())
					.build());
		}


		ISubjectServiceProvider service = ServiceFactory.subjectService();
		service.removeQuestionFromSubject(header, cur);

		return true;
	}




	@POST
	@Path("{questionUid}/groups")
   public boolean addQuestionToGroup(@PathParam("questionUid") UUID questionUid, QuestionGroupDTO group) throws ServiceProviderException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Got request to add group ").append(group.getUid().toString()).append(" to question ").append(questionUid).toString());
		}

		QuestionDTO question = this.getLatestQuestionRevision(questionUid);
		// Only the uid of the posted group is used; the group's real state is re-read through
		// GroupsResource for this request.
		QuestionGroupDTO actualGroup = GroupsResource.getGroup(this.request, group.getUid());

		if (question != null && this.isAllowed(question) && actualGroup != null) {
			IQuestionGroupMapServiceProvider service = ServiceFactory.questionGroupMapService();

			// A question and its group must share one owner class: the question's author id has to
			// equal the group's creator id.
			if (question.getAuthorId() == actualGroup.getCreatorId()) {
				service.addQuestionToGroup(question, actualGroup);
				return true;
			} else {
				throw new ServiceProviderException("Question must belong to the same class as its group");
			}
		}

		return false;
	}



	/**
	 * Adds the associated question to the provided assignment.
	 */
	@POST
	@Path("{questionUid}/assignments")
	public boolean addQuestionToAssignment(@PathParam("questionUid") UUID questionUid, AssignmentDTO assignment) throws ServiceProviderException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Got request to add assignment ").append(assignment.getUid().toString()).append(" to question ").append(questionUid).toString());
		}

		QuestionDTO question = this.getLatestQuestionRevision(questionUid);
		AssignmentDTO actualAssignment = AssignmentsResource.getAssignment(this.request, assignment.getUid());

		// Each call creates a fresh assignment question group named after the question, so adding
		// one question twice gives two groups.
		if (question != null && this.isAllowed(question) && actualAssignment != null) {
			// Create a new AssignmentQuestionGroup
			AssignmentQuestionGroupDTO group = this.createAssignmentQuestionGroup(actualAssignment, question.getName());

			IAssignmentQuestionGroupMapServiceProvider service = ServiceFactory.assignmentQuestionGroupMapService();
			service.addQuestionToGroup(question, group);
			return true;
		}

		return false;
	}


	/**
	 * Adds the associated question to the provided assignment question group.
	 */
	@POST
	@Path("{questionUid}/assignmentGroups")
	public boolean addQuestionToAssignmentQuestionGroup(@PathParam("questionUid") UUID questionUid, AssignmentQuestionGroupDTO group) throws ServiceProviderException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Got request to add assignment group ").append(group.getUid().toString()).append(" to question ").append(questionUid).toString());
		}

		QuestionDTO question = this.getLatestQuestionRevision(questionUid);
		IAssignmentQuestionGroupServiceProvider service = ServiceFactory.assignmentQuestionGroupService();
		AssignmentQuestionGroupDTO actualGroup = service.findByUid(group.getUid());

		// Besides edit rights, the group's assignment must be reachable by this request through
		// AssignmentsResource, which keeps questions out of assignments the caller cannot see.
		if (question != null && this.isAllowed(question) && actualGroup != null
				&& AssignmentsResource.getAssignment(this.request, actualGroup.getAssignment().getUid()) != null) {
			IAssignmentQuestionGroupMapServiceProvider mapService = ServiceFactory.assignmentQuestionGroupMapService();
			mapService.addQuestionToGroup(question, actualGroup);
			return true;
		}

		return false;
	}




	/**
	 * Creates a new AssignmentQuestionGroup for the assignment, with the provided name.
	 */
	private AssignmentQuestionGroupDTO createAssignmentQuestionGroup(AssignmentDTO assignment, String name) throws ServiceProviderException {
		// Builds the group with the question's name as its name and an empty string as the next
		// field, records the caller as creator, and saves it before the question is mapped into
		// it.
		AssignmentQuestionGroupDTO group = new AssignmentQuestionGroupDTO(assignment, name, "", 1, 0, 0);
		group.setCreatedBy(this.ensureAuthorized());

		IAssignmentQuestionGroupServiceProvider service = ServiceFactory.assignmentQuestionGroupService();
		service.save(group);

		return group;
	}


	@DELETE
	@Path("{questionUid}/groups/{groupUid}")
   public boolean removeQuestionFromGroup(@PathParam("questionUid") UUID questionUid, @PathParam("groupUid") UUID groupUid) throws ServiceProviderException {
		QuestionDTO question = this.getLatestQuestionRevision(questionUid);
		QuestionGroupDTO group = GroupsResource.getGroup(this.request, groupUid);

		if (question == null) {
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
												.entity(new StringBuilder("Question with uid ").append(questionUid).append(" not found").toString())
												.build());
		}

		if (group == null) {
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
												.entity(new StringBuilder("Question Group with uid ").append(groupUid.toString()).append(" not found").toString())
												.build());
		}

		if (!this.isAllowed(question)) {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
												.entity(new StringBuilder("Editing question ").append(questionUid).append(" not permitted").toString())
												.build());
		}

		IQuestionGroupMapServiceProvider service = ServiceFactory.questionGroupMapService();
		service.removeQuestionFromGroup(question, group);

		return true;
	}


	@GET
	@Path("{questionUid}/statistics")
   public QuestionStatistics getQuestionStatistics(@PathParam("questionUid") UUID questionUid, @DefaultValue("true") @QueryParam("includeRevisions") String includeRevisions) throws ServiceProviderException {
		   QuestionDTO question = this.getLatestQuestionRevision(questionUid);

		   if (question != null) {
			   return ServiceFactory.gbkService().getIndividualQuestionStatistics(question.getId(), (includeRevisions.compareTo("true") == 0));
		   }

		   return null;
	}


	@GET
	@Path("{questionUid}/revisions")
	public List<QuestionDTO> getQuestionRevisions(@PathParam("questionUid") UUID questionUid) throws ServiceProviderException {
		// The unfiltered lookup is used only as a visibility gate; the revision list itself comes
		// from getPreviousRevisions.
		QuestionDTO question = this.getLatestQuestionRevision(questionUid, false);

		if (question != null) {
			IQuestionServiceProvider service = ServiceFactory.questionService();
			return filterRevisions(service.getPreviousRevisions(questionUid));
		}

		return null;
	}


	/**
	 * Keeps one revision per burst of saves and filters the HTML of each one kept. For example,
	 * saves at 0 ms, 4000 ms and 7000 ms keep 0 and 7000: 4000 lies within 6000 ms of 0, while
	 * 7000 is more than 6000 ms from 0, the only one kept so far.
	 */
	private static List<QuestionDTO> filterRevisions(List<QuestionDTO> revisions) {
		List<QuestionDTO> output = new ArrayList<QuestionDTO>();

		final long ONE_MINUTE_IN_MILLIS = 60000;

		// Skip revisions saved within six seconds of one that is already kept.
		for (QuestionDTO curRevision : revisions) {
			Date curDate = curRevision.getLastModified();

			// 0.1 of a minute is 6000 ms, so the window runs from 6000 ms before to 6000 ms after
			// this revision.
			Date minDate = new Date((long)(curDate.getTime() - (ONE_MINUTE_IN_MILLIS * 0.1)));
			Date maxDate = new Date((long)(curDate.getTime() + (ONE_MINUTE_IN_MILLIS * 0.1)));

			// Only revisions already kept are compared, so a long chain of saves 5000 ms apart
			// keeps every other one rather than just the first.
			if (findDateRevision(output, minDate, maxDate) == null) {
				output.add(filterQuestionHtml(curRevision));
			}
		}

		return output;
	}

	/**
	 * The bounds are exclusive, so a revision exactly 6000 ms from a kept one is not treated as a
	 * duplicate.
	 */
	private static QuestionDTO findDateRevision(List<QuestionDTO> revisions, Date minDate, Date maxDate) {
		for (QuestionDTO curRevision : revisions) {
			if (curRevision.getLastModified().after(minDate) && curRevision.getLastModified().before(maxDate)) {
				return curRevision;
			}
		}

		return null;
	}


	@GET
	@Path("{questionUid}/preview")
	@Produces("text/plain")
	public String getQuestionPreview(@PathParam("questionUid")UUID questionUid) throws ServiceProviderException, UnknownModeException, InitException {
		// Takes the unfiltered DTO so the question is built from stored text; the HTML it renders
		// is filtered afterwards.
		QuestionDTO dto = this.getLatestQuestionRevision(questionUid, false);

      if (dto != null) {
			Question qu = Question.getQuestion(dto);
			Version version = qu.getVersion();
			qu.initialize(version);
			String quInHtml = qu.poseInHtml("0", null, version, this.request);
			return filterQuestionHtml(quInHtml);
		}

		return "";
	}


	/**
	 * Updates the question from the provided DTO.
	 */
	private QuestionDTO updateQuestion(QuestionDTO question) throws ServiceProviderException {
		// Saves the given DTO's content as the current question. It returns null when the question
		// is not editable or fails to initialize, and wraps any other failure in
		// ServiceProviderException.
		QuestionDTO localQuestion = this.getLatestQuestionRevision(question.getUid());

		// Edit rights are checked on the incoming DTO's author, while the existence check uses the
		// stored current revision.
		if (localQuestion != null && this.isAllowed(question)) {
			// The stored id and uid replace the incoming ones, so the save targets the current
			// revision whatever ids the DTO carried.
			question.setId(localQuestion.getId());
			question.setUid(localQuestion.getUid());

			try {
				Question ques = Question.getQuestion(question);

				// Initialize it
				if (!ques.initialize(null)) {
					// A question that cannot initialize is not saved.
					return null;
				}

				// Fields turns the initialized question into the Properties that saveToDB stores.
				Properties properties = new Fields(ques);

				QuestionDTO result = Question.saveToDB(question.getId(), properties, question.getAuthor());


				return result;
			} catch (Exception ex) {
				throw new ServiceProviderException(ex);
			}
		} else {
			return null;
		}
	}

	/**
	 * Updates an existing QuestionHeaderDTO.
	 */
	@PUT @Path("{questionUid}")
	@Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public QuestionHeaderDTO updateQuestionHeader(QuestionHeaderDTO question) throws ServiceProviderException {
		// Saves the posted header when the caller's class is the author of the stored question;
		// the caller's author uid is recorded as its modifier.
		UUID authorUid = this.ensureAuthorized();

		IQuestionHeaderServiceProvider service = ServiceFactory.questionHeaderService();

		QuestionHeaderDTO currentHeader = service.getQuestionHeader(question.getUid());

		// Permission is taken from the stored header, not from the posted one, so a changed class
		// id in the request body does not grant access.
		if (isAllowed(currentHeader)) {
			question.setModifiedBy(authorUid);

			service.save(question);

			// Make sure any copies on the Gateway that currently exist get
			// purged, otherwise the old one could still be served.
			QuestionDTO latestRevision = this.getLatestQuestionRevision(question.getUid());

			if (latestRevision != null) {
				// The cache is keyed by revision id, so the current revision's id is purged.
				QuestionCache.purgeQuestion(latestRevision.getId());
			}

			return question;
		} else {
			throw new ServiceProviderException("Unauthorized to update header");
		}
	}


	/**
	 * Changes privacy for a header found from the request's uid within the current class, through
	 * getQuestionHeaderByUidOrClonedFrom. When this instance unpublishes, it posts to this same
	 * path on the other instances.
	 */
	@POST @Path("{questionUid}/privacy")
	@Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public boolean updateQuestionPrivacy(PrivacyChangeRequest changeRequest) throws ServiceProviderException {
	   ClassDTO cls = this.ensureClass();

		IQuestionHeaderServiceProvider service = ServiceFactory.questionHeaderService();
		QuestionHeaderDTO question = service.getQuestionHeaderByUidOrClonedFrom(changeRequest.getQuestionUid(), cls.getId());

		return this.updateQuestionPrivacy(question, changeRequest.getNewPrivacy());
	}

	/**
	 * Same as the three-argument form with updateLinkedServers true.
	 */
	public boolean updateQuestionPrivacy(QuestionHeaderDTO question, @FormParam("privacy") Constants.PRIVACY_LEVEL newPrivacy) throws ServiceProviderException {
		return this.updateQuestionPrivacy(question, newPrivacy, true);
	}

	/**
	 * Returns false with no save when the privacy is unchanged. Otherwise it saves through
	 * updateQuestionHeader, which returns the header or throws, so a true result means it was
	 * saved.
	 */
	public boolean updateQuestionPrivacy(QuestionHeaderDTO question, Constants.PRIVACY_LEVEL newPrivacy, boolean updateLinkedServers) throws ServiceProviderException {
		if (question.getPrivacy() != newPrivacy) {
			question.setPrivacy(newPrivacy);

			boolean result = (updateQuestionHeader(question) != null);

			if (result) {
				// Fetched after the save so that the remote calls carry the question's current
				// uid.
				QuestionDTO latestRevision = this.getLatestQuestionRevision(question.getUid());

				if (updateLinkedServers) {
					try {
						// With ids growing as visibility narrows, any level beyond LINKED_SERVERS
						// removes the question from linked instances; widening it leaves them
						// alone.
						if (newPrivacy.id() > Constants.PRIVACY_LEVEL.LINKED_SERVERS.id()) {
							// No longer visible to linked servers, so take it off them.
							this.unpublishQuestion(latestRevision);
						}
					} catch (UniformInterfaceException ex) {
						// The linked server may not know about this question.
						ex.printStackTrace();
					}
				}
			}

			return result;
		}

		return false;
	}


	/**
	 * Visits every publish target in turn; an exception from one instance stops the loop for the
	 * instances after it.
	 */
	private void unpublishQuestion(QuestionDTO question) throws ServiceProviderException {
		List<InstanceDTO> instances = this.getPublishToInstances();

		if (log.isDebugEnabled()) {
			log.debug("Unpublishing question from linked instances");
		}
		for (InstanceDTO curInstance : instances) {
			this.unpublishQuestionFromInstance(question, curInstance);
		}
	}


	/**
	 * Asks one linked instance to make its copy private by posting to its questions/{uid}/privacy
	 * endpoint. It returns the remote response body, which unpublishQuestion discards.
	 */
	private String unpublishQuestionFromInstance(QuestionDTO question, InstanceDTO curInstance) throws ServiceProviderException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Unpublishing Question ").append(question.getUid().toString()).append(" from instance ").append(curInstance.getUid().toString()).toString());
		}

		// The instance's REST URL is followed by the question path and this instance's
		// authorization parameters in the query string.
		StringBuilder urlBuilder = new StringBuilder(curInstance.getRestUrl().toString());

		urlBuilder.append("/questions/")
			.append(question.getUid().toString())
			.append("/privacy")
			.append("?")
			.append(getAuthorizationUrlParams());

			URL url;

		// The Jersey client is created per call and destroyed in the finally block below, whether
		// the post succeeds or throws.
		Client client = Client.create();
		try {

		try {
			url = ModulesResource.makeUrlAbsolute(urlBuilder.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new ServiceProviderException("URL is invalid", e);
		}

		WebResource webResource = client.resource(url.toString());

		JSONObject input = new JSONObject();

		try {
			// The body carries the same two fields, questionUid and newPrivacy, that
			// PrivacyChangeRequest supplies to this class's own privacy endpoint.
			input.put("questionUid", question.getUid());
			input.put("newPrivacy", "PRIVATE");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Non-2xx answers from the remote surface as UniformInterfaceException, which
		// updateQuestionPrivacy catches.
		ClientResponse resourceResponse = webResource.type("application/json").post(ClientResponse.class, input.toString());

		System.out.println("Output from Server .... \n");
		String output = resourceResponse.getEntity(String.class);
       System.out.println(output);

		return output;
		} finally {
			client.destroy();
		}
	}



	@DELETE @Path("{questionUid}")
	@Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public QuestionHeaderDTO deleteQuestion(@PathParam("questionUid") UUID questionUid) throws ServiceProviderException {
		// Soft delete: the header is flagged and saved but kept, so undeleteQuestion can restore
		// it and permanentlyDeleteQuestion or cleanup can remove it later.
		QuestionHeaderDTO header = this.getQuestionHeader(questionUid);

		if (header != null && this.isAllowed(header)) {
			this.setQuestionDeleted(header, true);
			return header;
		}

		throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
											.entity(new StringBuilder("Question with id ").append(questionUid).append(" not found").toString())
											.build());
	}




	@DELETE @Path("{questionUid}/permanentlydelete")
	@Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Produces( MediaType.TEXT_PLAIN)
	public String permanentlyDeleteQuestion(@PathParam("questionUid") UUID questionUid) throws ServiceProviderException {
		// Removes a question for good only when it is already flagged deleted and the service's
		// canDelete accepts its current revision id; the outcome is reported as plain text.
		QuestionHeaderDTO header = this.getQuestionHeader(questionUid);

		if (header != null && this.isAllowed(header)) {
			// I can only permanently delete it if it is currently deleted.
			if (header.isDeleted()) {
				IQuestionHeaderServiceProvider headerService = ServiceFactory.questionHeaderService();
				IQuestionServiceProvider questionService = ServiceFactory.questionService();
				QuestionDTO latestRevision = questionService.getCurrentRevision(questionUid);

				// A question still referenced by an assignment is kept, and the caller is told so.
				if (questionService.canDelete(latestRevision.getId())) {
					headerService.delete(header);
					return "Deleted";
				} else {
					return "Referenced by Assignment";
				}


			}
		}

		// Covers a header that is not editable as well as one not yet flagged deleted; an
		// unviewable one has already thrown 404.
		return "Not found";
	}


	/**
	 * Deletes all questions that are marked for deletion, if they are no
	 * longer being referenced by any assignment.
	 */
	@POST @Path("cleanup")
	@Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Produces( {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public int cleanupDeletedQuestions() throws ServiceProviderException {
		// Permanently deletes every flagged question that the current class authors and that
		// canDelete accepts, and returns how many it removed; others are left flagged.
		IQuestionHeaderServiceProvider headerService = ServiceFactory.questionHeaderService();
		IQuestionServiceProvider questionService = ServiceFactory.questionService();


		QuestionSearcher searcher = new QuestionSearcher();
		searcher.setDeleted(true);

		int deleted = 0;

		// A null second argument searches without any sorter or pager.
		List<QuestionHeaderDTO> allDeleted = headerService.searchQuestions(searcher, null);

		for (QuestionHeaderDTO curHeader : allDeleted) {
			QuestionDTO latestRevision = questionService.getCurrentRevision(curHeader.getUid());

			// isAllowed narrows the global deleted list to questions the current class authors.
			if (this.isAllowed(curHeader) && questionService.canDelete(latestRevision.getId())) {
				headerService.delete(curHeader);
				deleted++;
			}
		}

		return deleted;
	}



	@POST @Path("{questionUid}/undelete")
	@Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public QuestionHeaderDTO undeleteQuestion(@PathParam("questionUid") UUID questionUid) throws ServiceProviderException {
		// Clears the deleted flag with the same checks as deleteQuestion.
		QuestionHeaderDTO header = this.getQuestionHeader(questionUid);

		if (header != null && this.isAllowed(header)) {
			this.setQuestionDeleted(header, false);
			return header;
		}

		throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
											.entity(new StringBuilder("Question with id ").append(questionUid).append(" not found").toString())
											.build());
	}





	/**
	 * Checks edit rights again, so a direct call with another class's header changes nothing.
	 */
	private void setQuestionDeleted(QuestionHeaderDTO question, boolean deleted) throws ServiceProviderException {
		if (question != null && this.isAllowed(question)) {
			IQuestionHeaderServiceProvider questionService = ServiceFactory.questionHeaderService();

			question.setDeleted(deleted);
			questionService.save(question);
		}
	}



	@GET
	@Path("{questionUid}/hints")
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public List<HintDTO> getHints(@PathParam("questionUid") UUID questionUid) {

		QuestionDTO revision;
		try {
			// Any service failure is turned into the 404 below rather than passed on.
			revision = this.getLatestQuestionRevision(questionUid);
		} catch (ServiceProviderException e) {
			revision = null;

		}
		if (revision != null) {
			return revision.getHints();
		}

		throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
											.entity("Not able find question")
											.build());
	}


	/**
	 * Add a new hint to the specified question.
	 */
	@POST
	@Path("{questionUid}/hints")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public void addHint(@PathParam("questionUid") UUID questionUid, HintDTO newHint) throws ServiceProviderException {
		// Creates a hint on the current revision, copying only the name, penalty, text and order
		// from the posted hint; the description starts empty and the modified time is now.
		ensureAuthorized(this.request);

		QuestionHeaderDTO header = this.getQuestionHeader(questionUid);

		if (header != null && this.isAllowed(header)) {
			IHintServiceProvider hintService = ServiceFactory.hintService();
			HintDTO hint = new HintDTO();
			// Hints belong to a revision id, so a hint added now stays with this revision and not
			// with later ones.
			hint.setQuestionId(this.getLatestQuestionRevision(questionUid).getId());
			hint.setName(newHint.getName());
			hint.setPenalty(newHint.getPenalty());
			hint.setHint(newHint.getHint());
			hint.setModified(new Date());
			hint.setDescription("");
			hint.setOrderId(newHint.getOrderId());

			hintService.save(hint);
			return;
		}

		throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
										.entity("Not able to edit question")
										.build());

	}

	/**
	 * Update the specified hint.
	 */
	@POST
	@Path("{questionUid}/hints/{hintId}")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public void updateHint(@PathParam("questionUid") UUID questionUid,
										@PathParam("hintId") long hintId,
										HintDTO newHint) throws ServiceProviderException {
		// Updates the editable fields of an existing hint in place; its description and question
		// id are left as they were.
		ensureAuthorized(this.request);

		QuestionHeaderDTO header = this.getQuestionHeader(questionUid);

		if (header != null && this.isAllowed(header)) {
			IHintServiceProvider hintService = ServiceFactory.hintService();
			HintDTO hint = hintService.findByTheId(hintId);

			if (hint != null) {
				// Only hints on the current revision can be changed; a hint of an older revision
				// or another question gets the 404 below.
				if (this.getLatestQuestionRevision(questionUid).getId() == hint.getQuestionId()) {
					hint.setName(newHint.getName());
					hint.setPenalty(newHint.getPenalty());
					hint.setHint(newHint.getHint());
					hint.setModified(new Date());
					hint.setOrderId(newHint.getOrderId());

					hintService.save(hint);
					return;
				}
			}
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
											.entity("Not able find hint")
											.build());
		}

		throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
										.entity("Not able to edit question")
										.build());
	}


	/**
	 * Deletes the specified hint.
	 */
	@DELETE
	@Path("{questionUid}/hints/{hintId}")
	@Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public void deleteHint(@PathParam("questionUid" ) UUID questionUid, @PathParam("hintId") long hintId) throws ServiceProviderException {
		// Deletes a hint under the same rules as updateHint: caller's class must author the
		// question and the hint must sit on its current revision.
		ensureAuthorized(this.request);

		QuestionHeaderDTO header = this.getQuestionHeader(questionUid);

		if (header != null && this.isAllowed(header)) {
			IHintServiceProvider hintService = ServiceFactory.hintService();
			HintDTO hint = hintService.findByTheId(hintId);

			if (hint != null) {
				if (this.getLatestQuestionRevision(questionUid).getId() == hint.getQuestionId()) {
					hintService.delete(hint);
					return;
				}
			}
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
											.entity("Not able find hint")
											.build());
		}

		throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
										.entity("Not able to edit question")
										.build());
	}

	@POST
	@Path("{questionUid}/attribution")
	@Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public void updateAttribution(@PathParam("questionUid") UUID questionUid, Attribution attribution) throws ServiceProviderException {
		// Records the caller as modifier and sets the question's school and author-credit flag; a
		// posted school uid picks an existing school, while a missing one creates a school from
		// the posted name.
		UUID authorUid = this.ensureAuthorized(this.request);

		QuestionHeaderDTO header = this.getQuestionHeader(questionUid);
		if (header != null && this.isAllowed(header)) {
			// First get the School, whether we are creating a new one or getting an existing one.
			// Then update the school uid, and the modified by and attribute author flags.
			IQuestionServiceProvider service = ServiceFactory.questionService();

			SchoolDTO school = this.getCreateSchool(attribution.getSchoolUid(), attribution.getSchoolName());
			service.updateQuestionAttribution(header.getUid(), authorUid, school.getUid(), attribution.isAttributeAuthor());
			return;
		}

		throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
										.entity("Not able to edit question")
										.build());
	}

	/**
	 * Get the existing school specified by the provided uid, or create a new one
	 * given the provided name.
	 */
	private SchoolDTO getCreateSchool(UUID schoolUid, String schoolName) throws ServiceProviderException {
		// A non-null uid is looked up as is; a null uid creates a new school under the configured
		// top school, owned by the logged-in user's author uid.
		ISchoolServiceProvider service = ServiceFactory.schoolService();

		if (schoolUid != null) {
			return service.getSchool(schoolUid);
		} else {
			SchoolDTO school = new SchoolDTO();
			school.setCreatedBy(this.getContext().getUser().getCreateAuthorUid());
			school.setName(schoolName);
			school.setParentUid(VelreNorSystemConfiguration.getCreateTopSchoolUid());

			service.saveSchool(school);

			return school;
		}
	}

	/**
	 * Forwards the question to the display action for rendering.
	 */
	@POST
	@Path("/preview")
	@Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public void previewQuestion(QuestionDTO question) throws ServletException, IOException,
											UnknownModeException, InitException, ServiceProviderException {
		// Builds the question from the posted DTO and forwards the servlet request to the display
		// action, which writes the response; the method itself returns nothing.
		Question q;

		q = Question.getQuestion(question);
		// The display action reads the question from this request attribute.
		this.request.setAttribute("questionPart", q);
		String path = "/contentmanager/DisplayQuestion.do?actionID=display";
		this.request.getRequestDispatcher(path).forward(this.request, this.response);
	}


	@POST
	@Path("/{questionUid}/report")
	@Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public void reportQuestion(@PathParam("questionUid") UUID questionUid, String message) throws ServiceProviderException {
		// Sends administrators a message naming the reporting author uid, the question's name and
		// uid, and the posted text.
		UUID authorUid = this.ensureAuthorized(this.request);

		StringBuilder emailBody = new StringBuilder();
		QuestionHeaderDTO question = this.getQuestionHeader(questionUid);

		emailBody.append("The user with Author ID ").append(authorUid)
					.append(" has reported the question \n")
					.append(question.getName()).append(" (").append(questionUid).append(")\n")
					.append(" with the message \n").append(message);

		this.sendAdministratorMessage("Maple T.A. Question Reported", emailBody.toString());
	}


	@POST
	@Path("/filter")
	@Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public String filterHtml(String html) {
		return filterQuestionHtml(html);
	}


	/**
	 * Edit rights: true only when the current class's id equals the question's author id. Cloning
	 * sets the author to the cloning class, so clones are editable by that class.
	 */
	protected boolean isAllowed(QuestionDTO question) {
		ClassDTO cls = this.ensureClass();

		if (cls != null && question != null) {
			return (cls.getId() == question.getAuthorId());
		}

		return false;
	}


	/**
	 * Decides on the header's current revision, so edit rights follow whoever authored that
	 * revision.
	 */
	protected boolean isAllowed(QuestionHeaderDTO questionHeader) throws ServiceProviderException {
		return this.isAllowed(questionHeader.getCurrentRevision());
	}




	/**
	 * Builds the URL that linked instances download from, which is this server's exportmodule
	 * endpoint for the question plus authorization query parameters. It returns null if the result
	 * is not a valid URL.
	 */
	private URL getQuestionDownloadUrl(QuestionHeaderDTO question) {
		 URL localUrl  = GatewayService.getServerURL();
		 String authorizationParameters = null;

		 try {
			 authorizationParameters = getAuthorizationUrlParams(this.getContext());
		 } catch (ServiceProviderException e1) {
			throw new WebApplicationException(e1);
		 }


		 StringBuilder builder = new StringBuilder(localUrl.toString());
		 // Appended directly to the server URL, so that URL must end with '/' for the path to be
		 // well formed.
		 builder.append("rest/questions/")
			 .append(question.getUid().toString())
			 .append("/exportmodule?")
			 .append(authorizationParameters);

		 try {
			 return new URL(builder.toString());
		 } catch (MalformedURLException e) {
			e.printStackTrace();
			 return null;
		 }
	}



	/**
	 * Runs the question service's hint update over its data and returns the service's integer
	 * result.
	 */
	@GET
	@Path("/updatehints")
	public int updateHints() throws ServiceProviderException {
		IQuestionServiceProvider service = ServiceFactory.questionService();
		return service.updateHints();
	}


}
