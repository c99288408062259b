/*
 * Joins an exception and its chain of causes into one line, each shown as its class name plus its
 * message when it has one.
 */
package com.tallezo.velrenor.ldap;

/**
 * Formats an exception and its causes on one line for the log.
 */
public class ExceptionFormatter {

    public static String format(Exception ex) {
        StringBuilder buf = new StringBuilder();
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t != ex) {
                // Each cause after the first is prefixed, giving text such as java.io.IOException:
                // x; caused by javax.naming.NamingException: y.
                buf.append("; caused by ");
            }
            buf.append(t.getClass().getName());
            if (t.getMessage() != null) {
                buf.append(": ").append(t.getMessage());
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return buf.toString();
    }
}
