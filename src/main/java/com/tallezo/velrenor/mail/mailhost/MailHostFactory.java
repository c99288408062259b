package com.tallezo.velrenor.mail.mailhost;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.mail.exception.MailException;

/**
 * Factory class for returning the appropriate instance of IMailHost based on
 * requirements and configuration.
 */
public class MailHostFactory 
{
    /**
     * Both hosts are single shared instances. Every call to host(), mxHost() or genericHost()
     * reconfigures and reinitializes the same object, so all callers share its state.
     */
    private static MXMailHostImpl mxHost = new MXMailHostImpl();
    private static GenericMailHostImpl genericHost = new GenericMailHostImpl();

    /**
     * Returns an initialized IMailHost instance
     * @return an initialized IMailHost instance with information as defined in the
     * 			system configuration file
     * @throws MailException 
     */
    public static IMailHost host() throws MailException 
    {
        // Only the exact value "MXMailHostImpl" selects the MX host. Any other value, including a
        // missing property, falls through to the generic host.
        String hostBean = VelreNorSystemConfiguration.getProperty("MailHostBean");
        if("MXMailHostImpl".equals(hostBean)) 
        {
            mxHost.setDomainName(VelreNorSystemConfiguration.getProperty("MailDomainName"));
            mxHost.initialize();
            return mxHost;
            
        } else {
            genericHost.setMailServers(VelreNorSystemConfiguration.getProperty("MailServers"));
            genericHost.initialize();
            return genericHost;
        }
    }
    
    /**
     * @return an initialized MXMailHostImpl instance
     * @throws MailException
     */
    public static IMailHost mxHost() throws MailException 
    {
        // Unlike host(), this does not set the domain name from configuration. It initializes with
        // whatever domain was last set on the shared instance.
        mxHost.initialize();
    	return mxHost;
    }
    
    /**
     * @return an initialized GenericMailHostImpl instance
     * @throws MailException 
     */
    public static IMailHost genericHost() throws MailException 
    {
        genericHost.initialize();
    	return genericHost;
    }
}
