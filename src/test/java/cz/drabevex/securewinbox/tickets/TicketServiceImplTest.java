/*
 * Runs TicketServiceImpl on a file in a JUnit temporary folder and moves the clock with
 * DateUtil.setCurrentTime. It tests the validity bounds, what a reload keeps, and that a file
 * another password cannot read is kept. The @After hook passes null there so that a moved clock
 * never reaches the next test.
 */
package cz.drabevex.securewinbox.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cz.drabevex.securewinbox.utils.DateUtil;

public class TicketServiceImplTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void realTime() {
		DateUtil.setCurrentTime(null);
	}

	/**
	 * Works on a clone so that the caller's Calendar, often the ticket's own bound, is not
	 * shifted; for example, an end of 12:00:00 with SECOND and 1 sets the clock to 12:00:01.
	 */
	private static void moveTo(Calendar time, int field, int amount) {
		Calendar c = (Calendar) time.clone();
		c.add(field, amount);
		DateUtil.setCurrentTime(c);
	}

	@Test
	public void aTicketIsValidFromItsStartToItsEndInclusive() {
		TicketService service = new TicketServiceImpl(dir.getRoot().getPath() + "/tickets");
		Ticket ticket = service.create();
		Calendar until = DateUtil.calendar(ticket.getValidUntil());

		assertTrue(service.isTicketValid(ticket));
		// Both ends count: the ticket is valid exactly at validUntil, and invalid one second after
		// it or one second before validFrom; null is invalid rather than an error.
		DateUtil.setCurrentTime(until);
		assertTrue(service.isTicketValid(ticket));
		moveTo(until, Calendar.SECOND, 1);
		assertFalse(service.isTicketValid(ticket));
		moveTo(DateUtil.calendar(ticket.getValidFrom()), Calendar.SECOND, -1);
		assertFalse(service.isTicketValid(ticket));
		assertFalse(service.isTicketValid(null));
	}

	@Test
	public void expiredInvitationsAreDroppedOnLoadWhileTicketsSurviveTheFile() {
		String file = dir.getRoot().getPath() + "/tickets";
		TicketService service = new TicketServiceImpl(file);
		service.setPassword("secret");
		Ticket ticket = service.create();
		service.save(ticket);
		Ticket invitation = service.createInvitation("alice");
		service.save(invitation);
		Ticket reset = service.createResetPasswordToken("bob");
		service.save(reset);
		// Three tickets are saved, but the list is expected to hold only the plain ticket.
		assertEquals(1, service.list().size());

		// A day past the reset token's end, the reload must drop that token and still find alice's
		// invitation; the plain ticket keeps its fields but is no longer valid.
		moveTo(DateUtil.calendar(reset.getValidUntil()), Calendar.DAY_OF_MONTH, 1);
		TicketService reloaded = new TicketServiceImpl(file);
		reloaded.setPassword("secret");
		reloaded.load();

		assertNull(reloaded.get(reset.getId()));
		assertNotNull(reloaded.getInvitation("alice"));
		Ticket loaded = reloaded.get(ticket.getId());
		assertEquals(ticket.getDescription(), loaded.getDescription());
		assertEquals(ticket.getValidUntil(), loaded.getValidUntil());
		assertEquals("DEFAULT", loaded.getConfigName());
		assertFalse(reloaded.isTicketValid(loaded));
	}

	@Test
	public void aFileThatCannotBeReadIsNotOverwritten() {
		String file = dir.getRoot().getPath() + "/tickets";
		TicketService service = new TicketServiceImpl(file);
		service.setPassword("secret");
		Ticket ticket = service.create();
		service.save(ticket);

		TicketService otherPassword = new TicketServiceImpl(file);
		otherPassword.setPassword("other");
		otherPassword.load();
		// A service that loaded with the wrong password must not replace the file on save, as the
		// reload with secret still finds the first ticket.
		otherPassword.save(otherPassword.create());

		TicketService reloaded = new TicketServiceImpl(file);
		reloaded.setPassword("secret");
		reloaded.load();
		assertNotNull(reloaded.get(ticket.getId()));
	}
}
