/*
 * Keeps tickets in a concurrent in-memory map keyed by ticket id and mirrors the whole map to one
 * encrypted JSON file. load replaces the map from the file, decrypting with the current password,
 * so setPassword must come before load. save and delete always rewrite the file through a
 * temporary copy, and the invitation clean-ups rewrite it when they remove something. The create
 * methods only build tickets with validity windows, and nothing is stored until save is called. A
 * failed read blocks all later writes until a load succeeds, so an unreadable file is not
 * replaced.
 */
package cz.drabevex.securewinbox.tickets;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.drabevex.libs.crypto.PBEStreamFactory;
import cz.drabevex.libs.crypto.RandomKeyGenerator;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.LockUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

public class TicketServiceImpl implements TicketService {

  private static final Logger log = LoggerFactory.getLogger(TicketServiceImpl.class);

  private final static ObjectMapper objectMapper = new ObjectMapper();

  private static final String DEFAULT_DESC_PREFIX = "Ticket ";

  /**
   * Holds all tickets, including invitations and reset tokens; each save writes the values of this
   * map to the file.
   */
  private final ConcurrentMap<String, Ticket> tickets = new ConcurrentHashMap<>();
  /**
   * Next number for default descriptions; load raises it above any "Ticket N" found in the file.
   */
  private final AtomicInteger ticketCounter = new AtomicInteger(1);
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  private final String ticketFilePath;
  private final RandomKeyGenerator rkg = new RandomKeyGenerator();

  private String ticketsPassword;

  /**
   * Set after any load attempt, successful or not, because doLoad sets it in its finally block.
   */
  private boolean loaded = false;

  // Set when the last load could not read an existing file; saving is skipped so the file is kept.
  private boolean loadFailed = false;

  public TicketServiceImpl(String ticketFilePath) {
    // Starts with a key string from createKeyString(32); a file written before setPassword is
    // called can only be read back with this same value.
    this.ticketsPassword = rkg.createKeyString(32);
    this.ticketFilePath = ticketFilePath;
  }

  @Override
  public List<Ticket> list() {
    // Works on a copy, so filtering and sorting leave the map untouched; invitations and reset
    // tokens are left out, and the result is ordered by validUntil, latest first.
    List<Ticket> result = new ArrayList<>(tickets.values());
    result.removeIf(Ticket::isInvitation);
    result.sort((o1, o2) -> o2.getValidUntil().compareTo(o1.getValidUntil()));
    return result;
  }

  @Override
  public Ticket create() {
    return doCreate(1);
  }

  private Ticket doCreate(int days) {
    // The ticket is not stored here; callers must pass it to save.
    Ticket ticket = new Ticket(rkg.createKeyString(32));
    // validity starts at the current whole minute
    Calendar from = DateUtil.calendar();
    from.set(Calendar.SECOND, 0);
    from.set(Calendar.MILLISECOND, 0);
    ticket.setValidFrom(from.getTime());
    // Example: created at 10:37:42 with days = 7, the ticket runs from 10:37:00 to 10:37:00 seven
    // calendar days later, and DAY_OF_MONTH rolls into the next month as needed.
    Calendar until = (Calendar) from.clone();
    until.add(Calendar.DAY_OF_MONTH, days);
    ticket.setValidUntil(until.getTime());
    return ticket;
  }

  @Override
  public Ticket createInvitation(String username) {
    Ticket ticket = doCreate(7);
    ticket.setUserName(username);
    ticket.setInvitation(true);
    return ticket;
  }

  @Override
  public Ticket createResetPasswordToken(String username) {
    Ticket ticket = doCreate(1);
    ticket.setUserName(username);
    // Reset tokens are also flagged as invitations, so getInvitation, deleteInvitations and
    // cleanInvitations treat them like invitations.
    ticket.setInvitation(true);
    ticket.setResetPasswordToken(true);
    return ticket;
  }

  @Override
  public Ticket get(String ticketId) {
    // Reads only the in-memory map and returns null for an unknown id or before load.
    return tickets.get(ticketId);
  }

  @Override
  public void delete(String ticketId) {
    // The file is rewritten even when the id was not present.
    tickets.remove(ticketId);
    save();
  }

  @Override
  public void save(Ticket ticket) {
    if (ValueUtil.isBlank(ticket.getDescription())) {
      // Example: with the counter at 5 the ticket becomes "Ticket 5" and the counter moves to 6.
      ticket.setDescription(DEFAULT_DESC_PREFIX + ticketCounter.getAndIncrement());
    }
    tickets.put(ticket.getId(), ticket);
    // Persists the whole map, not just this ticket.
    save();
  }

  @Override
  public void load() {
    LockUtil.withLock(lock.readLock(), 5000L, this::doLoad);
    // Runs after loading so that invitations from the file that are outside their validity window
    // are dropped, which may rewrite the file at once.
    cleanInvitations();
  }

