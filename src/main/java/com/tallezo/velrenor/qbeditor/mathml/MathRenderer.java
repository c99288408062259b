package com.tallezo.velrenor.qbeditor.mathml;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mml.GraphicRenderer;
import mml.MathMLUtil;

/**
 * All parse logic should be included in this class: user defined regular
 * expression	parser and the manipulation of the question string
 * 
 * 
 */
public class MathRenderer {

	private static final Pattern mathRegEx = Pattern.compile(
			"(<math.*?>.*?</math>)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	private static final Pattern labelledImageRegEx = 
			Pattern.compile("(<applet[^>]*code=['\"]applets\\.labelImage\\.LabelImage['\"][^>]*>.*?</applet>)"
			, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	
	private static final Pattern CRLF = Pattern.compile("(\r\n|\r|\n|\n\r)");
	
	/**
	 * Parses MathML question markup and returns a string meant to be
	 * displayed at the browser. MathML parts in the original content are
	 * replaced by <img> tags, or by filtered MathML when MathJax is enabled.
	 * 
	 * @param i
	 *            Input question source
	 * @param initial
	 *            First id used for the MathML parts
	 * @return A parsed output meant to be displayed at the browser
	 */
	public static RenderedInfo parse(String i, int initial) {
		String input = cleanLineEndings(i);
		input = replaceLabelledImageApplets(input);
		return parseMathML(input, initial);
	}

	/**
	 * Replaces the labelled image applets with
	 * {@link LabelledImageAppletReplacement} markup.
	 * 
	 * @param input
	 *            The question source.
	 * @return the question source, with the labelled image applets replaced by
	 *         field markup.
	 */
	public static String replaceLabelledImageApplets(String input)
	{
		Matcher matcher = labelledImageRegEx.matcher(input);

		if(matcher.find())
		{
			StringBuilder output = new StringBuilder();
			int lastEnd = 0;

			do
			{
				String match = matcher.group();
				LabelledImageAppletReplacement replacement = new LabelledImageAppletReplacement(match);
				String before = input.substring(lastEnd, matcher.start());
				output.append(before);
				lastEnd = matcher.start() + match.length();

				output.append(replacement.toString());
			}
			while(matcher.find());

			output.append(input.substring(lastEnd));

			return output.toString();
		}

		return input;
	}
	
	private static String cleanLineEndings(String input) {
		// replace carriage returns and newlines with nothing
		Matcher m = CRLF.matcher(input);
		if (m.find()) {
			return m.replaceAll(""); 
		}
		return input;
	}
	
	/*
	 * Parses MathML question markup. Returns a string to be displayed and
	 * populates the map with the MathML parts.
	 */
	private static RenderedInfo parseMathML(String input, int initial) {

		StringBuffer sb = new StringBuffer();
		Map<String, String> mml = new HashMap<String, String>();

		int index = initial;
		Matcher m = mathRegEx.matcher(input);
		int pos = 0;

		while (pos < input.length() && m.find()) {
			int strt = m.start();
			int end = m.end();

			if (pos < strt)
				sb.append(input.substring(pos, strt));

			try {
				mml.put(new StringBuilder("MML_ID_").append(index).toString(),
						m.group());
			} catch (Exception e) {
				// if we cant parse the Group, then we dont include in the map
			}

			sb.append(renderMathML(m.group(), index));
			pos = end;
			index++;
		}

		if (pos < input.length()) {
			try {
				sb.append(input.substring(pos, input.length()));
			} catch (Exception e) {
				// if we cant get the substring, dont included it in the output
			}
		}

		RenderedInfo ri = new RenderedInfo();
		ri.setQuestion(sb.toString());
		ri.setMap(mml);
		ri.setIndex(new StringBuilder(String.valueOf(index)).toString());

		return ri;
	}

	private static String renderMathML(String mathMl, int index) {
		boolean renderAsImage = !VelreNorSystemConfiguration.isENABLE_MATHJAX();

		if (renderAsImage)
			return renderMathMLAsImage(mathMl, index);
		else
			return MathMLUtil.filterMathMl(mathMl);
	}

	private static String renderMathMLAsImage(String mathMl, int index) {

		StringBuffer img = new StringBuffer();
		GraphicRenderer renderer = GraphicRenderer.getInstance();

		img.append("<img src=\"");
		img.append(renderer.renderURI(mathMl));
		img.append("\" style=\"vertical-align: ");
		img.append(renderer.getBaselineOffset(mathMl));
		img.append(
				new StringBuilder("px;\" id=\"MML_ID_").append(index).append(
						"\">").toString());

		return img.toString();
	}
}
