package com.tallezo.velrenor.mail.mailsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.tallezo.velrenor.mail.exception.MailException;
import com.tallezo.velrenor.mail.mailhost.GenericMailHostImpl;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends through a local SMTP sink on a free port of this machine.
 */
public class MailSenderTest {

	/** One sink for the class: JavaMail keeps the settings of its first default session. */
	private static GreenMail smtp;
	private MailSender sender;

	@BeforeClass
	public static void startSink() {
		// The first JavaMail default session of the JVM keeps its port: the build sets mail.smtp.port.
		smtp = new GreenMail(new ServerSetup(Integer.getInteger("mail.smtp.port", 3025), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
	}

	@AfterClass
	public static void stopSink() {
		smtp.stop();
	}

	@Before
	public void setUp() throws Exception {
		smtp.purgeEmailFromAllMailboxes();
		GenericMailHostImpl host = new GenericMailHostImpl();
		host.setMailServers("127.0.0.1");
		host.initialize();
		sender = new MailSender();
		sender.setMailHost(host);
		sender.setFromAddress("ta@localhost");
		sender.setTextOnly(true);
	}

	@Test
	public void sendsTheMailToEachAddressOfTheList() throws Exception {
		sender.setSubject("New account");
		sender.setTextMessage("Welcome");
		sender.setToAddress("ann@localhost; bob@localhost");
		sender.send();
		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("New account", received[0].getSubject());
		assertEquals("Welcome", ((MimeMultipart) received[1].getContent()).getBodyPart(0).getContent());
	}

	@Test
	public void aMailWithoutRecipientIsRefused() {
		sender.setSubject("Nobody");
		sender.setTextMessage("text");
		try {
			sender.send();
			fail();
		} catch (MailException e) {
			assertEquals(0, smtp.getReceivedMessages().length);
		}
	}
}
