/*
 * Answers a GET with one page of hits: it escapes and parses the term, runs the query on a
 * searcher borrowed from the shared manager, builds a Hit from each stored document and highlights
 * its default-field text.
 */
package com.tallezo.velrenor.rest.resources;

import com.tallezo.velrenor.search.Environment;
import com.tallezo.velrenor.search.view.Hit;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;

/**
 * The search of the public content index (kept by MainIndexer when the system is open): the
 * best hits for a term, each with the passage that matched highlighted.
 */
@Path("/search")
public class SearchResource extends RestResource {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<Hit> search(@QueryParam("term") String term, @QueryParam("page") Integer page) throws Exception {
		List<Hit> hits = new ArrayList<Hit>();
		// Nothing is searched until Environment reports init done and has a manager; a blank or
		// missing term also gives an empty list, not an error.
		if (!Environment.INIT_OK || Environment.manager == null || term == null || term.trim().length() == 0) {
			return hits;
		}
		// Zero-based page: with HITS_PER_PAGE of 10, page 2 gives first = 20, so the top 30 are
		// fetched and only ranks 20 to 29 are kept.
		int first = (page == null ? 0 : page.intValue()) * Environment.HITS_PER_PAGE;
		Query query = new QueryParser(Environment.LUCENE_VERSION, Environment.DEFAULT_FIELD, Environment.analyzer)
				.parse(QueryParser.escape(term.trim()));
		Highlighter highlighter = new Highlighter(new SimpleHTMLFormatter(), new QueryScorer(query));
		highlighter.setTextFragmenter(new SimpleFragmenter(Environment.FRAGMENT_SIZE));
		IndexSearcher searcher = Environment.manager.acquire();
		try {
			ScoreDoc[] found = searcher.search(query, first + Environment.HITS_PER_PAGE).scoreDocs;
			for (int i = first; i < found.length; i++) {
				Document doc = searcher.doc(found[i].doc);
				Hit hit = Hit.getHit(doc);
				// Documents that Hit cannot build are skipped, so a page may hold fewer hits than
				// HITS_PER_PAGE.
				if (hit != null) {
					hit.highlight(doc.get(Environment.DEFAULT_FIELD), highlighter);
					hits.add(hit);
				}
			}
		} finally {
			// Released in finally so the searcher goes back to the manager even when the search or
			// highlighting throws.
			Environment.manager.release(searcher);
		}
		return hits;
	}
}
