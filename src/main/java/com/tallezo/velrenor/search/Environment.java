/*
 * Holds process-wide search settings and shared Lucene objects as static fields. These cover the
 * index, spell-check and properties paths under the gateway home, paging and fragment sizes, the
 * update period and property keys, and the analyzer. It also holds a writer and searcher manager
 * that nothing here assigns. The paths are built when the class loads, so the gateway home must be
 * resolvable by then.
 */
package com.tallezo.velrenor.search;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.GatewayService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.util.Version;

public class Environment {
	private Environment() {
	}
	/**
	 * Public and mutable; updateInitStatus sets it, and any code may read it directly.
	 */
	public static boolean INIT_OK = false;

	public static void updateInitStatus(boolean status){
		INIT_OK = status;
	}

	public static final Version LUCENE_VERSION = Version.LUCENE_47;
	public static final String DEFAULT_FIELD = "content";

	public static final int HITS_PER_PAGE = 10;
	public static final int FRAGMENT_SIZE = 200;

	/**
	 * Each path has the form home/search/index, using the platform separator.
	 */
	public static final String INDEX_PATH = GatewayService.getGatewayHome() + File.separator + "search"+File.separator+ "index";
	public static final String SPELLCHECKER_PATH =  GatewayService.getGatewayHome() + File.separator + "search"+File.separator+ "spell";
	public static final String INDEX_PROPERTIES = GatewayService.getGatewayHome() + File.separator + "search"+File.separator+ "index.properties";

	/**
	 * Both periods are in seconds, e.g. 3 * 60 = 180 for the three-minute floor; UPDATE_PERIOD
	 * starts at one hour and can be reassigned.
	 */
	public static long UPDATE_PERIOD = 3600;
	public static final long MIN_UPDATE_PERIOD = 3 * 60; // minimal 3 min

	/**
	 * The English locale keeps the output independent of the default locale.
	 */
	public static final SimpleDateFormat DATE_FORMATER = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.ENGLISH);

	public static final String COMMENT = "#";
	public static final String LAST_UPDATED = "last_updated";
	public static final String UPDATE_PERIOD_LABEL = "update_period";
	public static final String CONTENT_TYPE = "content_type";

	public static boolean OPENUW = VelreNorSystemConfiguration.isOPENUW();

	/**
	 * Hit.getHit compares these names with a document's "type" field to pick the result class.
	 */
	public enum ObjectType {
		QUESTION,
		ASSIGNMENT,
		COURSE,
		QUESTION_GROUP;
	};
	
	/**
	 * Hit.highlight uses this shared analyzer to re-tokenize result text.
	 */
	public static Analyzer analyzer = new StandardAnalyzer(Environment.LUCENE_VERSION);
	
	/**
	 * Both start null, and this class never assigns them.
	 */
	public static IndexWriter writer = null;
	public static SearcherManager manager = null;
	
	/**
	 * The spell checker starts locked until setSpellCheckLock(false) is called.
	 */
	private static boolean spellCheckLocked = true;
	public static boolean isSpellCheckLocked(){
		return spellCheckLocked;
	}
	
	public static void setSpellCheckLock(boolean b){
		spellCheckLocked = b;
	}
}