  @SuppressWarnings("resource")
  private void doLoad() {
    // Clearing first makes the map mirror the file; a missing or unreadable file leaves it empty.
    tickets.clear();
    loadFailed = false;
    Path srcPath = Paths.get(ticketFilePath);
    try (InputStream is = PBEStreamFactory.createInputStream(Files.newInputStream(srcPath), ticketsPassword.toCharArray())) {
      List<Ticket> ticketList = objectMapper.readValue(is, new TypeReference<ArrayList<Ticket>>() {
      });

      for (Ticket t : ticketList) {
        // Tickets stored without a configuration name get "DEFAULT".
        if (t.getConfigName() == null) {
          t.setConfigName("DEFAULT");
        }
        // On duplicate ids the first entry read is kept and later ones are dropped.
        Ticket ticket = tickets.putIfAbsent(t.getId(), t);
        if (ticket == null) {
          ticket = t;
        }
        updateTicketCounter(ticket);
      }
    } catch (FileNotFoundException | NoSuchFileException e) {
      // A missing file is not a failure: loadFailed stays false, so the first save creates the
      // file.
      log.debug("Tickets: {} not found - no tickets loaded", ticketFilePath);
    } catch (IOException | GeneralSecurityException e) {
      log.error("Tickets: error while reading " + ticketFilePath, e);
      loadFailed = true;
    } finally {
      loaded = true;
    }
  }

  private void updateTicketCounter(Ticket ticket) {
    // Example: "Ticket 12" with the counter at 10 sets it to 13; a suffix that is not an integer,
    // such as "Ticket A", is ignored.
    if (ticket.getDescription().startsWith(DEFAULT_DESC_PREFIX)) {
      try {
        int counter = Integer.parseInt(ticket.getDescription().substring(DEFAULT_DESC_PREFIX.length()));
        if (counter >= ticketCounter.intValue()) {
          ticketCounter.set(counter + 1);
        }
      }
      catch (NumberFormatException e) {
      }
    }
  }

  private void save() {
    LockUtil.withLock(lock.writeLock(), 5000L, this::doSave);
  }

  @SuppressWarnings("resource")
  private void doSave() {
    if (loadFailed) {
      log.error("Tickets: {} could not be read - not overwriting it", ticketFilePath);
      return;
    }
    // Writes to a sibling .tmp file and then moves it over the real file, so if serialization
    // throws, the existing file is left as it was.
    Path tmpPath = Paths.get(ticketFilePath + ".tmp");
    Path destPath = Paths.get(ticketFilePath);
    try (OutputStream os = PBEStreamFactory.createOutputStream(
        Files.newOutputStream(tmpPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING),
        ticketsPassword.toCharArray())) {
      List<Ticket> ticketList = new ArrayList<>(tickets.values());
      objectMapper.writeValue(os, ticketList);
      Files.move(tmpPath, destPath, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException | GeneralSecurityException e) {
      log.error("Tickets: error writing " + ticketFilePath, e);
    }
  }

  @Override
  public void setPassword(String ticketsPassword) {
    this.ticketsPassword = ticketsPassword;
  }

  @Override
  public String getPassword() {
    return this.ticketsPassword;
  }

  @Override
  public String getTicketsFilePath() {
    return ticketFilePath;
  }

  @Override
  public boolean isTicketDateValid(Ticket t, Calendar date) {
    Calendar ticketStart = DateUtil.calendar(t.getValidFrom());
    Calendar ticketEnd = DateUtil.calendar(t.getValidUntil());

    if (log.isDebugEnabled()) {
      log.debug("Tickets: checking ticket validity: valid from {} to {}: date = {}", DateUtil.printLogDate(ticketStart), DateUtil.printLogDate(ticketEnd), DateUtil.printLogDate(date));
    }
    // Both ends are inclusive: a date equal to validFrom or validUntil counts as valid.
    return !(date.before(ticketStart) || date.after(ticketEnd));

  }

  @Override
  public boolean isLoaded() {
    return loaded;
  }

  @Override
  public boolean isTicketValid(Ticket t) {
    // A null ticket, as get returns for an unknown id, is invalid.
    return t != null && isTicketDateValid(t, DateUtil.calendar());
  }

  /**
   * Spring runs this every day at midnight (second 0, minute 0, hour 0).
   */
  @Scheduled(cron = "0 0 0 * * ?")
  public void cleanInvitations() {
    // Removes invitations and reset tokens outside their validity window, while ordinary tickets
    // stay even when expired; the file is rewritten only if something was removed.
    if (tickets.entrySet().removeIf((entry) -> (entry.getValue().isInvitation() && !isTicketValid(entry.getValue())))) {
      save();
    }
  }

  @Override
  public Ticket getInvitation(String username) {
    // When several invitations exist for the user, any one of them may be returned, because map
    // iteration order is unspecified; returns null if there are none. username must not be null.
    return tickets.entrySet().stream().map(entry -> entry.getValue())
        .filter(ticket -> {
          log.debug("inviation: " + ticket.isInvitation() + " user: " + username + " ticket: " + ticket.getUserName() + " " + ticket.getId());
          return ticket.isInvitation() && username.equals(ticket.getUserName());
        }).findFirst().orElse(null);
  }

  @Override
  public void deleteInvitations(String userName) {
    // Removes every invitation and reset token of the user and saves only if at least one was
    // removed.
    if (tickets.entrySet().removeIf((ticket) -> (ticket.getValue().isInvitation() && userName.equals(ticket.getValue().getUserName())))) {
      save();
    }
  }

}
