/*
 * Checks EventService's typed dispatch: a callback registered for a direct call receives the
 * object sent, and sending data of a type the event does not take throws IllegalArgumentException.
 */
package cz.drabevex.securewinbox.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import cz.drabevex.securewinbox.services.EventService;

public class EventTypesTest {

	@Test
	public void anEventReachesItsCallbackWithTheDataItWasSent() {
		EventService events = new EventService();
		List<Object> received = new ArrayList<>();
		events.registerDirectCall("box.permissions.changed", received::add, PermissionsChanged.class);
		PermissionsChanged changed = new PermissionsChanged(7, 3);
		events.send("box.permissions.changed", changed, PermissionsChanged.class);
		assertEquals(1, received.size());
		// assertSame shows the callback gets the very object sent, not a copy.
		assertSame(changed, received.get(0));
	}

	@Test(expected = IllegalArgumentException.class)
	public void anEventWithDataOfAnotherTypeIsRefused() {
		new EventService().send("user.deleted", 1, Integer.class);
	}
}
