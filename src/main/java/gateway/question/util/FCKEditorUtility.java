package gateway.question.util;

/** Cleans the text that the rich-text editor sends back before it is read as question fields. */
public class FCKEditorUtility {

    /**
     * Normalises line ends to \n, turns non-breaking spaces into spaces, drops the zero-width and
     * byte-order marks the editor leaves, and removes line breaks the editor appends at the end.
     */
    public static String parseStringFromFCK(String s) {
        if (s == null) {
            return null;
        }
        String r = s.replace("\r\n", "\n").replace('\r', '\n').replace('\u00a0', ' ')
                .replaceAll("[\u200b\ufeff]", "");
        return r.replaceAll("(\\s*<br\\s*/?>)+\\s*$", "").trim();
    }
}
