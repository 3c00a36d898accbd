/*
 * Stand-in for the embedded SIP service's call session (com.csipsimple.api.SipCallSession): the
 * remote party, the account calling from, and whether the call is active.
 */
package com.csipsimple.api;

public class SipCallSession {

	private final String remoteContact;
	private final long accId;
	private final boolean active;

	public SipCallSession(String remoteContact, long accId, boolean active) {
		this.remoteContact = remoteContact;
		this.accId = accId;
		this.active = active;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public long getAccId() {
		return accId;
	}

	public boolean isActive() {
		return active;
	}
}
