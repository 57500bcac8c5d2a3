/*
 * Checks UserUtil.makeFullName against a "userDisplayName" section whose numbered priority keys
 * list the name forms to try for the FULL and the REDUCED variant.
 */
package cz.drabevex.securewinbox.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.securewinbox.config.enums.FullNamePriority;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

public class UserUtilTest {

	@Test
	public void theFirstNonBlankConfiguredNameWinsAndTheUsernameIsTheLastResort() {
		Config config = new Config();
		ConfigSection cs = config.newSection("userDisplayName");
		cs.add("userFullNamePriority1", FullNamePriority.DISPLAY_NAME);
		cs.add("userFullNamePriority2", FullNamePriority.COMPOSED_LAST_NAME_FIRST_NAME);
		cs.add("userReducedNamePriority1", FullNamePriority.SHORT_DISPLAY_NAME);
		cs.add("userReducedNamePriority2", FullNamePriority.DISPLAY_NAME);
		User user = new User();
		user.setUsername("jdoe");
		user.setFirstName("John");
		user.setLastName("Doe");

		// Without a display name, FULL falls to the composed form, last name first, giving "Doe
		// John". REDUCED finds neither of its forms set, so it falls back to the username.
		assertEquals("Doe John", UserUtil.makeFullName(user, FullNameVariant.FULL, config));
		assertEquals("jdoe", UserUtil.makeFullName(user, FullNameVariant.REDUCED, config));
		// Once set, the display name is first for FULL and second for REDUCED, the short display
		// name still being unset.
		user.setDisplayName("John Doe (IT)");
		assertEquals("John Doe (IT)", UserUtil.makeFullName(user, FullNameVariant.FULL, config));
		assertEquals("John Doe (IT)", UserUtil.makeFullName(user, FullNameVariant.REDUCED, config));
	}
}
