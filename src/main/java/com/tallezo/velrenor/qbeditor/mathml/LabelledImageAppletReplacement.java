/*
 * Turns a labelled-image applet's markup into a positioned div. Width and height come from the
 * opening tag, each param becomes a data-* attribute, and the first param whose value ends in an
 * image extension becomes an img inside the div. All the work happens in toString on the stored
 * markup.
 */
package com.tallezo.velrenor.qbeditor.mathml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain HTML that stands where a labelled-image applet (applets.labelImage.LabelImage) was: the
 * applet's image, at the applet's size, with its parameters kept as data attributes.
 */
public class LabelledImageAppletReplacement {

	/**
	 * Matches only params written with name before value and both values quoted. Quoted values
	 * cannot contain either quote character.
	 */
	private static final Pattern PARAM = Pattern.compile(
			"<param\\s+name\\s*=\\s*['\"]([^'\"]*)['\"]\\s+value\\s*=\\s*['\"]([^'\"]*)['\"][^>]*>", Pattern.CASE_INSENSITIVE);
	/**
	 * Captures digits only, so width="300px" yields 300 and a percentage keeps just its number.
	 */
	private static final Pattern SIZE = Pattern.compile(
			"\\b(width|height)\\s*=\\s*['\"]?(\\d+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Anchored at the end, so "a.png" matches but "a.png?x=1" does not.
	 */
	private static final Pattern IMAGE = Pattern.compile("\\.(gif|png|jpe?g|svg)$", Pattern.CASE_INSENSITIVE);

	private final String applet;

	public LabelledImageAppletReplacement(String applet) {
		this.applet = applet;
	}

	@Override
	public String toString() {
		StringBuilder div = new StringBuilder("<div class=\"labelledImage\" style=\"position:relative;display:inline-block;");
		int tagEnd = applet.indexOf('>');
		// Limiting the size search to the opening tag keeps any param values that mention width or
		// height from adding size rules.
		Matcher size = SIZE.matcher(tagEnd < 0 ? applet : applet.substring(0, tagEnd));
		while (size.find()) {
			// For example, width="300" height='200' yields "width:300px;height:200px;".
			div.append(size.group(1).toLowerCase()).append(':').append(size.group(2)).append("px;");
		}
		div.append('"');
		String image = null;
		Matcher param = PARAM.matcher(applet);
		while (param.find()) {
			String name = param.group(1);
			String value = param.group(2);
			// Only the first image-like value is used. Later ones still become data attributes but
			// produce no further img.
			if (image == null && IMAGE.matcher(value.trim()).find()) {
				image = value.trim();
			}
			// The name is reduced to letters, digits, '_' and '-' and then lowercased, so
			// name="Image File" with value="pic.png" becomes data-imagefile="pic.png". The value
			// is copied as matched.
			div.append(" data-").append(name.replaceAll("[^A-Za-z0-9_-]", "").toLowerCase()).append("=\"").append(value).append('"');
		}
		div.append('>');
		if (image != null) {
			div.append("<img src=\"").append(image).append("\" alt=\"\">");
		}
		return div.append("</div>").toString();
	}
}
