/*
 * Describes a user's invitation state, either as a live ticket plus its link or as a bare status
 * with no ticket.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.tickets.Ticket;

public class UserInviteInfo {

	public enum Status {
		REGISTERED, LDAP, INVITED, EXPIRED, READY, RESET_PASSWD_TOKEN, RESET_PASSWD_TOKEN_EXPIRED;
	}

	private final Ticket ticket;
	private final String invitationLink;
	private final boolean noEmail;
	private final Status status;

	/**
	 * `ticket` must be non-null. The status follows from it: a reset-password token gives
	 * `RESET_PASSWD_TOKEN`, and any other ticket gives `INVITED`.
	 */
	public UserInviteInfo(Ticket ticket, String invitationLink, boolean noEmail) {
		this.ticket = ticket;
		this.invitationLink = invitationLink;
		if (ticket.isResetPasswordToken()) {
			this.status = Status.RESET_PASSWD_TOKEN;
		} else {
			this.status = Status.INVITED;
		}
		this.noEmail = noEmail;
	}

	/**
	 * Used for states without a ticket, such as `REGISTERED` or `EXPIRED`. Both `getTicket` and
	 * `getInvitationLink` then return null.
	 */
	public UserInviteInfo(Status status, boolean noEmail) {
		this.ticket = null;
		this.invitationLink = null;
		this.status = status;
		this.noEmail = noEmail;
	}

	public Ticket getTicket() {
		return ticket;
	}

	public String getInvitationLink() {
		return invitationLink;
	}

	public Status getStatus() {
		return status;
	}

	public boolean isNoEmail() {
		return noEmail;
	}


}
