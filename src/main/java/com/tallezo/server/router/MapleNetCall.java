/*
 * Declares a public class with no fields, methods or constructors beyond the default one.
 */
package com.tallezo.server.router;

public class MapleNetCall {
}
