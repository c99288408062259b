/*
 * Builds and sends a MIME email over SMTP using settings inherited from AbstractMailSender, and
 * checks whether SMTP servers accept a login. initialize must run first, because it loads the mail
 * host, credentials, sender address and text-only flag from system configuration. send validates
 * the message fields, builds one MimeMessage through createMessage and hands it to the first
 * server the host lists. The testConnection overloads share the private test helper, which opens
 * and closes one authenticated connection per candidate server.
 */
package com.tallezo.velrenor.mail.mailsender;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.mail.exception.MailException;
import com.tallezo.velrenor.mail.mailattachments.IMailAttachments;
import com.tallezo.velrenor.mail.mailhost.IMailHost;
import com.tallezo.velrenor.mail.mailhost.MailHostFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * IMailSender implementation that manages an SMTP connection and sends an email
 */
public class MailSender extends AbstractMailSender
{

	/**
	 * Initialize sender setting MailHost and reads the SMTP credential
	 * information from the system configuration file
	 * 
	 * @see com.tallezo.velrenor.mail.mailsender.IMailSender#initialize()
	 */
	@Override
	public void initialize() throws MailException
	{
		setMailHost(MailHostFactory.host());
		setUserName(VelreNorSystemConfiguration.getProperty("MailUserName"));
		setPassword(VelreNorSystemConfiguration.getProperty("MailPassword"));
		setFromAddress(VelreNorSystemConfiguration.getProperty("MailFromAddress"));
		// Only the exact string "true" turns text-only mode on, so a missing property or "TRUE"
		// leaves it off.
		setTextOnly("true".equals(VelreNorSystemConfiguration.getProperty("MailTextOnly")));
	}
	
	/**
	 * Returns true only when the transport reports connected. Every exception, including a failed
	 * login or an unknown host, is logged as a warning and becomes false rather than propagating.
	 * The hostName is written into the caller's properties object, so a reused object keeps the
	 * last host tried.
	 */
	private boolean test(Properties mailProperties, String hostName)
	{
        try 
        {
			mailProperties.put("mail.smtp.host", hostName);
			Session s = Session.getDefaultInstance(mailProperties);
			Transport t = s.getTransport("smtp");
			try {
	        // Host, port and credentials are passed explicitly here, so the connect call does not
	        // depend on the session properties for them.
	        t.connect(hostName, getPort(), getUserName(), getPassword());
	        if(t.isConnected()) 
	        {
                if(logger.isInfoEnabled())
                {
                        logger.info(String.format("Succesfully connected to mail server '%s'", hostName));
                }              
                return true; 	            
	        } else {
	        	return false;
	        }
			} finally {
				// The finally block closes the transport on both the true and false paths, and a
				// failure while closing is ignored so it cannot replace the result already chosen.
				try { t.close(); } catch (MessagingException ce) { }
			}
        } catch (Exception e) 
        {
        	//this is more of a soft failure case.  We don't want to display
        	//a large error at this point because it could be trying another
        	//server still
        	if(logger.isWarnEnabled()) 
        	{
        		logger.warn(String.format("Cannot connect to server '%s'",hostName),e);
        	}
        }
        return false;
	}
	
	/**
	 * @see com.tallezo.velrenor.mail.mailsender.AbstractMailSender#testConnection()
	 */
	public boolean testConnection() 
	{
		// The cast picks the IMailHost overload, and passing null makes that overload fall back to
		// the host set by initialize.
		return this.testConnection((IMailHost)null);
	}
	
	/**
	 * Tests a connection to the given hostName.
	 * 
	 * @see com.tallezo.velrenor.mail.mailsender.AbstractMailSender#testConnection(java.lang.String)
	 */
	public boolean testConnection(String hostName) 
	{
		Properties mailProperties = null;
		try {
			// A failure here is reported as false, the same as an unreachable server, instead of
			// as an exception.
			mailProperties = generateDefaultMailProperties();
		} catch (Exception e) 
		{
			logger.error("An error occurred generating mail properties", e);
			return false;
		}
		return test(mailProperties, hostName);				
	}
	
	/**
	 * Tests the limits of loading mail servers from the given IMailHost until the list of
	 * retrieved servers is exhausted or a connection is made.
	 * @param mhost A connection will be made based on the list of multiple servers retrieved
	 * 				from this IMailHost
	 * @return true if communication is successful with one of the servers retrieved from the mhost
	 */
	public boolean testConnection(IMailHost mhost)
	{
		IMailHost mailHost = null;
		
		if(mhost != null) 
		{
			mailHost = mhost;
		} else {
			mailHost = this.getMailHost();
		}
		
		// A null host or a host with no servers fails at once, before any mail properties are
		// built.
		if(mailHost == null || mailHost.retrieveMailServers().size() <= 0) 
		{
			logger.error("No mail servers registered in MailHost (may be null)");
			return false;
		}
		
		Properties mailProperties = null;
		try {
			mailProperties = generateDefaultMailProperties();
		} catch (Exception e) 
		{
			logger.error("An error occurred generating mail properties", e);
			return false;
		}
		
		// Servers are tried in the collection's iteration order, and the loop stops at the first
		// one that connects. For servers A, B and C where only B answers, A is tried and warned
		// about, B returns true and C is never tried.
		Iterator<String> iter = mailHost.retrieveMailServers().iterator();
        String hostName;
        while(iter.hasNext()) 
        {
            hostName = iter.next();
            
            if(test(mailProperties, hostName))
            {
            	return true;
            }
        }		
        
        return false;
	}	
	
