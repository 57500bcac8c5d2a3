/*
 * Serves two read operations on an account's stored passwords. OPTIONS returns the password
 * history of the account named by accountId, as id, creation time and username of the user behind
 * each entry, and needs READ on the account's parent box. PUT returns one decrypted password,
 * chosen by passwordId or else the account's latest one. It needs READ on the box that owns that
 * password and a valid access key in the body. Each successful-validation PUT writes a "GET
 * PASSWORD" audit line before decrypting, masking names for private groups.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.safe.model.Password;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.validator.AccessKeyValidator;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Options;
import org.restlet.resource.Put;

public class SafeAccountPasswordResource extends AbstractSafeResource {

	public SafeAccountPasswordResource() {
		enableTransaction();
	}

	@Options
	public Representation listAccountPasswordHistory() {
		long accountId = longAttr("accountId");
		// Only zero is treated as missing here; any other id, negative included, goes on to the
		// lookup.
		if (accountId == 0) {
			requestFailed("invalid id");
		} else {
			Account account = accountService().get(accountId);
			// A missing account gives the same access-denied answer as lacking READ rights.
			if (account == null
					|| !checkSafeBoxACL(account.getParentBox(),
							ObjectPermissions.READ)) {
				accessDenied();
			} else {
				List<Password> listPasswordChanges = accountService()
						.listPasswordChanges(accountId);
				// Besides the history, the response carries the account name and the group page
				// data of the parent box.
				result.put("history", convert(listPasswordChanges));
				result.put("accountName", account.getName());
				groupPageResult(safeBoxService().get(account.getParentBox()));
			}
		}
		return jsonRepresentation;
	}

	/**
	 * Maps each Password to id, the getTime() value of its creation time, and the username parsed
	 * from the DN of the user who recorded it. That means one user lookup per history entry.
	 */
	protected List<PasswordData> convert(List<Password> listPasswordChanges) {
		List<PasswordData> result = new ArrayList<PasswordData>();
		for (Password password : listPasswordChanges) {
			result.add(new PasswordData(password.getId(), password.getCreated()
					.getTime(), LDAP.parseUsernameFromDN(userService().get(
					password.getUserId()).getDn())));
		}
		return result;
	}

	@Put
	public Representation getPassword(
			JacksonRepresentation<Map<String, Object>> entity)
			throws JsonParseException, JsonMappingException, IOException {

		// This local map hides the inherited result field, so PUT builds its own response and
		// returns it through returnRepresentation. The early access-denied path still returns
		// jsonRepresentation.
		Map<String, Object> result = newResult();
		long passwordId = longAttr("passwordId");
		// With no passwordId attribute, the latest password of accountId is used instead. E.g.
		// passwordId 0 and accountId 5 read account 5's last password.
		if (passwordId == 0) {
			long accountId = longAttr("accountId");
			passwordId = accountService().getLastPasswordId(accountId);
		}
		// Rights are checked on the box that owns the password, found from the password id, not
		// from any accountId.
		if (!checkSafeBoxACL(safeBoxService().getGroup(passwordId),
				ObjectPermissions.READ)) {
			accessDenied();
			return jsonRepresentation;
		}
		Map<String, Object> data = parseJSON(entity);
		// Validation and decryption messages go into this local Messages object and are returned
		// under "msg", not into the shared messages.
		Messages msg = new Messages();
		String access_key = (String) data.get("access_key");
		// Without a valid access key nothing is logged and nothing is decrypted; the request fails
		// with "validation error".
		if (AccessKeyValidator.validate(access_key, msg)) {
			try {
				String username = Session.getCurrent().getDn();
				SafeBox safeBox = safeBoxService().get(
						safeBoxService().getGroup(passwordId));
				Account account = accountService().get(
						safeBoxService().getAccount(passwordId));
				// The audit line is written before decryption, so a GET PASSWORD entry stays even
				// when decryption then fails.
				if (safeBox.isPrivateGroup()) {
					auditLog.info(new StringBuilder()
							.append("\"")
							.append("SAFE")
							.append("\",")
							.append("\"")
							.append(getRequest().getClientInfo().getAddress())
							.append("\",")
							.append("\"")
							.append(username)
							.append("\",")
							.append("\"")
							.append("GET PASSWORD")
							.append("\",")
							.append("\"")
							.append("PRIVATE")
							.append("\",")
							.append("\"")
							.append("PRIVATE")
							.append("\"").toString());
				} else {
					auditLog.info(new StringBuilder()
							.append("\"")
							.append("SAFE")
							.append("\",")
							.append("\"")
							.append(getRequest().getClientInfo().getAddress())
							.append("\",")
							.append("\"")
							.append(username)
							.append("\",")
							.append("\"")
							.append("GET PASSWORD")
							.append("\",")
							.append("\"")
							.append(safeBox.getName())
							.append("\",")
							.append("\"")
							.append(account.getName())
							.append("\"")
							.toString());
				}
				// Decryption uses the caller's access key. A GeneralSecurityException is turned
				// into an error message and a "security error" failure instead of being thrown on.
				String password = passwordManager().getDecryptedPassword(
						passwordId, access_key);
				result.put("password", password);
			} catch (GeneralSecurityException e) {
				msg.addError(e.getMessage());
				requestFailed("security error");
			}
		} else {
			requestFailed("validation error");
		}

		result.put("msg", msg.getMessages());
		return returnRepresentation(result);
	}

	/**
	 * One history row as listed by OPTIONS: password id, creation time as a long, and the username
	 * of the user who recorded it.
	 */
	private static class PasswordData {
		long id;
		long created;
		String username;

		public PasswordData(long id, long created, String username) {
			super();
			this.id = id;
			this.created = created;
			this.username = username;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public long getCreated() {
			return created;
		}

		public void setCreated(long timestamp) {
			this.created = timestamp;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}
	}

}
