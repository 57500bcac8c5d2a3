/*
 * Defines storage and checks for tickets: loading and saving a password-protected tickets file,
 * creating plain tickets, invitations and reset-password tokens, looking them up by id or user
 * name, and testing their validity dates.
 */
package cz.drabevex.securewinbox.tickets;

import java.util.Calendar;
import java.util.List;

public interface TicketService {
  
  boolean isLoaded();

  void load();
  
  void setPassword(String ticketsPassword);
  
  String getPassword();

  String getTicketsFilePath();
  
  Ticket create();

  Ticket createInvitation(String binding);

  Ticket createResetPasswordToken(String userId);

  Ticket getInvitation(String userName);

  void deleteInvitations(String userName);

  List<Ticket> list();

  Ticket get(String ticketId);

  void save(Ticket ticket);

  void delete(String ticketId);

  boolean isTicketValid(Ticket ticket);
  
  boolean isTicketDateValid(Ticket ticket, Calendar date);
  
}
