/*
 * Declares one outgoing mail: setters collect the subject, a text or HTML body and the recipients,
 * initialize prepares the sender, send dispatches the mail, and testConnection checks the default
 * host, a host named by string, or an IMailHost.
 */
package com.tallezo.velrenor.mail.mailsender;

import com.tallezo.velrenor.mail.exception.MailException;
import com.tallezo.velrenor.mail.mailhost.IMailHost;

import java.util.List;

/**
 * Builds and sends one mail. Address arguments may list several addresses separated by ";" or
 * ",".
 */
public interface IMailSender {

	void initialize() throws MailException;

	void send() throws MailException;

	boolean testConnection();

	boolean testConnection(String hostName);

	boolean testConnection(IMailHost mailHost);

	void setSubject(String subject);

	void setTextMessage(String textMessage);

	void setHtmlMessage(String htmlMessage);

	boolean isTextOnly();

	void setToAddress(String toAddress);

	void setToAddressList(List<String> toAddresses);

	void setCcAddress(String ccAddress);

	void setBccAddress(String bccAddress);
}
