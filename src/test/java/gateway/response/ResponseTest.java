/*
 * Checks that each Response kind can be written with toString and rebuilt with
 * Response.getResponse(String), keeping its class and exact text. It also checks that
 * DynamicResponse counts and moves attempts, and that getResponse(request, prefix) reads the
 * ans.<prefix>... form fields. Requests are faked by a proxy that answers only getParameter.
 */
package gateway.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ResponseTest {

    /**
     * Checks class and text, then returns the rebuilt copy so callers can inspect its values.
     */
    private static Response roundTrip(Response r) {
        Response back = Response.getResponse(r.toString());
        assertEquals(r.getClass(), back.getClass());
        assertEquals(r.toString(), back.toString());
        return back;
    }

    @Test
    public void eachKindSurvivesItsTextForm() {
        // Commas, the bar and quotes inside the value must come back unchanged.
        assertEquals("a, b|\"c\"", roundTrip(new StringResponse("a, b|\"c\"")).getValue(0));
        // MathML markup, spaces around a value and a null entry must all survive.
        Response list = roundTrip(new StringListResponse(new String[] {"<math><mn>1</mn></math>", " m/s ", null}));
        assertEquals(" m/s ", list.getValue(1));
        assertNull(list.getValue(2));
        // An empty list and a list holding one empty string must stay apart, with sizes 0 and 1.
        assertEquals(0, roundTrip(new StringListResponse(new String[0])).getSize());
        assertEquals(1, roundTrip(new StringListResponse(new String[] {""})).getSize());

        MultipartResponse multi = new MultipartResponse(new Response[] {new StringResponse("x"),
            new StringListResponse(new String[] {"1", "2"}), null});
        Response m = roundTrip(multi);
        assertEquals("2", ((Response) m.getValue(1)).getValue(1));
        // Multipart equality compares the parts, and here one part is null.
        assertEquals(multi, m);

        MathAppResponse app = new MathAppResponse("K1", "ws.mw", "data,1", 0.5, null, true, null);
        MathAppResponse a = (MathAppResponse) roundTrip(app);
        assertEquals(0.5, a.getGrade(), 0);
        assertTrue(a.isKeepAlive());
        assertEquals("data,1", a.getData());

        assertEquals("12,30", roundTrip(new StoredResponse("12,30")).getValue(0));
        // Empty text gives null, not a response.
        assertNull(Response.getResponse(""));
        assertEquals(" a,b% ", Response.unescape(Response.escape(" a,b% ")));
        // escape leaves no comma behind, and unescape restores spaces, commas and the percent
        // sign.
        assertFalse(Response.escape("x, y").contains(","));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dynamicResponseCountsAttempts() {
        Response first = new StringResponse("1");
        // Only part 0 gets an attempts list, and that list already holds one answer; part 1 has
        // none.
        DynamicResponse r = new DynamicResponse(new Response[] {first, new StringResponse("b")},
                new List[] {Arrays.asList(new StringResponse("0"))});
        // The stored answer alone does not count as seen. After two upgradeAttempts calls the
        // count is 3, the stored one plus one for each call.
        assertFalse(r.attemptSeenBefore(0));
        // each verify counts, the same answer again too
        r.upgradeAttempts(0, 0);
        r.upgradeAttempts(0, 0);
        assertEquals(3, r.getNumberOfResponses(0));
        assertTrue(r.attemptSeenBefore(0));
        // A part without an attempts list counts zero.
        assertEquals(0, r.getNumberOfResponses(1));

        DynamicResponse back = (DynamicResponse) roundTrip(r);
        assertEquals(3, back.getNumberOfResponses(0));
        DynamicResponse other = new DynamicResponse(new Response[] {null, null}, null);
        // After the transfer, other holds back's first answer and its count of 3 at index 0.
        other.transferAttempts(back, 0, 1);
        assertEquals(first, other.getAttempt(0));
        assertEquals(3, other.getNumberOfResponses(0));
    }

    @Test
    public void readsTheFormFieldsTheQuestionsWrite() {
        Map<String, String> form = new HashMap<String, String>();
        // type picks the kind and length gives the number of parts; the parts sit under deeper
        // names such as ans.0.0.value and ans.0.1.<i>.
        form.put("ans.0.type", "multipart");
        form.put("ans.0.length", "2");
        form.put("ans.0.0.value", "B");
        form.put("ans.0.1.length", "2");
        form.put("ans.0.1.0", "9.8");
        form.put("ans.0.1.1", "m/s^2");
        form.put("ans.1.type", "dynamic");
        form.put("ans.1.length", "1");
        // The attempts count is 1, attempts.0 holds the earlier answer and attempts.response the
        // current one. getAttempt(0) then gives "4", the current answer.
        form.put("ans.1.0.attempts", "1");
        form.put("ans.1.0.attempts.0", new StringResponse("3").toString());
        form.put("ans.1.0.attempts.response", new StringResponse("4").toString());
        HttpServletRequest request = request(form);

        MultipartResponse m = (MultipartResponse) Response.getResponse(request, "0");
        assertEquals("B", ((Response) m.getValue(0)).getValue(0));
        assertEquals("m/s^2", ((StringListResponse) m.getValue(1)).getValue(1));
        DynamicResponse d = (DynamicResponse) Response.getResponse(request, "1");
        assertEquals("4", d.getAttempt(0).getValue(0));
        assertEquals(1, d.getNumberOfResponses(0));
        // With no ans.2 fields the result is null.
        assertNull(Response.getResponse(request, "2"));
    }

    /** A request that holds only the given parameters. */
    static HttpServletRequest request(final Map<String, String> params) {
        // getParameter answers from the map, and every other request method returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(ResponseTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getParameter") ? params.get(args[0]) : null;
                    }
                });
    }
}
