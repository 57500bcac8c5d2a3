/*
 * Turns an authenticated login name into session roles. enrole looks the user up by the identifier
 * on the ClientInfo; an unknown name is ignored and starts no session. For a known user it
 * resolves the domain, builds role names from SwbRole.rolesForUser, and passes both to
 * Session.initSession under the user's domain-specific id.
 */
package cz.drabevex.securewinbox.server.auth;

import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.UserService;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ClientInfo;
import org.restlet.security.Enroler;

public class AuthEnroler implements Enroler {

	private final DomainService domainService;
	private final UserService userService;
	public AuthEnroler(DomainService domainService, UserService userService) {
		this.domainService = domainService;
		this.userService = userService;
	}
	
	@Override
	public void enrole(ClientInfo clientInfo) {
		String username = clientInfo.getUser().getIdentifier();
		User user = userService.getByDomainUsername(username);
		if (user != null) {
			// A domain value of zero means the user has no domain, so formatDomainUID then
			// receives a null domain.
			ReadOnlyDomain domain = ValueUtil.isNotZero(user.getDomain()) ? 
					domainService.getReadOnly(user.getDomain()) : null; 
			initSession(domain, user);
		}
	}

	private void initSession(ReadOnlyDomain domain, User user) {
		if (user != null) {
			List<String> roles = rolesOf(user);

			// the domain specific user id identifies the session
			String domainUID = userService.formatDomainUID(domain, user);
			
			Session.initSession(domainUID, roles);
		}
	}
		
	private List<String> rolesOf(User user) {
		// The capacity of 5 is only a starting size; the list grows for any number of roles.
		List<String> roles = new ArrayList<>(5);
		// The enum constant names are stored, which are the strings EntryPageRedirector later
		// checks with hasRole(role.name()).
		for (SwbRole r : SwbRole.rolesForUser(user))
			roles.add(r.name());
		return roles;
	}
	
}
