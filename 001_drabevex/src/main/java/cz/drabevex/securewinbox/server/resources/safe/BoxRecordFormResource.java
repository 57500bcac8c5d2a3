/*
 * GET endpoint that returns the form definition for editing an existing record or creating a new
 * one. The template comes from the stored record, or from the route or body for a new record. Read
 * permission is checked on the parent safe box. An edit form is filled with the record's fields
 * and tags, and with its decrypted attributes when an access code is given. Otherwise the
 * encrypted fields are hidden.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.forms.BaseRecord;
import cz.drabevex.securewinbox.services.AttributeService;
import cz.drabevex.securewinbox.services.RecordTemplateService;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.SafeUtil;

import java.util.Map;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BoxRecordFormResource extends AbstractSafeBoxResource {

	@Resource protected PasswordManager<Integer, Integer, User> passwordManager;
	@Resource protected RecordTemplateService recordTemplateService;
	@Resource protected AttributeService attributeService;
	
	@Get
	public Representation recordForm(Representation entity) throws AppException, ConfigValueException {
		// A supplied access code is checked up front, before the request body is parsed or any
		// form is built.
		AccessCode<User> accessCode = getOptionalRequestAccessCode();
		if (accessCode.getAccessCode() != null)
			passwordManager.checkAccessCode(accessCode);
		
	 	Map<String,Object> data = ResourceUtil.parseJSON(entity);
		Config form = createForm(data);
		return ResourceUtil.createFormDefinition(form);
	}
	
	private Config createForm(Map<String,Object> data) throws ConfigValueException, AppException {
		SafeAccount account;
		String type;
		Integer parentId;
		
		Integer recordId = ResourceUtil.idAttr(getRequest(), "accountId", null);
		if (recordId != null) { //account edit form
			account = accountService.loadRecord(recordId);
			type = account.getTemplate();
			parentId = account.getParentId();
		} else { //new account form
			account = null;
			type = getRecordType(data);
			parentId = ResourceUtil.idAttr(getRequest(), "safeBoxId", null);		
		}
		
		// For an edit form, type and parentId come from the stored record. For a new form they
		// come from the request, and parentId is the safeBoxId route attribute.
		BaseRecord form = recordTemplateService.getTemplate(type);
		form.set("template", type);
		form.set("parentId", parentId.toString());
		form.set("ownerUserId", currentUserId().intValue());
		Box safeBox = boxService.loadSafeBox(parentId);
		
		// The check is on the parent box, not on the record, for both edit and new forms.
		if (permissionService.getPerms(currentUser(), safeBox).cannotRead()) {
			throw new AccessDeniedException("You do not have permissions to view Safe Box '" + safeBox.getName() + "'");
		}
		
		if (account != null) {
			form.set("id", account.getId().toString());						
			form.populate(account, tagService.readBoxTagNames(account.getId()));
			
			AccessCode<User> accessCode = getOptionalRequestAccessCode();
			// With an access code the form shows the decrypted attributes, and the view is
			// recorded as an access and audited as VIEW_RECORD. Without one, only the unencrypted
			// fields stay visible.
			if (accessCode.getAccessCode() != null) {
				form.populateAttributes(attributeService.get(account, accessCode));
				boxMetaService.setAccess(account, accessCode.getUser());
				auditService.audit(AuditEventSafe.VIEW_RECORD, safeBox, account);
			} else {
				form.hideEncryptedFields();
			}
		} else {
			form.initNewForm();
		}
		// The password pattern example is set only for account record types, whose template is
		// expected to define passwordPattern.
		if (SafeUtil.isAccount(type)) {
			form.getValue("passwordPattern").setExample(boxService.getPasswordPattern(safeBox, currentUser()));
		}
		return form;
	}
	
	private String getRecordType(Map<String,Object> data) {
		// The route "type" attribute wins. Otherwise the body "template" is used, defaulting to
		// "account", but only when a body was parsed. With no route type and a null body, the type
		// stays null.
		String type = ResourceUtil.stringAttr(getRequest(), "type", null);
		if (type == null && data != null) {
			type = ResourceUtil.stringAttr(data, "template", "account"); 
		}	
		// As in AccountResource, "sec-account" is mapped to the template name "account-sec".
		if ("sec-account".equals(type)) {
			type = "account-sec";
		}
		return type;
	}
}
