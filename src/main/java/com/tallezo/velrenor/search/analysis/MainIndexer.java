/*
 * startService opens an IndexWriter on the index directory, wraps it in a SearcherManager and
 * schedules a daemon Timer that runs updateIndex at once and then every UPDATE_PERIOD seconds,
 * while stopService cancels the timer and closes both. The writer and manager live in static
 * fields of Environment, so updateIndex works only after startService has set them. All three
 * methods lock the class, so a rebuild never overlaps a start or stop. The update period comes
 * from the properties file before scheduling, and each finished rebuild writes the period and time
 * back.
 */
package com.tallezo.velrenor.search.analysis;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.question.QuestionSearcher;
import com.tallezo.velrenor.pm.Constants;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;
import com.tallezo.velrenor.search.Environment;
import com.tallezo.velrenor.search.Environment.ObjectType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.FSDirectory;

/**
 * Keeps the Lucene index of the public content (questions, question groups with their
 * assignments, and the classes that published them) under gateway home/search/index, rebuilt
 * every Environment.UPDATE_PERIOD seconds. Each document stores name, type, uid, url and content.
 */
public class MainIndexer {

	private static final Log log = LogFactory.getLog(MainIndexer.class);

	/**
	 * Non-null only while the service runs; it is read and set only under the class lock.
	 */
	private static Timer timer;

	public static synchronized void startService() {
		// A second start while running does nothing, so there is never more than one writer or
		// timer.
		if (timer != null) {
			return;
		}
		try {
			// Read before scheduling, because the period loaded here sets the timer period below.
			readProperties();
			File dir = new File(Environment.INDEX_PATH);
			dir.mkdirs();
			IndexWriterConfig config = new IndexWriterConfig(Environment.LUCENE_VERSION, Environment.analyzer);
			Environment.writer = new IndexWriter(FSDirectory.open(dir), config);
			// Committing at once writes an index to the directory even when nothing has been added
			// yet.
			Environment.writer.commit();
			Environment.manager = new SearcherManager(Environment.writer, true, null);
			Environment.updateInitStatus(true);
		} catch (IOException e) {
			log.error("The search index could not be opened", e);
			// No timer is scheduled and timer stays null, so a later startService tries again.
			return;
		}
		timer = new Timer("MainIndexer", true);
		// Delay 0 runs the first rebuild at once; the period is in milliseconds, so a period of 60
		// gives 60000.
		timer.schedule(new TimerTask() {
			public void run() {
				updateIndex();
			}
		}, 0, Environment.UPDATE_PERIOD * 1000);
	}

