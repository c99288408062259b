package com.tallezo.velrenor.utilities.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters the HTML of text that users enter before it is stored, by the kind of field it goes to.
 */
public final class HTMLFilter {

	/**
	 * The kinds of field:
	 * NO_HTML and NAME: plain text; every tag is removed, other text (such as "a < b") stays.
	 * NO_HTML_ALWAYS: plain text from markup; elements that are not text (script, style, MathML)
	 * are removed with their content, then every other tag.
	 * DESCRIPTION and QUESTION_BODY: HTML is kept, less what runs code: script, style and
	 * embedding elements (only script in QUESTION_BODY, which may carry styles, objects and
	 * MathML), event handler attributes and javascript: links.
	 */
	public enum FILTER_MODE {
		NO_HTML, NO_HTML_ALWAYS, DESCRIPTION, NAME, QUESTION_BODY
	}

	private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final Pattern TAG = Pattern.compile("<(?:/?[a-z][^<>]*|!--.*?--|![^<>]*|\\?[^<>]*)>", FLAGS);
	private static final Pattern NON_TEXT = Pattern.compile("<(script|style|math|mml:math)\\b.*?</\\1\\s*>", FLAGS);
	private static final Pattern SCRIPT = Pattern.compile("<script\\b.*?(?:</script\\s*>|$)|</?script\\b[^<>]*>", FLAGS);
	private static final Pattern EMBEDDING = Pattern.compile(
			"<(style|iframe|object|embed|applet|frameset|frame)\\b.*?(?:</\\1\\s*>|$)|</?(?:style|iframe|object|embed|applet|frameset|frame|meta|link|base)\\b[^<>]*>", FLAGS);
	private static final Pattern START_TAG = Pattern.compile("<[a-z][^<>]*>", FLAGS);
	private static final Pattern EVENT_HANDLER = Pattern.compile("\\s+on[a-z]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>]+)", FLAGS);
	private static final Pattern SCRIPT_URL = Pattern.compile("(=\\s*[\"']?\\s*)(?:java|vb)script\\s*:", FLAGS);

	private HTMLFilter() {
	}

	/**
	 * Returns the text filtered for the kind of field; null stays null.
	 */
	public static String filter(String text, FILTER_MODE mode) {
		if (text == null) {
			return null;
		}
		switch (mode) {
		case NO_HTML_ALWAYS:
			return TAG.matcher(NON_TEXT.matcher(text).replaceAll("")).replaceAll("");
		case DESCRIPTION:
			return removeCode(EMBEDDING.matcher(text).replaceAll(""));
		case QUESTION_BODY:
			return removeCode(text);
		case NO_HTML:
		case NAME:
		default:
			return TAG.matcher(text).replaceAll("");
		}
	}

	/**
	 * Removes the script elements, then the event handlers and script links from the attributes of
	 * the other tags; the text between tags is left as it is.
	 */
	private static String removeCode(String html) {
		Matcher tag = START_TAG.matcher(SCRIPT.matcher(html).replaceAll(""));
		StringBuffer sb = new StringBuffer();
		while (tag.find()) {
			String attributes = EVENT_HANDLER.matcher(tag.group()).replaceAll("");
			attributes = SCRIPT_URL.matcher(attributes).replaceAll("$1#");
			tag.appendReplacement(sb, Matcher.quoteReplacement(attributes));
		}
		tag.appendTail(sb);
		return sb.toString();
	}
}
