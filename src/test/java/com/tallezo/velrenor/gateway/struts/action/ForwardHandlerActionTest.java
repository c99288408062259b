/*
 * Runs ForwardHandlerAction on a fake request whose TA.resource attribute names a class under
 * /modules/. A gateway.Gateway subclass must be initialised and then run, with the action
 * returning null and dispatching nowhere. A class that is not such a module, or that does not
 * exist, is dispatched to /badRequest.do.
 */
package com.tallezo.velrenor.gateway.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import server.cgi.ExitCgiSignal;
import server.cgi.FakeRequest;

public class ForwardHandlerActionTest {

    /** A module that records its steps, then ends the request as a page does. */
    public static class StepsModule extends gateway.Gateway {
        @Override
        public void init() {
            super.init();
            // The test expects "init:7", the testId parameter set in handle, so that value is
            // available by the end of init.
            cgi.put("steps", "init:" + testId);
        }

        @Override
        public void run() {
            cgi.put("steps", cgi.getProperty("steps") + ",run");
            // Ends the request by throwing ExitCgiSignal, and the action must still return null
            // rather than fail.
            throw new ExitCgiSignal();
        }
    }

    private FakeRequest handle(String resource) throws Exception {
        FakeRequest r = new FakeRequest();
        r.params.put("testId", new String[] { "7" });
        r.attributes.put("TA.resource", resource);
        assertNull(new ForwardHandlerAction().execute(null, null, r.proxy(), FakeRequest.response()));
        return r;
    }

    @Test
    public void runsTheModuleNamedInTheUrl() throws Exception {
        FakeRequest r = handle("/modules/" + StepsModule.class.getName());
        assertEquals("init:7,run", r.attributes.get("steps"));
        assertNull(r.dispatchedTo);
    }

    @Test
    public void refusesAClassThatIsNoModule() throws Exception {
        assertEquals("/badRequest.do", handle("/modules/java.lang.Runtime").dispatchedTo);
        assertEquals("/badRequest.do", handle("/modules/no.Such").dispatchedTo);
    }
}
