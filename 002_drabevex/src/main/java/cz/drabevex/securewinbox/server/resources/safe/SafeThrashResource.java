/*
 * REST resource for a trash view of deleted safe boxes and accounts: GET lists them, DELETE
 * destroys the chosen ones for good, and POST restores a single one. Every handler ends by calling
 * loadItems, which rebuilds the "items" list with putResult, and then returns jsonResult. So each
 * response reflects the trash as it stands after the change. Restores also add a localized success
 * entry to messages.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.SafeSearchResult;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.SafeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup its own instance, so results stored by putResult are not
 * shared between lookups.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SafeThrashResource extends AbstractSafeResource implements Transactional {

	@Get
	public Representation listDeletedItems() {
		loadItems();
		return jsonResult();
	}

	@Delete
	public Representation thrashBoxes(Representation items) throws AppException {

		//read json
		Map<String, Object> json = ResourceUtil.parseJSON(items);

		// One id list serves both accounts and safe boxes. Ids that do not match a deleted item
		// the user may REMOVE are silently ignored.
		List<Integer> boxes = ResourceUtil.listOfIntsAttr(json, "boxes");

		// Accounts are destroyed before boxes. Each matching item is passed to its
		// destroy-and-audit helper.
		accountService.listDeletedAccounts(currentUser(), Permissions.REMOVE).stream()
				.filter(account -> boxes.contains(account.getId()))
				.forEach(this::thrashAccount);

		boxService.listDeletedSafeBoxes(currentUser(), Permissions.REMOVE).stream()
				.filter(box -> boxes.contains(box.getId()))
				.forEach(this::thrashSafeBox);

		loadItems();

		return jsonResult();
	}

	@Post
	public Representation unDelete() throws AppException {

		// The type is lower-cased, so "Account" and "account" select the same branch.
		String type = ResourceUtil.stringAttr(getRequest(), "boxType").toLowerCase();

		Integer boxId = ResourceUtil.intAttr(getRequest(), "boxId");

		switch (type) {
			case "account" :
				undeleteAccount(boxId);
				break;
			// Plain safe boxes and safe box groups are restored the same way.
			case "safebox" :
			case "safebox_group" :
				undeleteSafeBox(boxId);
				break;
			default:
				throw new InvalidAttributeException("Unable to undelete unknown box type: " + type, "type");
		}

		loadItems();

		return jsonResult();

	}

	private void loadItems() {
		// Both lists use the same permission filter, built with RESTORE.plus(REMOVE).
		List<Box> safeBoxs = boxService.listDeletedSafeBoxes(currentUser(), Permissions.RESTORE.plus(Permissions.REMOVE));
		List<SafeAccount> accounts = accountService.listDeletedAccounts(currentUser(), Permissions.RESTORE.plus(Permissions.REMOVE));

		User currentUser = currentUser();

		List<SafeSearchResult> data = new ArrayList<>(safeBoxs.size() + accounts.size());

		// Records the ids of listed boxes so their accounts are not listed a second time. For
		// example, if box 7 is deleted and holds deleted account 12, only box 7 appears.
		Set<Integer> deletedBoxes = new HashSet<>();

		for (Box safeBox : safeBoxs) {
			deletedBoxes.add(safeBox.getId());
			String domain = getBoxDomain(currentUser, safeBox);
			String owner = getOwnerUsername(currentUser, safeBox);
			data.add(new SafeSearchResult(safeBox, domain, owner));
		}

		for (SafeAccount account : accounts) {
			// add only accounts whose safebox is not listed as deleted itself
			if(!deletedBoxes.contains(account.getParentId())) {
				// The parent box is fetched for each shown account to supply its domain, owner and
				// parent.
				Box parent = boxService.get(account.getParentId());
				String domain = getBoxDomain(currentUser, parent);
				String owner = getOwnerUsername(currentUser, parent);
				data.add(new SafeSearchResult(account, domain, owner, parent));
			}
		}

		// sort all again by name
		data.sort(Comparator.comparing(SafeSearchResult::getName));

		putResult("items", data);
	}

	private void thrashSafeBox(Box safeBox) {
		boxService.destroy(safeBox.getId());
		auditService.audit(AuditEventSafe.TRASH_SAFEBOX, safeBox);
	}

	private void thrashAccount(SafeAccount account) {
		accountService.destroy(account.getId());
		// The parent box is loaded after the account is destroyed, so the audit entry can name
		// both.
		Box safeBox = boxService.loadSafeBox(account.getParentId());
		auditService.audit(AuditEventSafe.TRASH_RECORD, safeBox, account);
	}

	private void undeleteSafeBox(Integer safeBoxId) throws AppException {
		Box safeBox = boxService.get(safeBoxId);

		//check if exists
		if (safeBox == null) {
			throw new RecordNotFoundException(safeBoxId, "SafeBox");
		}

		//check permissions
		if(permissionService.getPerms(currentUser(), safeBox).hasNot(32)) {
			throw new AccessDeniedException("You do not have permissions to undelete Safe Box '" + safeBox.getName() + "'!");
		}

		boxService.unDelete(safeBoxId);

		auditService.audit(AuditEventSafe.UNDELETE_SAFEBOX, safeBox);

		// The message key includes the box type from SafeUtil.boxType, so each type gets its own
		// text.
		messages.addSuccess(Localized.msg("m:safe.deleted." + SafeUtil.boxType(safeBox) + ".undeleted", new Object[]{safeBox.getName()}));
	}

	private void undeleteAccount(Integer accountId) throws AppException {
		SafeAccount account = accountService.get(accountId);

		//check if exists
		if (account == null) {
			throw new RecordNotFoundException(accountId, "Account");
		}

		//check permissions
		if(permissionService.getPerms(currentUser(), account).hasNot(32)) {
			throw new AccessDeniedException("You do not have permissions to undelete record '" + account.getName() + "'!");
		}

		accountService.unDelete(accountId);

		// The parent box is loaded only to pass to the audit call.
		Box safeBox = boxService.loadSafeBox(account.getParentId());

		auditService.audit(AuditEventSafe.UNDELETE_RECORD, safeBox, account);

		// The record type's localized start and the account name fill the message placeholders.
		messages.addSuccess(Localized.msg("m:safe.deleted.ACCOUNT.undeleted", new Object[]{SafeUtil.recordType(account).localizedStart(), account.getName()}));
	}
}
