package com.tallezo.velrenor.mail.mailhost;

import com.tallezo.velrenor.mail.exception.MailException;

import java.util.Collection;

/**
 * Finds the mail servers that mail is sent through, in the order they are tried.
 */
public interface IMailHost {

	void initialize() throws MailException;

	Collection<String> retrieveMailServers();
}
