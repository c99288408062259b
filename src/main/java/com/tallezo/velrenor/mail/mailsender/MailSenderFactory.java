package com.tallezo.velrenor.mail.mailsender;

import com.tallezo.velrenor.mail.exception.MailException;

/**
 * Gives a new mail sender set up from the system configuration.
 */
public final class MailSenderFactory {

	private MailSenderFactory() {
	}

	public static IMailSender sender() throws MailException {
		IMailSender sender = new MailSender();
		sender.initialize();
		return sender;
	}
}