	public static synchronized void stopService() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		Environment.updateInitStatus(false);
		try {
			// The manager is closed before the writer it was opened from.
			if (Environment.manager != null) {
				Environment.manager.close();
			}
			if (Environment.writer != null) {
				Environment.writer.close();
			}
		} catch (IOException e) {
			log.error("The search index could not be closed", e);
		}
		// Both fields are cleared even when closing threw, so the next start opens new ones.
		Environment.manager = null;
		Environment.writer = null;
	}

	/**
	 * Rebuilds the index from the public content and records the time in index.properties.
	 */
	static synchronized void updateIndex() {
		// The whole index is dropped and rebuilt each run; searchers keep the view they had until
		// maybeRefresh runs after the commit. Any failure is only logged, and the timer keeps
		// running.
		try {
			IndexWriter writer = Environment.writer;
			writer.deleteAll();
			QuestionSearcher searcher = new QuestionSearcher();
			searcher.setPrivacy(Constants.PRIVACY_LEVEL.PUBLIC);
			for (QuestionHeaderDTO header : ServiceFactory.questionHeaderService().searchQuestions(searcher, null)) {
				// A header without a current revision is indexed by its name alone, since
				// document() skips null texts.
				QuestionDTO q = header.getCurrentRevision();
				writer.addDocument(document(ObjectType.QUESTION, header.getName(), header.getUid().toString(),
						"rest/questions/" + header.getUid() + "/preview",
						q == null ? null : q.getDescription(), q == null ? null : q.getQuestionText()));
			}
			// Ids of classes already indexed, so a class that created several public groups gets
			// one COURSE document.
			Set<Long> classes = new HashSet<Long>();
			List<QuestionGroupDTO> groups = new ArrayList<QuestionGroupDTO>(
					ServiceFactory.questionGroupService().findTopGroupsByPrivacy(Constants.PRIVACY_LEVEL.PUBLIC));
			// groups grows inside the loop, as each group's children are appended below, so this
			// index loop walks the whole tree level by level; a for-each loop would throw
			// ConcurrentModificationException.
			for (int i = 0; i < groups.size(); i++) {
				QuestionGroupDTO group = groups.get(i);
				String groupUrl = "rest/groups/" + group.getUid();
				writer.addDocument(document(ObjectType.QUESTION_GROUP, group.getName(), group.getUid().toString(),
						groupUrl, group.getDescription()));
				for (AssignmentDTO a : ServiceFactory.assignmentService().getAssignmentsInGroup(group.getId())) {
					writer.addDocument(document(ObjectType.ASSIGNMENT, a.getName(), a.getUid().toString(),
							groupUrl + "/assignments", a.getDescription()));
				}
				ClassDTO cls = group.getCreator();
				if (cls != null && classes.add(cls.getId())) {
					// The class's url is that of the first group found for it, and its name is its
					// only text.
					writer.addDocument(document(ObjectType.COURSE, cls.getName(), String.valueOf(cls.getUid()),
							groupUrl, cls.getName()));
				}
				groups.addAll(ServiceFactory.questionGroupService().findGroupsByParent(group));
			}
			// Commit first, then refresh so new searchers see the rebuilt index; the properties
			// are written only after both succeed.
			writer.commit();
			Environment.manager.maybeRefresh();
			writeProperties();
		} catch (Exception e) {
			log.error("The search index could not be updated", e);
		}
	}

	/**
	 * type, uid and url are stored as single untokenized terms for exact matching, while name and
	 * the default field are tokenized. Content is the name plus each non-null text with tags
	 * replaced by spaces: name "Loops" and text "<p>for</p>" give "Loops  for ".
	 */
	private static Document document(ObjectType type, String name, String uid, String url, String... texts) {
		Document doc = new Document();
		doc.add(new StringField("type", type.toString(), Field.Store.YES));
		doc.add(new StringField("uid", uid, Field.Store.YES));
		doc.add(new StringField("url", url, Field.Store.YES));
		doc.add(new TextField("name", name == null ? "" : name, Field.Store.YES));
		StringBuilder content = new StringBuilder(name == null ? "" : name);
		for (String text : texts) {
			if (text != null) {
				content.append(' ').append(text.replaceAll("<[^>]*>", " "));
			}
		}
		doc.add(new TextField(Environment.DEFAULT_FIELD, content.toString(), Field.Store.YES));
		return doc;
	}

	/**
	 * With no file the default period stays. A value below MIN_UPDATE_PERIOD is raised to it; a
	 * non-number makes parseLong throw before the assignment, so the period is unchanged and only
	 * a warning is logged.
	 */
	private static void readProperties() {
		File file = new File(Environment.INDEX_PROPERTIES);
		if (!file.exists()) {
			return;
		}
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			p.load(in);
			long period = Long.parseLong(p.getProperty(Environment.UPDATE_PERIOD_LABEL, "" + Environment.UPDATE_PERIOD).trim());
			Environment.UPDATE_PERIOD = Math.max(period, Environment.MIN_UPDATE_PERIOD);
		} catch (Exception e) {
			log.warn("Unreadable " + file + ": " + e.getMessage());
		} finally {
			close(in);
		}
	}

	private static void writeProperties() throws IOException {
		Properties p = new Properties();
		// Formatting locks the shared formatter, so uses of it from other threads do not
		// interleave.
		synchronized (Environment.DATE_FORMATER) {
			p.setProperty(Environment.LAST_UPDATED, Environment.DATE_FORMATER.format(new Date()));
		}
		p.setProperty(Environment.UPDATE_PERIOD_LABEL, "" + Environment.UPDATE_PERIOD);
		OutputStream out = new FileOutputStream(Environment.INDEX_PROPERTIES);
		try {
			p.store(out, "search index state");
		} finally {
			close(out);
		}
	}

	/**
	 * Close errors are ignored, so they never replace the outcome of the read or write.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
