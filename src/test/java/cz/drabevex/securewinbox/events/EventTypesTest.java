package cz.drabevex.securewinbox.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import cz.drabevex.securewinbox.beans.UserAndDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.services.EventService;

public class EventTypesTest {

	@Test
	public void theEventsTheServicesSendAreRegisteredWithTheirDataTypes() {
		EventService events = new EventService();
		List<Object> received = new ArrayList<>();
		events.registerDirectCall("box.permissions.changed", received::add, PermissionsChanged.class);
		events.registerDirectCall("user.moved", received::add, UserAndDomain.class);
		events.registerDirectCall("domain.saved", received::add, Integer.class);

		PermissionsChanged changed = new PermissionsChanged(7, 3);
		events.send("box.permissions.changed", changed, PermissionsChanged.class);
		events.send("user.moved", new UserAndDomain(new User(), null), UserAndDomain.class);
		events.send("domain.saved", 5, Integer.class);
		for (String type : new String[] { "user.deleted", "user.inherited.assigned", "user.inherited.unassigned", "user.accesscode.reset" }) {
			events.send(type, new User(), User.class);
		}
		events.send("user.usertags.changed", 1, Integer.class);
		events.send("box.templates.changed", 2, Integer.class);

		assertEquals(3, received.size());
		assertSame(changed, received.get(0));
		assertEquals(5, received.get(2));
	}

	@Test(expected = IllegalArgumentException.class)
	public void anEventWithDataOfAnotherTypeIsRefused() {
		new EventService().send("user.deleted", 1, Integer.class);
	}
}
