/*
 * Adds a selectable grading mode and a numeric tolerance to formula questions. `getParser` returns
 * a `Parser` whose `equals` applies the chosen mode: structural tree comparison, equality modulo a
 * constant, chemistry comparison, or the default numeric equality widened by the tolerance.
 * Setting the grading code, from XML or from `init`, also reconfigures the editor: form grading
 * switches the toolbar, and chemistry additionally turns off auto-italics, sets MathML mode 0 and
 * installs the chemistry transformer. Tolerance and grading are serialized only when they differ
 * from their defaults.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.GatewayService;

import gateway.question.xml.question.Ques;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import parser.Parser;

import xparser.ChemSyntax;
import xparser.PHMathSyntax;

public class FormulaQuestion extends AbstractFormulaQuestion {
	private static final long serialVersionUID = 1L;

	/**
	 * These values are indices into `GRADING_CODES`, so the two must stay in the same order.
	 */
	private static final int EQUALITY_GRADING = 0, FORM_GRADING = 1, EQUALITY_MOD_C_GRADING = 2,
			CHEMISTRY_GRADING = 3;
	private static final String[] GRADING_CODES = { "equality", "form", "formula mod c", "chemistry" };
	/**
	 * `writeElementsTo` and `writeFieldsTo` compare against this value to omit the default.
	 */
	private static final double DEFAULT_TOLERANCE = 1e-9;

	private int grading = EQUALITY_GRADING;
	private int mode = 0;
	private double tolerance = DEFAULT_TOLERANCE;

	FormulaQuestion() {
		super();
	}

	FormulaQuestion(int mode) {
		this.mode = mode;
	}

	boolean isMathMLEnabled(HttpServletRequest request) {
		return super.isMathMLEnabled(request);
	}

	String entryBoxText() {
		switch (grading) {
		case CHEMISTRY_GRADING:
			return (MessageUtils.getMessage("FormulaQuestion.QuestionAcceptsChemistry"));
		default:
			return (MessageUtils.getMessage("FormulaQuestion.QuestionAcceptsNumbersAndFormulas"));
		}
	}

	/**
	 * The chosen grading decides how two parsed answers compare. `forPurpose` is used only by the
	 * default branch.
	 */
	Parser getParser(String x, final int forPurpose) {
		switch (grading) {
		case FORM_GRADING: {
			final PHMathSyntax syn = new PHMathSyntax();
			final xparser.Parser parsed = new xparser.Parser(syn);

			parsed.parse(x);

			// Equal only to another `MyParser` whose tree `equalsTree` matches this one's.
			class MyParser extends Parser {
				private static final long serialVersionUID = 1L;
				xparser.Parser trueParser;

				public boolean equals(Object y) {
					if (y instanceof MyParser) {
						if (syn.equalsTree(parsed, ((MyParser) y).trueParser))
							return true;
					}
					return false;
				}
			}

			MyParser ret = new MyParser();
			ret.trueParser = parsed;

			return ret;
		}
		case EQUALITY_MOD_C_GRADING: {
			// Equal to any `Parser` for which `equalsModC` holds.
			return new Parser(x) {
				private static final long serialVersionUID = 1L;

				public boolean equals(Object y) {
					if (y instanceof Parser) {
						if (equalsModC((Parser) y))
							return true;
					}
					return false;
				}
			};
		}
		case CHEMISTRY_GRADING: {
			final ChemSyntax s = new ChemSyntax();
			final xparser.Parser xp = new xparser.Parser(s);
			xp.parse(x);

			// Equal only to another `MyChemParser` that `ChemSyntax.equal` accepts.
			class MyChemParser extends Parser {
				private static final long serialVersionUID = 1L;
				xparser.Parser trueParser;

				public boolean equals(Object y) {
					if (y instanceof MyChemParser) {
						if (s.equal(xp, (((MyChemParser) y).trueParser)))
							return true;
					}
					return false;
				}
			}

			MyChemParser retv = new MyChemParser();
			retv.trueParser = xp;

			return retv;
		}
		default: {
			// A `forPurpose` of 0 adds flag 4 to the mode. A non-zero tolerance multiplies the
			// expression by a parser of "1?" plus the tolerance, e.g. "1?1.0E-9" for the default.
			Parser p = new Parser(x, (forPurpose == 0 ? (mode | 4) : mode));
			if (tolerance != 0.0)
				p = new Parser(p, '*', new Parser("1?" + tolerance, mode | 4));
			return (p);
		}
		}
	}

	public void readElementsFrom(Ques ques) throws InitException {
		super.readElementsFrom(ques);

		// A blank tolerance keeps the current value; an unparsable one becomes an `InitException`.
		if (trimNullifyEmpty(ques.tolerance) != null) {
			try {
				this.tolerance = Double.parseDouble(ques.tolerance.trim());
			} catch (NumberFormatException e) {
				throw new InitException(e.getMessage());
			}
		}

		if (trimNullifyEmpty(ques.grading) != null) {
			// Matching is case-insensitive on the trimmed code; an unknown code leaves the grading
			// unchanged.
			for (int i = 0; i < GRADING_CODES.length; i++) // validation
			{
				if (GRADING_CODES[i].equalsIgnoreCase(ques.grading.trim())) {
					grading = i;
					break;
				}
			}
			// Only form and chemistry grading alter the editor setup; equality and "formula mod c"
			// keep the inherited settings.
			switch (grading) {
			case FORM_GRADING:
				setToolbarDef("EqeBasicMathQuestionToolbar.xml");
				return;
			case CHEMISTRY_GRADING: {
				setToolbarDef("EqeChemQuestionToolbar.xml");
				setAutoItalics(false);
				setMMLMode(0);
				setTransformer(CHEM_TRANSFORMER);
				return;
			}
			}
		} // else it'll be the default
	}

	public void init(String[] fields, String value) throws InitException {
		if (fields[0].equals("tolerance")) {
			// `Double.valueOf` throws `NumberFormatException` on a non-numeric value.
			this.tolerance = Double.valueOf(value).doubleValue();
		} else if (fields[0].equals("grading")) {
			for (int i = 0; i < GRADING_CODES.length; i++) // validation
			{
				if (GRADING_CODES[i].equalsIgnoreCase(value)) {
					grading = i;
					break;
				}
			}
			switch (grading) {
			case FORM_GRADING:
				setToolbarDef("EqeBasicMathQuestionToolbar.xml");
				return;
			case CHEMISTRY_GRADING: {
				setToolbarDef("EqeChemQuestionToolbar.xml");

				setAutoItalics(false);
				setMMLMode(0);
				setTransformer(CHEM_TRANSFORMER);
				return;
			}
			}
		} else {
			super.init(fields, value);
		}
	}

	public void writeElementsTo(Ques ques) {
		super.writeElementsTo(ques);
		if (tolerance != DEFAULT_TOLERANCE)
			ques.tolerance = Double.toString(tolerance);
		if (grading != EQUALITY_GRADING) {
			ques.grading = GRADING_CODES[grading];
		}
	}

	void writeFieldsTo(Hashtable t) {
		super.writeFieldsTo(t);
		if (tolerance != DEFAULT_TOLERANCE)
			t.put("tolerance", tolerance + "");
		if (grading != EQUALITY_GRADING)
			t.put("grading", GRADING_CODES[grading]);
	}

	String getPreviewURL(String name) {
		switch (grading) {
		case CHEMISTRY_GRADING:
			return ("javascript: previewChemistry(document.getElementsByName('" + name + "').item(0).value);");
		default:
			return (super.getPreviewURL(name));
		}
	}

	/**
	 * Under chemistry grading, MathML symbol-mode help and text-mode help are chosen by
	 * `useMathML`.
	 */
	String getMathHelpURL(HttpServletRequest request) {
		String SYMBOL_MODE_HELP_URL = "javascript:getHelp('chem_symbol_mode','" + GatewayService.getServerURL()
				+ "')";
		String TEXT_MODE_HELP_URL = "javascript:getHelp('chem_text_mode','" + GatewayService.getServerURL() + "')";

		switch (grading) {
		case CHEMISTRY_GRADING:
			return (useMathML(request) ? SYMBOL_MODE_HELP_URL : TEXT_MODE_HELP_URL);
		default:
			return (super.getMathHelpURL(request));
		}
	}

	String getPopupMathToolbarURL(String name) {
		switch (grading) {
		case CHEMISTRY_GRADING:
			return "javascript: popupChemToolbar('" + name + "');";
		default:
			return "javascript: popupMathToolbar('" + name + "');";
		}
	}
}
