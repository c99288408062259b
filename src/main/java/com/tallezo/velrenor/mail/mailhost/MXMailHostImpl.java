/*
 * Resolves the MX records of the configured domain through the JNDI DNS provider when initialize
 * is called and keeps the hosts sorted by preference for retrieveMailServers. A blank or unset
 * domain gives an empty list without any lookup. A lookup failure throws MailException and leaves
 * the earlier list in place.
 */
package com.tallezo.velrenor.mail.mailhost;

import com.tallezo.velrenor.mail.exception.MailException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * The mail exchangers of a domain, found by a DNS MX lookup, most preferred first.
 */
public class MXMailHostImpl implements IMailHost {

	private String domainName;
	private List<String> servers = new ArrayList<String>();

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public void initialize() throws MailException {
		List<String> list = new ArrayList<String>();
		if (domainName != null && domainName.trim().length() > 0) {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
			try {
				DirContext dns = new InitialDirContext(env);
				try {
				Attribute mx = dns.getAttributes("dns:/" + domainName.trim(), new String[] { "MX" }).get("MX");
				if (mx != null) {
					// each record is "<preference> <host>."
					TreeMap<Integer, List<String>> byPreference = new TreeMap<Integer, List<String>>();
					NamingEnumeration<?> records = mx.getAll();
					while (records.hasMore()) {
						String[] parts = records.next().toString().trim().split("\\s+");
						// For a record 10 mx1.host. the host is the last part with its trailing
						// dot removed, mx1.host, and the preference is 10; a record of one part
						// gets preference 0.
						String host = parts[parts.length - 1];
						if (host.endsWith(".")) {
							host = host.substring(0, host.length() - 1);
						}
						Integer preference = parts.length > 1 ? Integer.valueOf(parts[0]) : Integer.valueOf(0);
						if (!byPreference.containsKey(preference)) {
							byPreference.put(preference, new ArrayList<String>());
						}
						byPreference.get(preference).add(host);
					}
					// The TreeMap yields preferences in ascending order, so lower values, which
					// DNS ranks higher, come first; hosts sharing a preference keep the order DNS
					// returned them in.
					for (List<String> hosts : byPreference.values()) {
						list.addAll(hosts);
					}
				}
				} finally {
					dns.close();
				}
			} catch (NamingException e) {
				throw new MailException(e);
			}
		}
		servers = list;
	}

	public Collection<String> retrieveMailServers() {
		return servers;
	}
}
