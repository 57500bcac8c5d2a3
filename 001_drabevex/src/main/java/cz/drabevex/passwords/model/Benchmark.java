/*
 * Fills an LDAP directory with test data: it prepares a local store through SafeServiceLocator,
 * connects with an admin account, then creates 10001 users, user0 to user10000, in organizational
 * units of five users each. For each user createUser either resets the password of an existing
 * entry or adds a new one, so the program can be run again over the same tree. Failures are
 * counted and printed, and the connection is released in a finally block.
 */
package cz.drabevex.passwords.model;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.DefaultLDAPConnectionProvider;
import cz.drabevex.libs.ldap.EDirGroupManager;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.safe.service.SafeServiceLocator;

import java.io.File;

public class Benchmark {

	/**
	 * Directory created before the locator is initialised on it.
	 */
	private static final String TEST_DIR = "c:\\swb\\passwords.db";


	public static void main(String ... args) throws Exception, LDAPException {
		
		File db = new File(TEST_DIR);
		db.mkdirs();
		
		SafeServiceLocator locator = SafeServiceLocator.getInstance();
		locator.init(TEST_DIR);

		DefaultLDAPConnectionProvider prov = new DefaultLDAPConnectionProvider("172.22.60.44", 389, false, "cn=admin,o=org", "<PASSWORD>"); 
		
		new EDirGroupManager();
		
		Session.overrideSession("cn=admin,o=benchmark2", null);

		LDAPConnection conn = null;
		try {
			conn = prov.connect();

			Messages msg = new Messages();
			// failed counts users whose createUser returned false; ou counts container passes.
			int failed = 0;
			int ou = 0;
			String ouFdn = "";
			for (int i=0; i<=10000; i++) {
				
				// a new container for every fifth user
				if (i == 0 || (i%5) == 0) {
					// For example i=10 gives "ou=unit10,o=benchmark2", which then holds user10 to
					// user14; i from 0 to 10000 in steps of five yields 2001 containers.
					ouFdn = new StringBuilder("ou=unit").append(i).append(",o=benchmark2").toString();
					// The result is ignored: a container that already exists makes createContainer
					// return false, yet ouFdn still points at it.
					createContainer(conn, "unit"+i, ouFdn);
					ou++;
				}
				
				String cn = "user"+i;
				String sn = cn;
				// For example i=12 gives "cn=user12,ou=unit10,o=benchmark2"; the password passed
				// on is the cn itself.
				String fdn = "cn="+cn+","+ouFdn;
				
				if (!createUser(conn, cn, sn, fdn, cn, msg)) {
					failed++;
					System.out.println("Failed to create or reset user '" + fdn + "'");
				}
				
				System.out.println("u:" + i);

			}

			System.out.println(failed == 0 ? "DONE" : "DONE with " + failed + " failed users");
			
		} finally {
			// Runs even if an LDAP call throws, so the connection is always handed back.
			prov.disconnect(conn);
		}

		String pattern = "Aaaann";
		
	}

	
	/**
	 * Any failure reading fdn counts as a missing entry. An existing entry gets its userPassword
	 * replaced; otherwise an inetOrgPerson with cn, sn and userPassword is added. Returns true
	 * only when the write succeeded, and records the LDAP error in msg otherwise.
	 */
	private static boolean createUser(LDAPConnection conn, String cn, String sn, String fdn,
			String wstPassword, Messages msg) {
		LDAPEntry user;
		boolean ret = false;
		try {
			user = conn.read(fdn);
		} catch (LDAPException e) {
			user = null;
		}
		
		if (user != null) {
			LDAPModification mod = new LDAPModification(LDAPModification.REPLACE, new LDAPAttribute(
			        "userPassword", wstPassword));
			try {
				conn.modify(fdn, mod);
				ret = true;
			} catch (LDAPException e) {
				msg.addError("Failed to reset password for '" + fdn + "' - " + LDAP.errorMessage(e));
			}
		
		} else {
			user = new LDAPEntry(fdn);
	
			try {
				LDAPAttributeSet attributeSet = user.getAttributeSet();
				attributeSet.add(new LDAPAttribute("objectclass", new String[] { "inetOrgPerson", "top",
				        "organizationalPerson", "person" }));
				attributeSet.add(new LDAPAttribute("cn", cn));
				attributeSet.add(new LDAPAttribute("sn", sn));
				attributeSet.add(new LDAPAttribute("userPassword", wstPassword));
	
				conn.add(user);
				ret = true;
			} catch (LDAPException e) {
				msg.addError("Failed to create user '" + fdn + "' - " + LDAP.errorMessage(e));
			}
		}
		
		return ret;
	}

	/**
	 * Adds an organizationalUnit entry only when reading fdn fails. Returns true only for a new
	 * entry that was added, and false both for an existing container and for a failed add, which
	 * is printed.
	 */
	private static boolean createContainer(LDAPConnection conn, String ou, String fdn) {
		LDAPEntry container;
		boolean ret = false;
		
		try {
			container = conn.read(fdn);
		} catch (LDAPException e) {
			container = null;
		}
		
		if (container == null) {
			container = new LDAPEntry(fdn);
	
			try {
				LDAPAttributeSet attributeSet = container.getAttributeSet();
				attributeSet.add(new LDAPAttribute("objectclass", new String[] { "organizationalUnit" }));
				attributeSet.add(new LDAPAttribute("ou", ou));
	
				conn.add(container);
				ret = true;
			} catch (LDAPException e) {
				System.out.println("Failed to create container '" + fdn + "' - " + LDAP.errorMessage(e));
			}
		}
		return ret;
	}

}
