/*
 * Serves the form for viewing, creating and editing a password record inside a safe box, and saves
 * submitted forms. createForm builds the form from the record's template and fills it from the
 * stored record; encrypted attributes are filled only when the request carries an access code,
 * otherwise they are hidden and an access-code request fieldset is added. createBean turns a
 * submitted form into a SafeAccount, doValidateBean checks its name for duplicates, and
 * doProcessForm stores it and audits the change. Read permission on the parent box gates the form,
 * and modify permission gates saving.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppGenericException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.ex.ResourceNotAvailableException;
import cz.drabevex.securewinbox.server.resources.AbstractFormResource;
import cz.drabevex.securewinbox.services.AccountService;
import cz.drabevex.securewinbox.services.AttributeService;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.services.BoxRecordService;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.PermissionService;
import cz.drabevex.securewinbox.services.RecordTemplateService;
import cz.drabevex.securewinbox.services.TagService;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.SafeUtil;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BoxRecordResource extends AbstractFormResource<SafeAccount> implements Transactional {

	@Resource
	protected AttributeService attributeService;
	@Resource
	protected AccountService accountService;
	@Resource
	protected BoxService boxService;
	@Resource
	protected BoxRecordService boxRecordService;
	@Resource
	protected SessionSecurity sessionSecurity;
	@Resource
	private RecordTemplateService recordTemplateService;
	@Resource
	protected TagService tagService;
	@Resource
	private PasswordManager<Integer, Integer, User> passwordManager;
	@Resource
	private AuditService auditService;
	@Resource
	private PermissionService permissionService;

	@Override
	protected void doProcessForm(Config form, SafeAccount account) throws AppException {
		// Saving needs modify rights on the record's box; createBean set the parent id, from the
		// stored record for edits or from the safeBoxId request attribute for new records.
		if (!checkSafeBoxACL(account.getParentId(), 4L)) {
			throw new AccessDeniedException();
		}

		AccessCode<User> accessCode = getOptionalRequestAccessCode();

		String password = form.get("password");

		Map<String, String> attributes;
		// Attribute values are taken from the form only when an access code is present; without
		// one, null goes to saveRecord. id, parentId and access_key are removed from the map so
		// they are not passed on as attributes.
		if (accessCode.getAccessCode() != null) {
			List<ConfigValue> values = form.getSection("default").getValues();

			attributes = ValueUtil.valuesToProperties(values);
			attributes.remove("id");
			attributes.remove("parentId");
			attributes.remove("access_key");
		} else
			attributes = null;

		// Computed before saveRecord so the audit below can tell a creation from an edit; the id
		// is read again at the end for the response.
		boolean newRecord = ValueUtil.isNotValidID(account.getId());

		boxRecordService.saveRecord(account, password, attributes, accessCode);

		// The access code is returned only when one was supplied, encrypted by the session
		// security; an encryption failure aborts the request.
		if (accessCode.getAccessCode() != null)
			try {
				putResult("encryptedAccessCode", sessionSecurity.encrypt(accessCode.getAccessCode()));
			} catch (GeneralSecurityException e) {
				throw new AppGenericException("Encryption of access code failed", e);
			}

		Box safeBox = boxService.get(account.getParentId());

		if (newRecord) {
			auditService.audit(AuditEventSafe.CREATE_RECORD, safeBox, account);
		} else {
			auditService.audit(AuditEventSafe.EDIT_RECORD, safeBox, account);
		}

		messages.addSuccess("m:record.saved");
		putResult("id", account.getId());
	}

	@Override
	protected Config createForm(Map<String, Object> data) throws ConfigValueException, AppException {
		SafeAccount account = null;

		// With recId, the form shows an existing record, and its template and parent come from
		// that record; without it, a new record's template comes from getRecordType and its box
		// from the safeBoxId request attribute.
		Integer recordId = ResourceUtil.idAttr(getRequest(), "recId", null);
		String type;
		Integer parentId = 0;

		if (recordId != null) {
			account = accountService.get(recordId);
			if (account == null)
				throw new RecordNotFoundException(recordId, "Record");
			if (boxService.isDeleted(account))
				throw new ResourceNotAvailableException("Box Record: id=" + account.getId());

			type = account.getTemplate();
			parentId = account.getParentId();
		} else {
			type = getRecordType(data);
			parentId = ResourceUtil.idAttr(getRequest(), "safeBoxId", null);
		}

		Config formDef = recordTemplateService.getTemplate(type);

		// Read permission on the box is enough to open the form, for both new and existing
		// records.
		if (!checkSafeBoxACL(parentId, 2L)) {
			throw new AccessDeniedException();
		}

		ConfigSection form = formDef.getSection("default");
		formDef.init();

		formDef.set("template", type);

		if (account != null) {
			formDef.set("id", account.getId().toString());
			formDef.set("name", account.getName());
			formDef.set("description", account.getDescription());
			formDef.set("note", account.getNote());
			formDef.set("tags", Multivalue.make(tagService.readBoxTagNames(account.getId()), ','));

			formDef.set("loginName", account.getLogin());
			formDef.set("serverAddress", account.getServerAddress());
			
			AccessCode<User> accessCode = getOptionalRequestAccessCode();
			
			// Only a non-blank access code reveals the decrypted attributes and logs a VIEW_RECORD
			// audit, with the password fields hidden for account records. Without one, encrypted
			// fields are hidden and the client is asked for the code.
			if (ValueUtil.isNotBlank(accessCode.getAccessCode())) {
				Map<String, String> attributes = attributeService.get(account, accessCode);

				attributes.remove("id");
				attributes.remove("parentId");

				for (Map.Entry<String, String> entry : attributes.entrySet())
					formDef.set(entry.getKey(), entry.getValue());

				Box safeBox = boxService.get(account.getParentId());
				
				if (SafeUtil.isAccount(type)){
					form.getValue("password").setHidden();
					form.getValue("passwordRe").setHidden();
				}

				auditService.audit(AuditEventSafe.VIEW_RECORD, safeBox, account);
			} else {
				hideEncryptedFields(form);
				form.addFieldSet("accesscoderequest").setType("AccessCodeRequest");
			}
		} else {
			// A new account record must have its password entered twice.
			if (SafeUtil.isAccount(type)){
				form.getValue("password").setRequired();
				form.getValue("passwordRe").setRequired();
			}
		}

		return formDef;
	}

	/**
	 * Drops the fieldset at position 1 of the section and hides every value marked encrypted.
	 */
	private void hideEncryptedFields(ConfigSection form) {
		form.getFieldSets().remove(1);

		for (ConfigValue val : form.getValues())
			if (val.is("encrypted"))
				val.setHidden();
	}

	/**
	 * The type request attribute wins; the template entry of data is used only when that attribute
	 * is absent and data is not null. Returns null when neither is present.
	 */
	private String getRecordType(Map<String, Object> data) {
		String type = ResourceUtil.stringAttr(getRequest(), "type", null);

		if (type == null && data != null)
			type = ResourceUtil.stringAttr(data, "template", null);

		return type;
	}
	
	@Override
	@Get
	public Representation getForm() throws AppException, ConfigValueException {
		// A supplied access code is checked by the password manager before the base class builds
		// the form.
		AccessCode<User> accessCode = getOptionalRequestAccessCode();
		if(accessCode.getAccessCode() != null)
			passwordManager.checkAccessCode(accessCode);
		
		return super.getForm();
	}
	
	@Override
	protected SafeAccount createBean(Config form) throws AppException {
		// A zero id means a new record owned by the current user; otherwise the id selects the
		// stored record to update.
		SafeAccount account = new SafeAccount();

		Long accountId = form.getLong("id");
		if (ValueUtil.isZero(accountId))
			account.setOwnerUserId(currentUserId());
		else
			account.setId(accountId.intValue());

		account.setName(form.get("name"));
		account.setDescription(form.get("description"));

		account.setLogin(form.get("loginName"));
		account.setDescription(form.get("description"));
		account.setNote(form.get("note"));
		
		account.setServerAddress(form.get("serverAddress"));

		// A blank pattern is stored as null.
		String pattern = ValueUtil.trimToNull(form.get("passwordPattern"));
		account.setPasswordPattern(pattern);

		String tags = form.get("tags");
		if (tags != null) {
			account.parseTags(tags);
		}

		// For an edit, the owner, parent box, deleted and private flags, and template are copied
		// from the stored record rather than taken from the form; a missing or deleted record
		// stops the save.
		if (ValueUtil.isNotZero(account.getId())) {
			SafeAccount origAccount = accountService.get(account.getId());
			if (origAccount == null)
				throw new RecordNotFoundException(account.getId(), "Record");
			if (boxService.isDeleted(origAccount))
				throw new ResourceNotAvailableException("Box Record: id=" + origAccount.getId());
			
			account.setOwnerUserId(origAccount.getOwnerUserId());
			account.setParentId(origAccount.getParentId());
			account.setDeleted(origAccount.getDeleted());
			account.setPrivateBox(origAccount.getPrivateBox());
			
			account.setTemplate(origAccount.getTemplate());
		} else {
			// For a new record, the box id must come from the request, and the type request
			// attribute overrides the form's template field.
			Integer parentId = ResourceUtil.idAttr(getRequest(), "safeBoxId");
			account.setParentId(parentId);
			
			String type = ResourceUtil.stringAttr(getRequest(), "type", form.get("template"));
			account.setTemplate(type);
		}

		return account;
	}

	@Override
	protected void doValidateBean(Config form, SafeAccount account) throws AppValidationException {
		accountService.checkDuplicateName(account);
	}

	/** 2 asks for read, 4 for modify permission on the safe box. */
	private boolean checkSafeBoxACL(Integer safeBoxId, long acl) {
		Permissions perms = permissionService.getPerms(currentUser(), boxService.get(safeBoxId));
		// Any acl other than 4 falls back to the read check.
		return acl == 4L ? perms.canModify() : perms.canRead();
	}
}
