/*
 * Unit tests of HTMLFilter.filter in each of its modes. NO_HTML and NAME drop tags but keep their
 * text. NO_HTML_ALWAYS also drops math and script with their content. DESCRIPTION keeps formatting
 * tags but removes scripts, event attributes, frames and javascript: links. QUESTION_BODY keeps
 * styles and math but drops scripts.
 */
package com.tallezo.velrenor.utilities.web;

import static org.junit.Assert.assertEquals;

import com.tallezo.velrenor.utilities.web.HTMLFilter.FILTER_MODE;

import org.junit.Test;

public class HTMLFilterTest {

	@Test
	public void plainTextFieldsLoseTheirTagsButKeepTheirText() {
		// In NO_HTML the script's text survives as plain text, and a lone < that starts no tag is
		// kept.
		assertEquals("Smithalert(1) if a < b", HTMLFilter.filter("<b>Smith</b><script>alert(1)</script> if a < b", FILTER_MODE.NO_HTML));
		assertEquals("Q1 x", HTMLFilter.filter("Q1 <i onclick=\"f()\">x</i>", FILTER_MODE.NAME));
	}

	@Test
	public void plainTextFromMarkupDropsMathAndScriptWithTheirContent() {
		// The two spaces are the ones on either side of the removed math element.
		assertEquals("Area:  units", HTMLFilter.filter("<p>Area: <math><mi>x</mi></math> units</p><script>f()</script>", FILTER_MODE.NO_HTML_ALWAYS));
	}

	@Test
	public void descriptionsKeepFormattingButNotCode() {
		// The javascript: scheme is replaced by #, so the link keeps only #alert(1), while the
		// onmouseover attribute, the script and the iframe disappear.
		assertEquals("<p><b>Hi</b> <a href=\"#alert(1)\">x</a></p>",
				HTMLFilter.filter("<p onmouseover='steal()'><b>Hi</b><script type=\"text/javascript\">bad()</script> <a href=\"javascript:alert(1)\">x</a><iframe src=\"e\"></iframe></p>", FILTER_MODE.DESCRIPTION));
	}

	@Test
	public void questionBodiesKeepStylesAndMathButNotScripts() {
		String body = "<style>.q{color:red}</style><p class=\"q\">Solve <math><mi>x</mi></math> if one = 1</p>";
		// An upper-case SCRIPT element must be removed as well, and everything else must come back
		// unchanged.
		assertEquals(body, HTMLFilter.filter(body + "<SCRIPT>evil()</SCRIPT>", FILTER_MODE.QUESTION_BODY));
	}
}
