package gateway;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.questiongroup.IQuestionGroupServiceProvider;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.qbeditor.beans.ImportBean;

import gateway.question.InitException;
import gateway.question.Question;
import gateway.question.UnknownModeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import server.Server;
import server.cgi.CGI;

/**
 * A collection of <code>Topic</code> objects, making up a test.
 *         <p>
 *         Put in a datestamp so we don't have to re-create the question bank
 *         until the question bank has changed.
 */

public class Test implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * What the test is currently doing: nothing, validating or installing.
	 */
	public static enum ProcessingMode implements Serializable {
		INACTIVE, VALIDATING, INSTALLING
	};

	final static Log log = LogFactory.getLog(Test.class);

	final static Log validationlog = LogFactory.getLog(ValidateTest.class);
	/**
	 * The datestamp on this class. If this test is saved to the database, then
	 * this datestamp helps us keep track of whether the saved test is the same
	 * as the test that has been saved.
	 */
	private long datestamp = System.currentTimeMillis();

	/** The collection of <code>Topic</code> objects. */
	private Vector<Topic> topics = new Vector<Topic>();

	/** The Qu environment table. */
	private Properties environmentTable = new Properties();

	private ClassConf owner;

	private Testbank testbank;

	private transient ValidateTest validate;

	private boolean validTest = false;

	private volatile boolean validating = false;

	private transient Object ValidationMonitor;

	private volatile StringBuffer errorReport = new StringBuffer();

	private ProcessingMode mode = ProcessingMode.INACTIVE;

	private int savingTopicIndex;

	private int savingQuestionIndex;

	private int savingQuestionInTopicIndex;

	private int totalQuestionCount = 0;

	/**
	 * Create a new <code>Test</code> with no parent.
	 */
	public Test() {
	}

	/**
	 * Create a new <code>Test</code> with no parent based on a given Test
	 * object.
	 * 
	 * @param t
	 *            the <code>Test</code> to copy from
	 */
	public Test(Test t) {
		// Only the environment and topics are copied deeply, and each copied topic is re-parented
		// to this test. The datestamp is new, and the mode and validation state start fresh; owner
		// and testbank are shared with t.
		this.environmentTable = (Properties) t.environmentTable.clone();
		this.topics = new Vector<Topic>(t.topics.size());
		Iterator<Topic> topic = t.topics.iterator();
		while (topic.hasNext()) {

			Topic oldTopic = topic.next();
			Topic newTopic = (Topic) oldTopic.clone();
			newTopic.setParent(this);
			this.topics.add(newTopic);
		}
		this.owner = t.owner;
		this.testbank = t.testbank;
		this.validTest = t.validTest;
		this.totalQuestionCount = t.totalQuestionCount;
	}

	/**
	 * Construct a new <code>Test</code> from an <code>InputStream</code>
	 * already formatted in <code>Qu</code> format. Rather than reading
	 * information directly from the <code>InputStream</code>, we translate
	 * the <code>InputStream</code> to a <code>Map</code> and read
	 * information from the <code>Map</code>.
	 * 
	 * @param inputStream
	 *            the <code>InputStream</code> to read from
	 * @param owner
	 *            The classconf which owns this test
	 * @exception java.io.IOException
	 *                if reading fails
	 */
	public Test(InputStream inputStream, ClassConf owner) throws IOException {
		// The testbank is built with a null owner, so the owner is assigned afterwards.
		this(inputStream, new Testbank(null));
		this.owner = owner;
	}

	/**
	 * Construct a new <code>Test</code> from an <code>InputStream</code>
	 * already formatted in <code>Qu</code> format. Rather than reading
	 * information directly from the <code>InputStream</code>, we translate
	 * the <code>InputStream</code> to a <code>Map</code> and read
	 * information from the <code>Map</code>.
	 * 
	 * @param inputStream
	 *            the <code>InputStream</code> to read from
	 * @param owner
	 *            The classconf which owns this test
	 * @param testbankName
	 *            The name of the question bank.
	 * @exception java.io.IOException
	 *                if reading fails
	 */
	public Test(InputStream inputStream, ClassConf owner, String testbankName)
			throws IOException {
		this(inputStream, new Testbank(owner, testbankName));
		this.owner = owner;
	}

	/**
	 * Construct a new <code>Test</code> from an <code>InputStream</code>
	 * already formatted in <code>Qu</code> format. Rather than reading
	 * information directly from the <code>InputStream</code>, we translate
	 * the <code>InputStream</code> to a <code>Map</code> and read
	 * information from the <code>Map</code>.
	 * 
	 * @param inputStream
	 *            the <code>InputStream</code> to read from
	 * @param testbank
	 *            the <code>Testbank</code> that we're using
	 * @exception java.io.IOException
	 *                if reading fails
	 */
	public Test(InputStream inputStream, Testbank testbank) throws IOException {
		if (testbank != null) {
			this.testbank = testbank;
			this.owner = this.testbank.getOwner();
		}

		Reader inReader = new InputStreamReader(inputStream);

		String questionMode = "";

		// Preload the test answer information for an entire test
		Map<String, String> hash = CGI.load(inReader);

		Iterator<Map.Entry<String, String>> it = hash.entrySet().iterator();

		while (it.hasNext()) {

			Map.Entry<String, String> entry = it.next();

			String key = entry.getKey();

			String value = entry.getValue();

			StringTokenizer sst = new StringTokenizer(key, ".", false);

			try {

				int i;

				int j;

				String tag = sst.nextToken();

				if (tag.equals("test")) { // test.* lines are skipped
				} else if (tag.equals("qu")) {
					// -------------------GET TOPIC AND SECTION IDs-------------

					tag = sst.nextToken();

					if (tag.equals("env")) {
						// Qu environment lines
						String name = sst.nextToken("").substring(1);

						environmentTable.put(name, value.trim());

					} else {

						// Topic and question numbers in keys are 1-based. Growing the vector with
						// setSize pads it with nulls, and --i then turns the number into a slot
						// index, so "qu.3..." fills slot 2 and leaves slots 0 and 1 null until
						// their own keys arrive.
						i = Integer.parseInt(tag);

						if (i > topics.size()) {
							topics.setSize(i);
						}

						Topic t;

						if ((t = topics.get(--i)) == null) {
							topics.set(i, t = new Topic(this)); // Create a
							// blank Topic
						}

						// -------GETS Widget and Section Information---------

						tag = sst.nextToken();

						try {
							j = Integer.parseInt(tag);
						} catch (NumberFormatException e) {
							t.init(tag, value); // If j not a number--then this
							// is the header string
							continue;
						}

						if (j > t.size()) {
							t.setSize(j);
						}

						--j;

						Question q; // create a new question as needed.

						if ((q = t.question(j)) == null) {

							// If our question is empty

							questionMode = hash.get(
									"qu." + (i + 1) + "." + (j + 1) + ".mode")
									.trim();

							try {
								q = Question.getQuestion(questionMode);
							} catch (Exception e) {
								Server.err
										.println("Incorrect mode set: mode="
												+ questionMode);
								// An unknown mode leaves the slot null, so each later entry for
								// the same question tries again and is skipped again.
								// totalQuestionCount counts only questions that were created.
								continue;
							}

							totalQuestionCount++;

							t.set(j, q); // Set that question to be blank
						}

						// tokens will be built as follows below:
						// [0] - Widget Name (question...)
						// [1] - Section Name (typically Problem1)
						// [2] - Part Name (usually a letter a-z)
						// [3] - [5] Answer Sections (answer_left,
						// answer_width, etc)

						String tokens[] = new String[sst.countTokens()];

						for (int k = 0; k < tokens.length; k++) {
							tokens[k] = sst.nextToken(); // Get all of the
							// apropos tokens
						}

						try { // Now initialize the question with the given
							// answer data
							if ("question".equals(tokens[0])) {
								// Point applet codebases at this server's modules
								String orig = "(<applet.*codebase\\s*=\\s*[\"])([^\"]*modules[^\"]*)([\"])";
								String replace = "$1"
										+ GatewayService.getServerURL()
										+ "modules$3";
								value = value.replaceAll(orig, replace);
							}
							q.init(tokens, value);
						} catch (InitException e) { // Error during
							// initialization
							Server.err.println("Error initializing "
									+ "question" + key + ": " // the key string that was used
									+ e.getMessage());

						}
					}
				} else {
					throw new Exception("invalid tag");
				}
			} catch (Exception e) {
				Server.err.println("Error handling " + key + ": " // the key string that was used
						+ value + " ... " + e.getMessage());
			}
		}

		topics.trimToSize(); // Get rid of excess Topics

		// The environment is handed to the questions only after every key has been read, because
		// qu.env lines can come after the question lines.
		for (int i = 0; i < topics.size(); i++) {
			Topic t = topic(i);
			if (t != null) {
				t.trimToSize();
				for (int j = 0; j < t.size(); j++) { // iterate through the
					// questions of the topic
					Question q = t.question(j);
					if (q != null) {
						q.setEnvironment(environmentTable);
					}
				}
			}
		}
		
		// Restores the flag that setValidTest writes into the environment table, so a saved bank
		// keeps its validated state when reloaded.
		validTest = environmentTable.getProperty("validTest", "false").equals("true");

	}

	/**
	 * Returns whether or not the validation thread is currently running.
	 * 
	 * @return boolean
	 */
	public synchronized boolean isValidating() {
		// Both the thread object and its running flag are required.
		if (validate != null && validating)
			return true;
		return false;
	}

	/**
	 * Gets the processingTopicIndex attribute of the Test object
	 * 
	 * @return the processTopicIndex value
	 */
	public int getProcessingTopicIndex() {
		// validate is non-null here, because VALIDATING is returned only when isValidating found
		// it set.
		if (getProcessingMode() == ProcessingMode.VALIDATING)
			return validate.getTopicIndex();
		if (getProcessingMode() == ProcessingMode.INSTALLING)
			return savingTopicIndex;
		return 0;
	}

	/**
	 * Returns what the test is currently doing.
	 * 
	 * @return the processing mode
	 */
	public ProcessingMode getProcessingMode() {
		// The VALIDATING mode is reported only while the thread is still running. After it
		// finishes, the mode field still says VALIDATING, but INACTIVE is returned.
		if ((mode == ProcessingMode.VALIDATING) && isValidating())
			return ProcessingMode.VALIDATING;
		if (mode == ProcessingMode.INSTALLING)
			return ProcessingMode.INSTALLING;
		return ProcessingMode.INACTIVE;
	}

	/**
	 * Gets the processingQuestionIndex attribute of the Test object
	 * 
	 * @return the processingQuestionIndex value
	 */
	public int getProcessingQuestionIndex() {
		if (getProcessingMode() == ProcessingMode.VALIDATING)
			return validate.getQuestionIndex();
		if (getProcessingMode() == ProcessingMode.INSTALLING)
			return savingQuestionIndex;
		return 0;
	}

	/**
	 * Gets the questionsInTopicCount attribute of the Test object
	 * 
	 * @return The questionsInTopicCount value
	 */
	public int getQuestionsInTopicCount(int topicIndex) {
		Topic topic = topics.get(topicIndex);
		return topic.size();
	}

	/**
	 * Gets the processingQuestionInTopicIndex attribute of the Test object
	 * 
	 * @return the value
	 */
	public int getProcessingQuestionInTopicIndex() {
		if (getProcessingMode() == ProcessingMode.VALIDATING)
			return validate.getQuestionInTopicIndex();
		if (getProcessingMode() == ProcessingMode.INSTALLING)
			return savingQuestionInTopicIndex;
		return 0;
	}

	/**
	 * The total number of questions.
	 * 
	 * @return The total value
	 */
	public int getTotalQuestionCount() {
		return totalQuestionCount;
	}

	/**
	 * increments the questionCount
	 */
	protected void incrementSavingQuestionIndex() {
		savingQuestionIndex++;
		this.log.info("saving question " + savingQuestionIndex);
	}

	/**
	 * sets the topic.questionsCount attribute
	 * 
	 * @param index
	 *            the topic question number
	 */
	protected void setSavingQuestionInTopicIndex(int index) {
		savingQuestionInTopicIndex = index;
	}

	/**
	 * Returns the datestamp of this <code>Test</code> object
	 * 
	 * @return the timestamp
	 */
	long getDatestamp() {
		return datestamp;
	}

	/**
	 * Starts validation in a background thread and waits for it to begin.
	 */
	public void doValidation() {
		// The mode is set before the thread starts, so progress queries report validation as soon
		// as its flag is up.
		mode = ProcessingMode.VALIDATING;
		ValidationMonitor = new Object();
		validate = new ValidateTest(this);
		validate.setDaemon(true);
		Thread t = new Thread(validate, "QB Validation");
		t.start();
		synchronized (ValidationMonitor) {
			while (!validating) {
				if (validationlog.isDebugEnabled()) {
					validationlog
							.debug("...waiting for validation thread to start.");
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			ValidationMonitor.notifyAll();
		}
	}

	/**
	 * Set the value of the validTest property and record it in the
	 * environment table.
	 * 
	 * @param valid
	 *            the new value of the validTest property
	 */
	public synchronized void setValidTest(boolean valid) {
		this.validTest = valid;
		environmentTable.put("validTest", String.valueOf(validTest));
	}

	/**
	 * Get the value of the validTest property.
	 * 
	 * @see #validTest
	 * @return the value of the validTest property
	 */
	public boolean isValidTest() {
		return this.validTest;
	}

	/**
	 * Continues if we need to continue doing validation.
	 * 
	 * @return boolean whether we should continue the validation
	 */
	public synchronized boolean continueValidation() {
		// Without a validation thread, validation never continues.
		return validate != null ? !validate.isStopRequested() : false;
	}

	/**
	 * stop validation of question bank.
	 */
	public synchronized void stopValidation() {
		if (!isValidating()) {
			return;
		}
		// Stop validation
		validate.requestStop();
	}

	/**
	 * Stores the validation error report; the test is valid if it is empty.
	 * 
	 * @param errorReport
	 *            the accumulated validation errors
	 */
	public synchronized void setErrorReport(StringBuffer errorReport) {
		this.errorReport = errorReport;
		// A test is valid only when the report is empty. A stopped run always adds "validation
		// interrupted", so it never marks the test valid.
		setValidTest(errorReport.length() == 0);
	}

	/**
	 * Waits for any running validation to finish, then returns the errors
	 * from the validation of the test.
	 * 
	 * @return an error message if necessary
	 */
	public String getValidationErrorMsg() {
		// Polls once a second until any running validation ends. Interrupts are ignored, so the
		// wait continues.
		while (isValidating()) // Wait for validation to finish
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
			}
		}

		return errorReport.toString();
	}

	/**
	 * Returns the number of <code>Topic</code> components objects in
	 * <code>this</code>.
	 * 
	 * @return the size
	 */
	public int size() {
		return topics.size();
	}

	/**
	 * Adds the contents of the given <code>Test</code> to this one.
	 * 
	 * @param theTest
	 *            the <code>Test</code> to add to this <code>Test</code>
	 */
	public void append(Test theTest) {
		/*
		 * This does not change the owner, testbank, or validation status
		 */
		synchronized (theTest) {
			// Locking theTest keeps its topics and environment consistent while they are copied.
			// Environment keys already present here are overwritten by theTest's values.
			for (int i = 0; i < theTest.size(); i++) {
				Topic t = (Topic) theTest.topic(i).clone();
				topics.add(t);
				t.setParent(this);
			}
			environmentTable.putAll(theTest.getEnv());
		}
		totalQuestionCount += theTest.getTotalQuestionCount();
	}

	protected int incrementQuestionCount(int questionCount) {
		totalQuestionCount += questionCount;
		return this.totalQuestionCount;
	}

	/**
	 * Return the environment table
	 * 
	 * @return the env
	 */
	public Properties getEnv() {
		return environmentTable;
	}

	/**
	 * Saves <code>this</code> to the database. To save to a file, see
	 * <code>Test.saveTo(OutputStream,ImportBean)</code>.
	 * 
	 * @param importBean
	 *            -- database access bean.
	 * @throws Exception
	 */
	public void saveToDB(ImportBean importBean) throws Exception {
		saveTo(null, importBean);
	}

	/**
	 * Saves <code>this</code> to an <code>OutputStream</code>, or to the
	 * database if <code>out</code> is <code>null</code>.
	 * 
	 * @param out
	 *            the <code>OutputStream</code> to write to
	 */
	public synchronized void saveTo(OutputStream out, ImportBean importBean)
			throws Exception {
		boolean saveToFile = (out != null);
		PrintWriter pw = null;
		Enumeration<Object> e;
		mode = ProcessingMode.INSTALLING;
		try {
		this.log.info("Starting question bank installation...");
		if (saveToFile) {
			pw = new PrintWriter(new OutputStreamWriter(out));

			// Keys beginning with "." are kept in memory only and never written. Each entry is a
			// "qu.env.name=" line, then the value on its own line, then an "@" terminator.
			for (e = environmentTable.keys(); e.hasMoreElements();) {
				String var = e.nextElement().toString();
				if (!var.startsWith(".")) {
					String val = environmentTable.getProperty(var);
					pw.println("qu.env." + var + "=");
					pw.println(val);
					pw.println("@");
				}
			}
		} else {
			// The question group is looked up by testbank name and author and created if missing.
			// Either way its id becomes the parent group for the imported questions.
			if (!importBean.noGroup() && importBean.useTopic()) {
				// Use the question group named after the testbank, creating
				// it if it doesn't exist yet.
				IQuestionGroupServiceProvider groups = ServiceFactory
						.questionGroupService();
				QuestionGroupDTO qg = groups.getGroupByName(
						this.getTestbankName(), importBean.getAuthor());
				if (qg == null) {
					qg = new QuestionGroupDTO();
					qg.setName(this.getTestbankName().trim());
					qg.setCreator(importBean.getAuthor());
					qg.setCreated(new Date());
					groups.saveGroup(qg);
					importBean.setParentGroupId(qg.getId());
				} else {
					importBean.setParentGroupId(qg.getId());
				}
			}
		}

		// savingQuestionIndex starts from 0 on each save. It is advanced through
		// incrementSavingQuestionIndex, while savingTopicIndex is 1-based, matching the "qu.<n>."
		// prefix.
		savingQuestionIndex = 0;

		for (int i = 0; i < size(); i++) {
			savingTopicIndex = i + 1;
			this.log.info("saving topic " + savingTopicIndex);
			// When saving to the database, pw is null and is passed through to Topic.saveTo.
			topic(i).saveTo(pw, "qu." + (i + 1) + ".", importBean);
			if (saveToFile) {
				pw.println();
				pw.println();
			}
		}

		if (saveToFile) {
			pw.flush();
		}

		this.log.info("Stopping question bank installation.");
		} finally {
			mode = ProcessingMode.INACTIVE;
		}
	}

	/**
	 * Returns the <code>i</code>-th <code>Topic</code> in
	 * <code>this</code>.
	 * 
	 * @param i
	 *            the index of the <code>Topic</code>
	 * @return the <code>Topic</code>
	 */
	public Topic topic(int i) {
		return topics.get(i);
	}

	/**
	 * Adds the given <code>Topic</code> to this <code>Test</code>.
	 * 
	 * @param t
	 *            the <code>Topic</code> to add
	 */
	public void add(Topic t) {
		topics.add(t);
		t.setParent(this);
	}

	public void add(int pos, Topic t) {
		topics.add(pos, t);
		t.setParent(this);
	}

	/**
	 * The topic's question count is subtracted before removal, so get throws on a bad position
	 * before the count changes.
	 */
	public Topic remove(int pos) {
		Topic removed = topics.get(pos);
		int count = 0;
		for (int j = 0; j < removed.size(); j++) {
			if (removed.question(j) != null) {
				count++;
			}
		}
		incrementQuestionCount(-1 * count);
		return topics.remove(pos);
	}

	/**
	 * Returns the owner.
	 * 
	 * @return the owner
	 */
	public ClassConf getOwner() {
		return owner;
	}

	/**
	 * Set the owner to the given ClassConf.
	 * 
	 * @param cc
	 *            the new owner
	 */
	public void setOwner(ClassConf cc) {
		owner = cc;
	}

	/**
	 * Returns the testbank.
	 * 
	 * @return the testbank
	 */
	public Testbank getTestbank() {
		return testbank;
	}

	/**
	 * Set the testbank to the given Testbank
	 * 
	 * @param tb
	 *            the new testbank
	 */
	public void setTestbank(Testbank tb) {
		this.testbank = tb;
	}

	public String getTestbankName() {
		if (testbank != null) {
			return testbank.getTestbankName();
		}
		return "";
	}

	/**
	 * Returns the collection of <code>Topic</code> objects.
	 * 
	 * @return the topics
	 */
	public Vector<Topic> getTopics() {
		return topics;
	}

	/**
	 * Returns a copy of <code>this</code>, or <code>null</code> if cloning
	 * fails.
	 * 
	 * @return the clone
	 */
	public Object clone() {
		try {
			// super.clone copies every field, including the datestamp and the validation
			// references. Only the environment table and the topic list are replaced with copies.
			Test newTest = (Test) super.clone();

			newTest.environmentTable = (Properties) this.environmentTable
					.clone();
			newTest.topics = new Vector<Topic>(topics.size());
			Iterator<Topic> topic = topics.iterator();
			while (topic.hasNext()) {

				Topic oldTopic = topic.next();
				Topic newTopic = (Topic) oldTopic.clone(); // copy
				// everything
				newTopic.setParent(newTest);
				newTest.topics.add(newTopic);
			}
			return newTest;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Resets the datestamp on this QB.
	 */
	public void resetDatestamp() {
		this.datestamp = System.currentTimeMillis();
	}

	/**
	 * This thread is spawned by the doValidation() method and actually does
	 * the validation
	 */
	class ValidateTest extends Thread {

		private final Test test;

		/**
		 * The accumulated validation error report
		 */
		private StringBuffer errorReport = new StringBuffer();

		/**
		 * <code>true</code> if we are to stop the validation of the test.
		 * Meaning a set of topics.
		 */
		private volatile boolean stopRequested = false;

		/** Index for the Question in a Topic that is currently being validated. */
		private int questionInTopicIndex = 0;

		/**
		 * Index for the Topic of the test that is currently being validated
		 */
		private int topicIndex = 0;

		/**
		 * Index for the question of the test that is currently being validated
		 */
		private int questionIndex = 0;

		public ValidateTest(Test testToValidate) {
			this.test = testToValidate;
		}

		public void run() {
			// Runs only if no validation is flagged, and sets the flag right away; doValidation
			// keeps looping until it sees this flag.
			if (!test.validating) {
				validationlog.info("Starting question bank validation...");
				test.validating = true;
				try {
					test.setValidTest(false);// Assume not a valid test to
					// start.
					synchronized (test.ValidationMonitor) {
						while (!test.validating) {
							test.ValidationMonitor.wait();
						}
					}
				} catch (InterruptedException e) {
					if(validationlog.isInfoEnabled()){
						validationlog
						.info("...validation thread interrupted.  Aborting.");
				    return;
					}
				}
				validate();
				test.setErrorReport(this.errorReport);
				validationlog.info("Stopping question bank validation.");

				// Cleared only after setErrorReport, so a caller that has been waiting in
				// getValidationErrorMsg reads the finished report once isValidating turns false.
				test.validating = false;
			}
		}

		/**
		 * Validate this <code>Test</code> object. That is, make sure that each
		 * <code>Question</code> object that this <code>Test</code> contains can
		 * successfully initialize themselves, and that we don't have any blank
		 * <code>Question</code> objects.
		 */
		private void validate() {

			Vector<Topic> temp = test.getTopics();
			int i = 0;
			topicIndex = 0;
			Enumeration<Topic> enumerator = temp.elements();
			while ((enumerator.hasMoreElements()) && !stopRequested) {
				try {
					// topicIndex is incremented before the topic is checked, so progress is
					// 1-based and counts null or incomplete topics too. questionIndex is not
					// reset, and it runs across the whole test.
					topicIndex++;
					i++;
					questionInTopicIndex = 0;
					Topic topic = enumerator.nextElement();

					// Validate the current topic
					if (topic != null && topic.isComplete()) // Valid topic
					{
						for (int j = 0; j < topic.size() && !stopRequested; j++) {
							questionIndex++;
							questionInTopicIndex++;
							validationlog.info("...validating question "
									+ questionInTopicIndex + " out of "
									+ topic.size() + " in topic " + topicIndex
									+ " : " + questionIndex + " / "
									+ test.getTotalQuestionCount() + " total.");
							try {
								Question q = topic.question(j);
								if (q == null) {
									errorReport.append("<P><B>"); // Bold Test
									// TopicID
									errorReport.append(MessageUtils
											.getMessage("Test.Topic")
											+ i);
									if (topic.getTopicDescription() != null) {
										errorReport
												.append(" ("
														+ topic
																.getTopicDescription()
														+ ") ");
									}
									errorReport.append(":</B><BR>");
									errorReport
											.append(MessageUtils
													.getMessage(
															"Test.Error.MissingQuestionNumber",
															new Object[] { new Integer(
																	j + 1) }));
								} else {
									// Check for known mode.
									try {
										Question.getQuestion(q.getMode());
									} catch (UnknownModeException e) {
										errorReport.append("<P><B>");
										errorReport
												.append(MessageUtils
														.getMessage("Test.Topic")
														+ i);
										if (topic.getTopicDescription() != null) {
											errorReport
													.append(" ("
															+ topic
																	.getTopicDescription()
															+ ") ");
										}
											errorReport.append(":</B><BR>");
											errorReport
													.append(MessageUtils
															.getMessage(
																	"Test.Error.UnknownQuestionMode",
																	new Object[] {
																			q
																					.getMode(),
																			new Integer(
																					j + 1) })
															+ ".<P>");
											// A question with an unknown mode is not initialized,
											// so it gets no second error entry.
											continue;
									}
									// Initialize question
									if (!q.initialize(null)) {
										errorReport.append("<P><B>"); // Bold
										// Test
										// TopicID
										errorReport
												.append(MessageUtils
														.getMessage("Test.Topic")
														+ i);
										if (topic.getTopicDescription() != null) {
											errorReport
													.append(" ("
															+ topic
																	.getTopicDescription()
															+ ") ");
										}
										errorReport.append(":</B><BR>");
										errorReport
												.append(MessageUtils
														.getMessage(
																"Test.Error.IncompleteQuestion",
																new Object[] { new Integer(
																		j + 1) }));
										errorReport.append("is incomplete.<P>");
										errorReport.append(q
												.getIncompleteMsg());
									}
								}
							} catch (Exception e) {
								errorReport.append("<P><B>"); // Bold Test
								// TopicID
								errorReport
										.append(MessageUtils
												.getMessage("Test.Topic")
												+ i);
								if (topic.getTopicDescription() != null) {
									errorReport.append(" ("
											+ topic.getTopicDescription()
											+ ") ");
								}
								errorReport.append(":</B><BR>");
								errorReport
										.append(MessageUtils
												.getMessage("Test.Error.QuestionException")
												+ (j + 1)
												+ ": "
												+ "Exception "
												+ e.getMessage() + "<P>");
							}
						}
					} else { // Invalid topic
						errorReport.append("<P><B>"); // Bold Test TopicID
						errorReport
								.append(MessageUtils.getMessage(
										"Test.Error.TopicContainsUnvalidatedQuestions",
										new Object[] { new Integer(i) }));
						errorReport.append("</B>");
					}
				} catch (Exception e) {
					errorReport.append("<P>");
					errorReport.append(MessageUtils.getMessage(
							"Test.Error.InitializingTopic",
							new Object[] { new Integer(i) }));
				}
			}
			// This marker also makes setErrorReport record the test as invalid.
			if (stopRequested) { // Show in the message that this stopped
				// midway
				errorReport.append("<P>");
				errorReport.append("validation interrupted");
			}
		}

		/**
		 * Read by the loops in validate between questions and topics, so stopping takes effect
		 * after the current question.
		 */
		public void requestStop() {
			this.stopRequested = true;
		}

		public boolean isStopRequested() {
			return stopRequested;
		}

		public int getTopicIndex() {
			return topicIndex;
		}

		public int getQuestionIndex() {
			return questionIndex;
		}

		public int getQuestionInTopicIndex() {
			return questionInTopicIndex;
		}
	}// end inner class

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/**
	 * Restarts validation if it was running when this test was serialized.
	 * 
	 * @param in
	 *            the stream to read from
	 * @exception java.io.IOException
	 *                if reading fails
	 * @exception ClassNotFoundException
	 *                if a serialized class cannot be found
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		// validate and ValidationMonitor are transient and come back null. The flag is cleared
		// first because ValidateTest.run returns without doing anything while it is set;
		// doValidation then starts a new thread.
		if (validating) {
			validating = false;
			doValidation();
		}
	}

}
