/*
 * Restlet endpoint, created per request as a Spring prototype bean and run as Transactional, for
 * the records inside a safe box. GET lists a box's records or returns one record. POST creates a
 * record. PUT updates a record, or creates one when the body's id is zero or missing. DELETE
 * removes a record. Each path first checks the current user's permissions through
 * permissionService, then saves, audits and puts its data into the JSON built by jsonResult.
 * Encrypted attributes are read or written only when the request carries an access code.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.beans.AccountData;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.forms.AccountForm;
import cz.drabevex.securewinbox.forms.BaseRecord;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.services.AttributeService;
import cz.drabevex.securewinbox.services.BoxRecordService;
import cz.drabevex.securewinbox.services.RecordTemplateService;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.SafeUtil;

import java.util.Map;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AccountResource extends AbstractSafeResource implements Transactional {
	@Resource protected RecordTemplateService recordTemplateService;
	@Resource protected BoxRecordService boxRecordService;
	@Resource protected AttributeService attributeService;
	
	@Get
	public Representation handleGet() throws AppException {
		// The accountId route attribute defaults to null, and null selects the box listing instead
		// of a single record.
		Integer accountId = ResourceUtil.idAttr(getRequest(), "accountId", null);
		if (accountId != null) {
			return account(accountId);
		}
		return listAccounts();
	}
	
	public Representation listAccounts() throws AppException {
		Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId", null);
		Box safeBox = boxService.loadSafeBox(safeBoxId);
		// Read permission is checked on the box itself, before any of its records are loaded.
		if (permissionService.getPerms(currentUser(), safeBox).cannotRead()) {
			throw new AccessDeniedException("You do not have permissions to view Safe Box '" + safeBox.getName() + "'!");
		}
		
		putResult("records", convert(accountService.listBySafeBox(safeBoxId), safeBox));
		// Clients that logged in through the API get only the records. Browser sessions also get
		// the current box, the breadcrumb path and a saved last page.
		if (!AuthUtil.wasAuthenticatedUsingApiLogin(getRequest())) {
			currentSafeBoxResult(safeBox);
			currentPathResult(safeBox);
			saveLastPage(safeBox);
		}
		return jsonResult();
	}
	
	public Representation account(Integer accountId) {
		SafeAccount account = accountService.loadAccount(accountId);
		// Here the permission check is on the record, not on its box, so access rules set on the
		// record itself apply.
		if (permissionService.getPerms(currentUser(), account).cannotRead()) {
			throw new AccessDeniedException("You do not have permissions to view record '" + account.getName() + "'!");
		}
		
		Box safeBox = boxService.loadSafeBox(account.getParentId());
		if (!AuthUtil.wasAuthenticatedUsingApiLogin(getRequest())) {
			currentSafeBoxResult(safeBox);
			currentPathResult(account);
			saveLastPage(safeBox);
		}
		
		AccountData result = convert(account, safeBox);
		result.setWatched(boxMetaService.isWatched(account, currentUser()));
		
		// The optional access code object is never null, but its code can be. Without a code the
		// result carries no decrypted attributes and no VIEW_RECORD audit entry is written.
		AccessCode<User> accessCode = getOptionalRequestAccessCode();
		if (accessCode.getAccessCode() != null) {
			result.setAttributes(attributeService.get(account, accessCode));
			auditService.audit(AuditEventSafe.VIEW_RECORD, safeBox, account);
		}
		putResult("record", result);
		return jsonResult();
	}
	
	@Post
	public Representation newAccount(Representation entity) throws AppException, ConfigValueException {
		Map<String, Object> values = ResourceUtil.parseJSON(entity);
		return createAccount(values);
	}
	
	private Representation createAccount(Map<String, Object> values) throws ConfigValueException, AppException {
		// This idAttr call has no default, so a safeBoxId route attribute is required when
		// creating, unlike in listAccounts.
		Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId");		
		Box safeBox = boxService.loadSafeBox(safeBoxId);
		
		BaseRecord form = createForm(values);
		validateForm(form, values);
		// parentId and ownerUserId are set after validation from the route and the current user,
		// so the record is placed and owned by these values.
		form.set("parentId", safeBoxId.toString());
		form.set("ownerUserId", currentUserId().intValue());
		
		SafeAccount account = new SafeAccount();
		form.bindAccount(account);
			
		// The permission check runs on the bound but unsaved record, so no data is written when it
		// is denied.
		if (permissionService.getPerms(currentUser(), account).cannotCreate()) {
			throw new AccessDeniedException("You do not have permissions to create record '" + account.getName() + "'!");
		}			
		
		// With a "test" query parameter the request only validates and checks permissions: nothing
		// is saved and no id or records are returned.
		if (!ResourceUtil.hasParam(getReference(), "test")) {
			String newPassword = getOptionalValue(form, "password");
			// Unlike viewing, creating uses the required access code, because the new record's
			// secrets must be encrypted.
			AccessCode<User> accessCode = getRequestAccessCode();
			Map<String, String> attributes = AccountForm.extractAttributes(form);
			
			boxRecordService.saveRecord(account, newPassword, attributes, accessCode);
			
			// Access metadata is recorded only for records of account type. Other record types
			// skip it.
			if (SafeUtil.isAccount(account)) {
				boxMetaService.setAccess(account, accessCode.getUser());
			}
			// The watchMyBoxes property defaults to true, so the creator watches the new record
			// unless they turned it off.
			if (userPropertiesService.getBooleanProperty(accessCode.getUser(), "watchMyBoxes", true)) {
				boxMetaService.startWatch(account, accessCode.getUser());
			}
			
			auditService.audit(AuditEventSafe.CREATE_RECORD, safeBox, account);
			messages.addSuccess(Localized.msg("m:account.added", SafeUtil.recordType(account).localizedStart()));
			putResult("id", account.getId());
			if (!AuthUtil.wasAuthenticatedUsingApiLogin(getRequest())) {
				putResult("records", convert(accountService.listBySafeBox(safeBoxId), boxService.get(safeBoxId)));
			}
		}
		return jsonResult();
	}

	private String getOptionalValue(BaseRecord form, String newPasswd) {
		// The password is taken only when the template defines a "password" value. Templates
		// without one pass null to saveRecord.
		ConfigValue val = form.getValue("password");
		if (val != null)
			return form.get("password");
		return null;
	}
	
	@Put
	public Representation saveAccount(Representation entity) throws AppException, ConfigValueException {		
		Map<String, Object> values = ResourceUtil.parseJSON(entity);
		// The id defaults to 0, so for example a body with "id": 0, or with no id at all, goes to
		// createAccount, and PUT then acts as create.
		Integer accountId = ResourceUtil.idAttr(values, "id", 0);
		if (ValueUtil.isZero(accountId))
			return createAccount(values);
		
		BaseRecord form = createForm(values);
		validateForm(form, values);
		
		// The stored record is loaded by the id the form holds after validation, then the request
		// values are bound over it.
		SafeAccount account = accountService.loadAccount(form.getInt("id"));
		checkModify(account);
		form.bindAccount(account);
							
		checkModify(account);
		// The duplicate-name check runs after binding, so a rename is compared against the
		// record's new name and target box.
		accountService.checkDuplicateName(account);
			
		if (!ResourceUtil.hasParam(getReference(), "test")) {				
			accountService.save(account);
			
			// Without an access code only the plain fields are saved and the encrypted attributes
			// stay as they were.
			AccessCode<User> accessCode = getOptionalRequestAccessCode();				
			if (accessCode.getAccessCode() != null) {
				Map<String, String> attributes = AccountForm.extractAttributes(form);
				attributeService.save(account, attributes, accessCode);
			}
			
			notificationService.notifyAccountChanged(account, false);
			Box safeBox = boxService.loadSafeBox(account.getParentId());
			auditService.audit(AuditEventSafe.EDIT_RECORD, safeBox, account);
			messages.addSuccess(Localized.msg("m:account.saved", SafeUtil.recordType(account).localizedStart()));
		}
		return jsonResult();
	}
	
	/** Checked on the stored record and again once the request is bound, for its target box. */
	private void checkModify(SafeAccount account) throws AccessDeniedException {
		if (permissionService.getPerms(currentUser(), account).cannotModify()) {
			throw new AccessDeniedException("You do not have permissions to modify record '" + account.getName() + "'!");
		}
	}
	
	private BaseRecord createForm(Map<String,Object> data) throws InvalidAttributeException {				
		// The template comes from the route's "type" attribute first, falling back to "template" in
		// the body. "sec-account" is accepted as another name for "account-sec".
		String template = ResourceUtil.stringAttr(getRequest(), "type", null);
		if (template == null) {
			template = ResourceUtil.stringAttr(data, "template");
		}
		if ("sec-account".equals(template)) {
			template = "account-sec";
		}
		return recordTemplateService.getTemplate(template);
	}
	
	@Delete
	public Representation deleteAccount() throws AppException {
		Integer accountId = ResourceUtil.idAttr(getRequest(), "accountId");
		SafeAccount account = accountService.loadAccount(accountId);
		Box safeBox = boxService.loadSafeBox(account.getParentId());
			
		if (permissionService.getPerms(currentUser(), account).cannotDelete()) {
			throw new AccessDeniedException("m:account.delete.denied", "You do not have permissions to delete record '" + account.getName() + "'!");
		}
				
		// In a private box only the owner may delete, even if the permission check above allowed
		// it.
		if (safeBox.getPrivateBox() && ValueUtil.isNotEqual(safeBox.getOwnerUserId(), currentUserId())) {
			throw new AccessDeniedException("m:account.delete.denied", "You do not have permissions to delete record '" + account.getName() + "' in private Safe Box!");
		}
		
		// Notification, audit and message all run after the delete and use the account object
		// loaded earlier, which still holds the name.
		accountService.delete(account.getId());
		
		notificationService.notifyAccountDeleted(account);
		auditService.audit(AuditEventSafe.DELETE_RECORD, safeBox, account);
		messages.addSuccess(Localized.msg("m:account.deleted", account.getName(), SafeUtil.recordType(account).localizedStart()));
		
		if (!AuthUtil.wasAuthenticatedUsingApiLogin(getRequest())) {
			// The refreshed list uses the parent box id of the deleted record, which is kept in
			// the loaded account object.
			putResult("records", convert(accountService.listBySafeBox(account.getParentId()), boxService.get(account.getParentId())));
		}
		return jsonResult();
	}
}
