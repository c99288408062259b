/*
 * Collects the parts of one mail through setters and offers checks and base JavaMail settings to a
 * concrete sender, which supplies initialize. Recipient setters split their input on semicolons
 * and commas and replace any earlier list. Each validate method throws a MailException naming the
 * missing or unreadable part. generateDefaultMailProperties reads the port from the system
 * property on every call.
 */
package com.tallezo.velrenor.mail.mailsender;

import com.tallezo.velrenor.mail.exception.MailException;
import com.tallezo.velrenor.mail.mailattachments.IMailAttachments;
import com.tallezo.velrenor.mail.mailhost.IMailHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.activation.FileDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The parts of a mail and their checks, for a sender to build a message from. The SMTP port is
 * the system property mail.smtp.port (25 when unset).
 */
public abstract class AbstractMailSender implements IMailSender {

	protected Log logger = LogFactory.getLog(getClass());

	private IMailHost mailHost;
	private String userName;
	private String password;
	private String fromAddress;
	private boolean textOnly;
	private String subject;
	private String textMessage;
	private String htmlMessage;
	private List<String> toAddresses = new ArrayList<String>();
	private List<String> ccAddresses = new ArrayList<String>();
	private List<String> bccAddresses = new ArrayList<String>();
	private IMailAttachments mailAttachments;

	public abstract void initialize() throws MailException;

	public IMailHost getMailHost() {
		return mailHost;
	}

	public void setMailHost(IMailHost mailHost) {
		this.mailHost = mailHost;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public boolean isTextOnly() {
		return textOnly;
	}

	public void setTextOnly(boolean textOnly) {
		this.textOnly = textOnly;
	}

	public int getPort() {
		// Integer.getInteger falls back to 25 when mail.smtp.port is unset or not a number, and it
		// reads the property afresh on every call.
		return Integer.getInteger("mail.smtp.port", 25).intValue();
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTextMessage() {
		return textMessage;
	}

	public void setTextMessage(String textMessage) {
		this.textMessage = textMessage;
	}

	public String getHtmlMessage() {
		return htmlMessage;
	}

	public void setHtmlMessage(String htmlMessage) {
		this.htmlMessage = htmlMessage;
	}

	public boolean isTextMessageValid() {
		return !isBlank(textMessage);
	}

	public boolean isHtmlMessageValid() {
		return !isBlank(htmlMessage);
	}

	public IMailAttachments getMailAttachments() {
		return mailAttachments;
	}

	public void setToAddress(String toAddress) {
		toAddresses = split(toAddress);
	}

	/**
	 * Each element may itself hold several addresses, so [a;b, c] gives a, b and c; the earlier
	 * recipients are replaced, not added to.
	 */
	public void setToAddressList(List<String> addresses) {
		toAddresses = new ArrayList<String>();
		for (String address : addresses) {
			toAddresses.addAll(split(address));
		}
	}

	public void setCcAddress(String ccAddress) {
		ccAddresses = split(ccAddress);
	}

	public void setBccAddress(String bccAddress) {
		bccAddresses = split(bccAddress);
	}

	/** The recipients, joined by ";". */
	public String getToAddress() {
		StringBuilder sb = new StringBuilder();
		for (String address : toAddresses) {
			// The separator goes only between addresses, so a and b give a;b, which setToAddress
			// would split back into the same list.
			sb.append(sb.length() > 0 ? ";" : "").append(address);
		}
		return sb.toString();
	}

	public Collection<String> retrieveToAddresses() {
		return toAddresses;
	}

	public Collection<String> retrieveCcAddresses() {
		return ccAddresses;
	}

	public Collection<String> retrieveBccAddresses() {
		return bccAddresses;
	}

	/**
	 * The JavaMail settings of every session: SMTP on the configured port.
	 */
	protected Properties generateDefaultMailProperties() throws Exception {
		Properties properties = new Properties();
		properties.put("mail.transport.protocol", "smtp");
		// Properties values are kept as strings, so the port is put in as text.
		properties.put("mail.smtp.port", String.valueOf(getPort()));
		return properties;
	}

	protected void validateFromAddressses() throws MailException {
		if (isBlank(fromAddress)) {
			throw new MailException("The mail has no sender address.");
		}
	}

	protected void validateToAddressses() throws MailException {
		if (toAddresses.isEmpty()) {
			throw new MailException("The mail has no recipient.");
		}
	}

	protected void validateSubject() throws MailException {
		// Only a null subject is refused; an empty subject passes.
		if (subject == null) {
			throw new MailException("The mail has no subject.");
		}
	}

	protected void validateBody() throws MailException {
		// Either body is enough: text alone, HTML alone or both; the check fails only when both
		// are null or blank.
		if (!isTextMessageValid() && !isHtmlMessageValid()) {
			throw new MailException("The mail has no message.");
		}
	}

	protected void validateAttachments() throws MailException {
		if (mailAttachments != null) {
			for (FileDataSource source : mailAttachments.getAttachments().values()) {
				File file = source.getFile();
				// Each attachment must be an existing regular file the process can read; a
				// directory or a missing path fails with the file named in the message. With no
				// attachments set there is nothing to check.
				if (!file.isFile() || !file.canRead()) {
					throw new MailException("The attachment cannot be read: " + file);
				}
			}
		}
	}

	private static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	private static List<String> split(String addresses) {
		List<String> list = new ArrayList<String>();
		if (addresses != null) {
			// For example " a; b,,c " yields a, b and c: pieces are trimmed and empty ones
			// dropped, so a null or blank input gives an empty list.
			for (String address : addresses.split("[;,]")) {
				if (address.trim().length() > 0) {
					list.add(address.trim());
				}
			}
		}
		return list;
	}
}