	/**
	 * @see com.tallezo.velrenor.mail.mailsender.AbstractMailSender#send()
	 */
	public void send() throws MailException 
	{
		MimeMessage message = null;
		
        //validate submission
        validateFromAddressses();
        validateToAddressses();
        validateSubject();
        validateBody();
        validateAttachments();
        
        try 
        {
        	//make sure mail servers can be found 
        	IMailHost mailHost = getMailHost();
        	
        	if(mailHost == null || mailHost.retrieveMailServers().size() <= 0) 
        	{
        	    // With no host or no servers the method returns normally, so the caller gets no
        	    // exception and no mail is sent.
        	    return;
        	}
        	
        	//send through the first registered mail server
            Iterator iterator = mailHost.retrieveMailServers().iterator();
            boolean status;
            String mailStatusMessage;
            String hostName;
            
            // Only the first server from the iteration is used, and unlike testConnection there is
            // no fallback to the remaining servers.
            if(iterator.hasNext())
            {
                hostName = (String)iterator.next();
                Properties mailProperties = generateDefaultMailProperties();
                mailProperties.put("mail.smtp.host", hostName);
                // getInstance creates a fresh session for each send, so the host set just above
                // applies to this message.
                Session session = Session.getInstance(mailProperties);
                message = createMessage(session);
                
                try 
                {
					mailStatusMessage = MessageUtils.getMessage("INFO_MX_ISMTP_USING_HOST", new Object[] {
						    hostName, getPort()
						});
					if(logger.isInfoEnabled())
					{
					    logger.info(mailStatusMessage);
					}						
					
					// Transport.send connects using the session attached to the message, which is
					// why createMessage receives that session.
					Transport.send(message);
					status = true;
					
					mailStatusMessage = MessageUtils.getMessage("INFO_ISMTP_MAIL_STATUS", new Object[] {
					    hostName, status, getToAddress()
					});
					if(logger.isInfoEnabled())
					{
					    logger.info(mailStatusMessage);
					}						
					
				} catch (Exception e) 
				{
					status = false;
					mailStatusMessage = MessageUtils.getMessage("INFO_ISMTP_MAIL_STATUS", new Object[] {
					    hostName, status, getToAddress()
					});
					logger.error(mailStatusMessage, e);
					throw new MailException(e); 
				}
           }
        
        } catch(Exception e2)
        {
            // This also covers failures before the send, such as building properties or a
            // malformed address while creating the message, and rethrows them wrapped in
            // MailException.
            logger.error(String.format("An unknown error occurred while sending mail to '%s'.",getToAddress()), e2);
            throw new MailException(e2);
        }
	}
	
	/**
	 * @param session
	 * @return the message with recipients, subject, body and attachments set
	 * @throws MessagingException
	 * @throws AddressException
	 */
	private MimeMessage createMessage(Session session) throws MessagingException, AddressException, MailException 
	{
			MimeMessage message = new MimeMessage(session);
			MimeMultipart multipart = new MimeMultipart();
			
		    // Addresses are trimmed before parsing, so surrounding spaces in configured or entered
		    // values do not reach InternetAddress.
		    message.setFrom(new InternetAddress(getFromAddress().trim()));
		    
		    Collection<String> toAddressesSet = retrieveToAddresses();
		    for(String toAddress : toAddressesSet)
		    {
		    	message.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(toAddress.trim()));
			}

		    Collection<String> ccAddressesSet = retrieveCcAddresses();
		    if(!ccAddressesSet.isEmpty())
		    {
			    for(String ccAddress : ccAddressesSet)
			    {
			    	message.addRecipient(MimeMessage.RecipientType.CC, new InternetAddress(ccAddress.trim()));
				}
		    }
		    
		    Collection<String> bccAddressesSet = retrieveBccAddresses();
		    if(bccAddressesSet.size() > 0)
		    {
			    for(String bccAddress : bccAddressesSet)
			    {
			    	message.addRecipient(MimeMessage.RecipientType.BCC, new InternetAddress(bccAddress.trim()));
				}
		    }
		    
		    // The subject is encoded as UTF-8 so non-ASCII characters survive in the header.
		    message.setSubject(getSubject(), "utf-8");

		    BodyPart bodyPart = new MimeBodyPart();
		    
		    // Text-only mode always sends plain text. Otherwise a valid HTML body wins whether or
		    // not the text body is valid, and plain text is used only when the HTML body is not
		    // valid. Both HTML branches produce the same single part, so no alternative text part
		    // is added.
		    if(isTextOnly())
		    {
		    	bodyPart.setText(getTextMessage());
		    } else {
		    	if(isTextMessageValid() && isHtmlMessageValid())
		    	{
		    		bodyPart.setContent(getHtmlMessage(), "text/html; charset=utf-8");
		    	} else if(isHtmlMessageValid())
		    	{
		    		bodyPart.setContent(getHtmlMessage(), "text/html; charset=utf-8");
		    	} else {
		    		bodyPart.setText(getTextMessage());
		    	}
		    	
		    }
		    
		    // The body is always the first part of the multipart, and any attachments follow it.
		    multipart.addBodyPart(bodyPart);
		    
		    IMailAttachments mailAttachments = getMailAttachments();
		    if(mailAttachments != null) 
		    {
		        Map<String, FileDataSource> attachments = mailAttachments.getAttachments();
		        for(String name : attachments.keySet()) 
		        {
		            bodyPart = new MimeBodyPart();
		            FileDataSource source = attachments.get(name);
		            bodyPart.setDataHandler(new DataHandler(source));
		            // The attachment's file name comes from the data source, not from the map key,
		            // so two keys pointing at sources with the same name give two parts with the
		            // same file name.
		            bodyPart.setFileName(source.getName());
		            multipart.addBodyPart(bodyPart);
		        }		        
		    }
		    
		    message.setContent(multipart);		    

		    return message;
	}	
}
