package mml;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Shows MathML in pages. Browsers render MathML themselves, so render() gives the MathML inline
 * and renderURI() an SVG image that embeds it.
 */
public class GraphicRenderer {

    private static final GraphicRenderer INSTANCE = new GraphicRenderer();

    private GraphicRenderer() {
    }

    public static GraphicRenderer getInstance() {
        return INSTANCE;
    }

    /** HTML showing the MathML. */
    public String render(String mml) {
        return render(mml, null);
    }

    public String render(String mml, Properties options) {
        if (mml == null || !mml.trim().startsWith("<math")) {
            throw new IllegalArgumentException("Not MathML: " + mml);
        }
        return MathMLUtil.filterMathMl(mml);
    }

    /** A data: URI of an SVG image holding the MathML. */
    public String renderURI(String mml) {
        String math = mml.trim();
        if (!math.contains("xmlns")) {
            math = math.replaceFirst("^<math", "<math xmlns=\"http://www.w3.org/1998/Math/MathML\"");
        }
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + (16 + 10 * math.replaceAll("<[^>]*>", "").length())
                + "\" height=\"32\"><foreignObject width=\"100%\" height=\"100%\">" + math + "</foreignObject></svg>";
        return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
    }

    /** Pixels between the image's bottom and the baseline of the math; the SVG is drawn on the baseline. */
    public int getBaselineOffset(String mml) {
        return 0;
    }

    /** HTML showing a formula in the engine's 1-D syntax. */
    public String renderDotM(String dotM) {
        try {
            return render(MathMLUtil.convertDotMToMathML(dotM));
        } catch (Exception e) {
            return dotM.replace("&", "&amp;").replace("<", "&lt;");
        }
    }
}
