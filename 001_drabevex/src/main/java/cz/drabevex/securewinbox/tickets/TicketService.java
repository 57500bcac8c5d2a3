package cz.drabevex.securewinbox.tickets;

import java.util.Calendar;
import java.util.List;

public interface TicketService {

	boolean isLoaded();

	void load();

	void setPassword(String password);

	String getPassword();

	String getTicketsFilePath();

	/**
	 * Create a new ticket, generating value for its {@link Ticket#getId()} field.
	 *
	 * @return a new ticket
	 */
	Ticket create();

	Ticket createInvitation(String userName);

	List<Ticket> list();

	Ticket get(String ticketId);

	void save(Ticket ticket);

	void delete(String ticketId);

	/**
	 * Check whether the given ticket is valid at the current time.
	 *
	 * @param ticket Ticket to check
	 * @return true if the ticket is not null and valid, false otherwise
	 */
	boolean isTicketValid(Ticket ticket);

	/**
	 * Check whether the given ticket is valid at the given date.
	 *
	 * @param ticket Ticket to check
	 * @param date   Date to check the ticket against
	 * @return true if the ticket is valid at given date, false otherwise
	 */
	boolean isTicketDateValid(Ticket ticket, Calendar date);

}
