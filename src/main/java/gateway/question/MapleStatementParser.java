package gateway.question;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks a statement bound for the CAS engine and expands a trailing library option: "f(x),lib=L"
 * (or ",libname=L") becomes a statement that adds the library L to the engine's library path
 * before it evaluates f(x). Statements that reach the host system or its files are refused.
 */
public class MapleStatementParser {

    private static final Pattern LIBRARY = Pattern.compile("^(.*),\\s*lib(?:name)?\\s*=\\s*\"?([^,\"]+?)\"?\\s*;?\\s*$",
            Pattern.DOTALL);
    private static final Pattern FORBIDDEN = Pattern.compile(
            "(?:^|[^A-Za-z0-9_])(system|ssystem|writeto|appendto|fopen|open|fprintf|writeline|writedata|save|read|FileTools|kernelopts)\\s*[(:]"
                    + "|(?:^|[;:\\n])\\s*!", Pattern.MULTILINE);

    public MapleStatementParser() {
    }

    /**
     * args[0] is the statement; args[1], when given, is the URL of the server the statement comes
     * from. Returns the statement to send, ending in ';'.
     */
    public String parseStatement(String[] args) throws InvalidMapleStatement {
        if (args == null || args.length == 0 || args[0] == null || args[0].trim().length() == 0) {
            throw new InvalidMapleStatement("Empty statement");
        }
        String statement = args[0].trim();
        Matcher f = FORBIDDEN.matcher(statement);
        if (f.find()) {
            throw new InvalidMapleStatement("Statement not allowed: " + f.group().trim());
        }
        String library = null;
        Matcher m = LIBRARY.matcher(statement);
        if (m.matches()) {
            statement = m.group(1).trim();
            library = m.group(2).trim();
        }
        if (!statement.endsWith(";") && !statement.endsWith(":")) {
            statement += ";";
        }
        if (library != null) {
            statement = "libname := \"" + library.replace("\\", "/") + "\", libname : " + statement;
        }
        return statement;
    }

    /** A statement that may not be sent to the engine. */
    public static class InvalidMapleStatement extends Exception {
        private static final long serialVersionUID = 1L;

        public InvalidMapleStatement(String msg) {
            super(msg);
        }
    }
}
