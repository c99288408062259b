package com.tallezo.velrenor.mail.mailattachments;

import java.util.Map;

import javax.activation.FileDataSource;

/**
 * The files attached to a mail, by name.
 */
public interface IMailAttachments {

	Map<String, FileDataSource> getAttachments();
}
