package server.cgi;

/**
 * Reading cookies of a request.
 */
public class Cookie {

    private Cookie() {
    }

    /**
     * @return the value of the first cookie called name, or dflt when there is none.
     */
    public static String getCookieValue(javax.servlet.http.Cookie[] cookies, String name, String dflt) {
        if (cookies != null) {
            for (javax.servlet.http.Cookie c : cookies) {
                if (name.equals(c.getName())) {
                    return c.getValue();
                }
            }
        }
        return dflt;
    }
}
