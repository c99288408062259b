/*
 * Replacement for the math-document library (com.tallezo.mathdoc), which cannot be had: only the
 * members that mml.MathMLUtil and velreNor.plotserver.PlotServer call. Converts MathML to the
 * CAS engine's typesetting terms (TypeMK), content MathML to presentation MathML, and 1-D
 * formulas to presentation MathML.
 */
package com.tallezo.mathdoc.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WmiMathTools {

    private static final Map<String, String> ENTITIES = new HashMap<String, String>();
    static {
        String[] e = {"InvisibleTimes", "\u2062", "it", "\u2062", "ApplyFunction", "\u2061", "af", "\u2061",
            "minus", "\u2212", "times", "\u00d7", "sdot", "\u22c5", "middot", "\u00b7", "div", "\u00f7",
            "PlusMinus", "\u00b1", "pm", "\u00b1", "pi", "\u03c0", "theta", "\u03b8", "infin", "\u221e",
            "le", "\u2264", "leq", "\u2264", "ge", "\u2265", "geq", "\u2265", "ne", "\u2260", "nbsp", "\u00a0",
            "alpha", "\u03b1", "beta", "\u03b2", "gamma", "\u03b3", "delta", "\u03b4", "lambda", "\u03bb",
            "mu", "\u03bc", "sigma", "\u03c3", "omega", "\u03c9", "phi", "\u03c6", "ExponentialE", "\u2147",
            "InvisibleComma", "\u2063"};
        for (int i = 0; i < e.length; i += 2) {
            ENTITIES.put(e[i], e[i + 1]);
        }
    }

    private static final Pattern ENTITY = Pattern.compile("&([A-Za-z][A-Za-z0-9]*);");

    /** Parses MathML, with the named entities of MathML, into its root element. */
    static Element parse(String mml) throws Exception {
        Matcher m = ENTITY.matcher(mml);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String rep = name.matches("amp|lt|gt|quot|apos") ? m.group()
                    : ENTITIES.containsKey(name) ? "&#x" + Integer.toHexString(ENTITIES.get(name).charAt(0)) + ";" : name;
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(sb.toString()))).getDocumentElement();
    }

    private static String tag(Node n) {
        String t = n.getNodeName();
        return t.substring(t.indexOf(':') + 1);
    }

    private static List<Element> children(Element e) {
        List<Element> r = new ArrayList<Element>();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                r.add((Element) c);
            }
        }
        return r;
    }

    /** The MathML as the engine's typesetting term, e.g. Typesetting:-mrow(Typesetting:-mi("x")). */
    public static String convertMathMLToTypeMK(String mml) throws Exception {
        return typeMK(parse(mml));
    }

    private static String typeMK(Element e) {
        String t = tag(e);
        if (t.equals("annotation") || t.equals("annotation-xml")) {
            return null;
        }
        if (t.equals("mi") || t.equals("mn") || t.equals("mo") || t.equals("mtext") || t.equals("ms")) {
            return "Typesetting:-" + t + "(" + quote(e.getTextContent().trim()) + ")";
        }
        if (t.equals("mspace")) {
            return "Typesetting:-mspace()";
        }
        List<Element> kids = children(e);
        if (t.equals("semantics") && !kids.isEmpty()) {
            return typeMK(kids.get(0));
        }
        boolean row = t.equals("math") || t.equals("mstyle") || t.equals("mrow") || t.equals("mpadded")
                || t.equals("menclose") || t.equals("mphantom");
        StringBuilder sb = new StringBuilder("Typesetting:-").append(row ? "mrow" : t).append("(");
        boolean first = true;
        for (Element k : kids) {
            String s = typeMK(k);
            if (s != null) {
                sb.append(first ? "" : ", ").append(s);
                first = false;
            }
        }
        if (t.equals("mfenced")) {
            sb.append(first ? "" : ", ").append("open = ").append(quote(attr(e, "open", "(")))
                    .append(", close = ").append(quote(attr(e, "close", ")")));
        }
        return sb.append(")").toString();
    }

    private static String attr(Element e, String name, String def) {
        return e.hasAttribute(name) ? e.getAttribute(name) : def;
    }

    /** A string literal of the engine; characters beyond ASCII as &#xHHHH;. */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c > 126 || c < 32) {
                sb.append("&#x").append(Integer.toHexString(c)).append(';');
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Presentation MathML for MathML that may be content MathML (apply, ci, cn). */
    public static String toPresentation(String mml) {
        try {
            Element root = parse(mml);
            StringBuilder sb = new StringBuilder("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">");
            for (Element k : children(root)) {
                sb.append(present(k));
            }
            return sb.append("</math>").toString();
        } catch (Exception e) {
            return mml;
        }
    }

    private static String present(Element e) {
        String t = tag(e);
        if (t.equals("ci")) {
            return "<mi>" + esc(e.getTextContent().trim()) + "</mi>";
        }
        if (t.equals("cn")) {
            return "<mn>" + esc(e.getTextContent().trim()) + "</mn>";
        }
        if (t.equals("pi")) {
            return "<mi>\u03c0</mi>";
        }
        if (t.equals("exponentiale")) {
            return "<mi>e</mi>";
        }
        List<Element> kids = children(e);
        if (t.equals("apply") && !kids.isEmpty()) {
            String op = tag(kids.get(0));
            List<String> args = new ArrayList<String>();
            for (Element k : kids.subList(1, kids.size())) {
                args.add(present(k));
            }
            if (op.equals("divide") && args.size() == 2) {
                return "<mfrac>" + args.get(0) + args.get(1) + "</mfrac>";
            }
            if (op.equals("power") && args.size() == 2) {
                return "<msup><mrow>" + args.get(0) + "</mrow>" + args.get(1) + "</msup>";
            }
            if (op.equals("root") && args.size() == 1) {
                return "<msqrt>" + args.get(0) + "</msqrt>";
            }
            if (op.equals("minus") && args.size() == 1) {
                return "<mrow><mo>-</mo>" + args.get(0) + "</mrow>";
            }
            String sym = op.equals("plus") ? "+" : op.equals("minus") ? "-" : op.equals("times") ? "\u2062"
                    : op.equals("eq") ? "=" : null;
            StringBuilder sb = new StringBuilder("<mrow>");
            if (sym == null) {
                sb.append("<mi>").append(op).append("</mi><mo>\u2061</mo><mfenced>");
                for (String a : args) sb.append(a);
                return sb.append("</mfenced></mrow>").toString();
            }
            for (int i = 0; i < args.size(); i++) {
                sb.append(i > 0 ? "<mo>" + sym + "</mo>" : "").append("<mrow>").append(args.get(i)).append("</mrow>");
            }
            return sb.append("</mrow>").toString();
        }
        StringBuilder sb = new StringBuilder("<").append(t).append(">");
        if (kids.isEmpty()) {
            sb.append(esc(e.getTextContent()));
        }
        for (Element k : kids) {
            sb.append(present(k));
        }
        return sb.append("</").append(t).append(">").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Presentation MathML for a formula in the engine's 1-D syntax, e.g. x^2+sqrt(y)/2. */
    public static String oneDToMathML(String oneD) {
        String body;
        try {
            OneD p = new OneD(oneD);
            body = p.relation();
            if (p.pos < p.s.length()) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException e) {
            body = "<mtext>" + esc(oneD) + "</mtext>";
        }
        return "<math xmlns=\"http://www.w3.org/1998/Math/MathML\">" + body + "</math>";
    }

    /** Reads a 1-D formula and writes presentation MathML. */
    private static class OneD {
        final String s;
        int pos;

        OneD(String s) {
            this.s = s.trim().replaceAll(";$", "");
        }

        char peek() {
            while (pos < s.length() && s.charAt(pos) == ' ') pos++;
            return pos < s.length() ? s.charAt(pos) : 0;
        }

        boolean eat(String t) {
            peek();
            if (s.startsWith(t, pos)) {
                pos += t.length();
                return true;
            }
            return false;
        }

        String relation() {
            String l = sum();
            for (String op : new String[] {"<=", ">=", "<>", "=", "<", ">"}) {
                if (eat(op)) {
                    String sym = op.equals("<=") ? "\u2264" : op.equals(">=") ? "\u2265" : op.equals("<>") ? "\u2260" : op;
                    return "<mrow>" + l + "<mo>" + esc(sym) + "</mo>" + sum() + "</mrow>";
                }
            }
            return l;
        }

        String sum() {
            StringBuilder sb = new StringBuilder(product());
            int n = 1;
            while (true) {
                if (eat("+")) sb.append("<mo>+</mo>").append(product());
                else if (eat("-")) sb.append("<mo>-</mo>").append(product());
                else break;
                n++;
            }
            return n == 1 ? sb.toString() : "<mrow>" + sb + "</mrow>";
        }

        String product() {
            String l = unary();
            while (true) {
                if (eat("*")) l = "<mrow>" + l + "<mo>\u2062</mo>" + unary() + "</mrow>";
                else if (eat("/")) l = "<mfrac>" + strip(l) + strip(unary()) + "</mfrac>";
                else return l;
            }
        }

        String unary() {
            if (eat("-")) return "<mrow><mo>-</mo>" + unary() + "</mrow>";
            return power();
        }

        String power() {
            String b = primary();
            if (eat("^") || eat("**")) {
                return "<msup>" + b + strip(unary()) + "</msup>";
            }
            return b;
        }

        /** Drops the parentheses around a fraction's or exponent's operand. */
        static String strip(String m) {
            String open = "<mrow><mo>(</mo>", close = "<mo>)</mo></mrow>";
            if (m.startsWith(open) && m.endsWith(close)) {
                return "<mrow>" + m.substring(open.length(), m.length() - close.length()) + "</mrow>";
            }
            return m;
        }

        String primary() {
            char c = peek();
            if (c == '(') {
                pos++;
                String r = relation();
                if (!eat(")")) throw new IllegalArgumentException();
                return "<mrow><mo>(</mo>" + r + "<mo>)</mo></mrow>";
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
                return "<mn>" + s.substring(start, pos) + "</mn>";
            }
            if (Character.isLetter(c) || c == '_') {
                int start = pos;
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) pos++;
                String name = s.substring(start, pos);
                if (eat("(")) {
                    List<String> args = new ArrayList<String>();
                    if (!eat(")")) {
                        do {
                            args.add(relation());
                        } while (eat(","));
                        if (!eat(")")) throw new IllegalArgumentException();
                    }
                    if (name.equals("sqrt") && args.size() == 1) return "<msqrt>" + args.get(0) + "</msqrt>";
                    if (name.equals("exp") && args.size() == 1 && args.get(0).equals("<mn>1</mn>")) return "<mi>e</mi>";
                    if (name.equals("exp") && args.size() == 1) return "<msup><mi>e</mi>" + args.get(0) + "</msup>";
                    if (name.equals("abs") && args.size() == 1) return "<mrow><mo>|</mo>" + args.get(0) + "<mo>|</mo></mrow>";
                    StringBuilder sb = new StringBuilder("<mrow><mi>").append(name).append("</mi><mo>\u2061</mo><mrow><mo>(</mo>");
                    for (int i = 0; i < args.size(); i++) sb.append(i > 0 ? "<mo>,</mo>" : "").append(args.get(i));
                    return sb.append("<mo>)</mo></mrow></mrow>").toString();
                }
                if (name.equals("Pi")) return "<mi>\u03c0</mi>";
                if (name.equals("infinity")) return "<mi>\u221e</mi>";
                return "<mi>" + name + "</mi>";
            }
            throw new IllegalArgumentException();
        }
    }
}
