package com.tallezo.velrenor.ws.export.element;

/**
 * An ebook reference of an EZTO manifest (the export writes none).
 */
public class EbookElement {
}
