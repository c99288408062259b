package com.tallezo.velrenor.ws.inbound.request;

import com.tallezo.velrenor.ws.base.request.Request;

/**
 * A request of an LMS to end its session.
 */
public class DisconnectRequest extends Request {

}
