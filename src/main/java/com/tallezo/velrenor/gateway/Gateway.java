package com.tallezo.velrenor.gateway;

import gateway.response.Response;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a question's answer from the form fields "ans.&lt;k&gt;.*" that the question wrote.
 */
public class Gateway {

    private Gateway() {
    }

    /** @return the answer posted for question k, or null when the request holds none. */
    public static Response getResponse(HttpServletRequest request, int k) {
        return Response.getResponse(request, String.valueOf(k));
    }
}
