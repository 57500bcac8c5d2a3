/*
 * Handles a POST that either sets a chosen new password or generates one for a single safe
 * account, depending on the "cmd" attribute. The request must carry a positive accountId, and the
 * caller needs MODIFY permission on the box that holds the account. For each command a small form
 * definition is built and the JSON body is checked against it before the account service is
 * called. A successful change also writes one audit line of six quoted, comma-separated fields,
 * with the box and account names masked in private groups.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.libs.config.ValidatorChain;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.validator.AccessKeyValidator;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

public class SafeAccountPasswordChangeResource extends AbstractSafeResource {

	public SafeAccountPasswordChangeResource() {
		enableTransaction();
	}

	@Post
	public Representation changeAccountPassword(
			JacksonRepresentation<Map<String, Object>> entity)
			throws JsonParseException, JsonMappingException, IOException,
			ConfigValueFormatException, ConfigValueException {
		// A missing or malformed cmd and an accountId of zero or below are rejected together, with
		// one shared error message.
		long accountId = longAttr("accountId");
		String cmd = stringAttr("cmd");
		if (cmd == null || accountId <= 0) {
			requestFailed("invalid request");
			messages.addError("wrong cmd or id");
			return jsonRepresentation;
		}
		// A missing account is answered the same way as missing MODIFY rights, so the response
		// does not show whether the account exists.
		Account account = accountService().get(accountId);
		if (account == null
				|| !checkSafeBoxACL(account.getParentBox(),
						ObjectPermissions.MODIFY)) {
			accessDenied();
			return jsonRepresentation;
		}
		// Any cmd other than "change" or "generate" passes every check and returns the response
		// without changing anything.
		if ("change".equals(cmd)) {
			Config form = passwordChangeForm();
			// When the body fails validation, the method returns at once, so the account service
			// is never called with unchecked values.
			if (validateForm(form, entity)) {
				String newPassword = form.get("newPassword");
				String accessKey = form.get("access_key");
				// The access key from the form goes to the service together with the new password;
				// both fields are already required and validated by passwordChangeForm.
				accountService().changePassword(accountId, newPassword,
						accessKey);
				messages.addSuccess("m:account.password.changed");
				// The audit user is the session's DN, not the account's name.
				String username = Session.getCurrent().getDn();
				SafeBox safeBox = safeBoxService().get(account.getParentBox());
				// In a private group the box and account names are replaced by the literal
				// PRIVATE, giving e.g. "SAFE","<client address>","<dn>","CHANGE
				// PASSWORD","PRIVATE","PRIVATE".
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
							.append("CHANGE PASSWORD")
							.append("\",")
							.append("\"")
							.append("PRIVATE")
							.append("\",")
							.append("\"")
							.append("PRIVATE")
							.append("\"").toString());
				} else {
					// For other groups the last two fields carry the real box name and account
					// name.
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
							.append("CHANGE PASSWORD")
							.append("\",")
							.append("\"")
							.append(safeBox.getName())
							.append("\",")
							.append("\"")
							.append(account.getName())
							.append("\"")
							.toString());
				}
			} else {
				return jsonRepresentation;
			}
		} else if ("generate".equals(cmd)) {
			Config form = passwordGenerateForm();
			if (validateForm(form, entity)) {
				String accessKey = form.get("access_key");
				String password = accountService().generatePassword(accountId,
						accessKey);
				// The generated password is returned to the caller in the result map under
				// "password".
				result.put("password", password);
				messages.addSuccess("m:account.password.generated");
			} else {
				return jsonRepresentation;
			}
		}
		return jsonRepresentation;
	}

	/**
	 * Three fields are required. The chain reports an empty newPassword or newPasswordRe with
	 * "m:field.is.required", then hands both field names to PasswordChangeValidator. The access
	 * key is checked by a separate validator.
	 */
	Config passwordChangeForm() {
		Config formDef = new Config();
		ConfigSection sc = formDef.newSection("FORM");
		sc.add("access_key").setRequired();
		sc.add("newPassword").setRequired();
		sc.add("newPasswordRe").setRequired();
		sc.addValidator(new ValidatorChain(new ConfigValidator[] {
				new NonEmptyStringValidator("newPassword",
						"m:field.is.required"),
				new NonEmptyStringValidator("newPasswordRe",
						"m:field.is.required"),
				new PasswordChangeValidator("newPassword", "newPasswordRe") }));
		sc.addValidator(new AccessKeyValidator("access_key"));
		return formDef;
	}

	/**
	 * Generating needs only the access key, so that is the one field and one validator.
	 */
	Config passwordGenerateForm() {
		Config formDef = new Config();
		ConfigSection sc = formDef.newSection("FORM");
		sc.add("access_key").setRequired();
		sc.addValidator(new AccessKeyValidator("access_key"));
		return formDef;
	}

}
