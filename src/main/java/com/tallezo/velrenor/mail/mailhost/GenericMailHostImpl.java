/*
 * Turns the configured server string into an ordered server list when initialize is called; until
 * then retrieveMailServers returns an empty list.
 */
package com.tallezo.velrenor.mail.mailhost;

import com.tallezo.velrenor.mail.exception.MailException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Mail servers given by the configuration as a list separated by commas, semicolons or blanks.
 */
public class GenericMailHostImpl implements IMailHost {

	private String mailServers;
	private List<String> servers = new ArrayList<String>();

	public void setMailServers(String mailServers) {
		this.mailServers = mailServers;
	}

	public void initialize() throws MailException {
		List<String> list = new ArrayList<String>();
		if (mailServers != null) {
			// Runs of separators count as one, so mx1, mx2;;mx3 gives three servers; a leading
			// separator yields an empty first piece, which is dropped below.
			for (String server : mailServers.split("[,;\\s]+")) {
				if (server.length() > 0) {
					list.add(server);
				}
			}
		}
		servers = list;
	}

	public Collection<String> retrieveMailServers() {
		return servers;
	}
}
