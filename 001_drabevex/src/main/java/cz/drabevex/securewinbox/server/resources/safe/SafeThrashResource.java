/*
 * Serves the deleted-items view of the safe: a GET lists deleted safe boxes and accounts, a DELETE
 * destroys chosen ones for good, and a POST restores one. All three handlers end by calling
 * loadItems, so each response carries the refreshed "items" list. Destruction and restoration each
 * write an audit event after the service call, and restoration also adds a localized success
 * message. Accounts whose parent box is itself deleted are listed only through that box.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.AuditEvent;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * SafeBox's thrash API resource
 */
@Component
@Scope("prototype")
public class SafeThrashResource extends AbstractSafeResource implements Transactional {
	
	@Get
	public Representation listDeletedItems() {
		loadItems();
		return jsonResult();
	}
		
	@Delete
	public Representation thrashBoxes(Representation entity) throws AppException {
		// fetch requested deleted record or safe box IDs
		Map<String, Object> values = ResourceUtil.parseJSON(entity);
		// One ID list covers both kinds: each ID is matched against deleted accounts and against
		// deleted safe boxes the user holds THRASH permission on, so IDs found in neither list are
		// skipped without error.
		List<Integer> boxes = ResourceUtil.listOfIntsAttr(values, "boxes");
		
		// delete records
		accountService.listDeletedAccounts(currentUser(), Permissions.THRASH)
				.stream()
				.filter(box -> boxes.contains(box.getId()))
				.forEach(this::thrashAccount);
			
		// delete safe boxes
		boxService.listDeletedSafeBoxes(currentUser(), Permissions.THRASH)
				.stream()
				.filter(box -> boxes.contains(box.getId()))
				.forEach(this::thrashSafeBox);
		
		// reload items
		loadItems();				
		return jsonResult();
	}
			
	@Post
	public Representation unDelete() throws AppException {
		// fetch box type and ID
		String type = ResourceUtil.stringAttr(getRequest(), "boxType").toLowerCase();
		Integer boxId = ResourceUtil.intAttr(getRequest(), "boxId");
		// The type is lower-cased first, so "SafeBox" and "SAFEBOX_GROUP" both match; box groups
		// are restored by the same path as plain boxes.
		switch (type) {
		case "account":
			undeleteAccount(boxId);
			break;
		case "safebox":
		case "safebox_group":
			undeleteSafeBox(boxId);
			break;
		default:
			// Any other value, such as "folder", aborts before anything is restored or reloaded.
			throw new InvalidAttributeException("Unable to undelete unknown box type: " + type, "type");
		}
		
		// reload data
		loadItems();
		
		return jsonResult();
	}
	
	/**
	 * Loads list of deleted items into result
	 */
	private void loadItems() {
		// load deleted items
		List<Box> safeBoxs = boxService.listDeletedSafeBoxes(currentUser(), Permissions.RESTORE.plus(Permissions.THRASH));
		// Both lists are requested with RESTORE combined with THRASH, whereas the DELETE handler
		// filters with THRASH alone.
		List<SafeAccount> accounts = accountService.listDeletedAccounts(currentUser(), Permissions.RESTORE.plus(Permissions.THRASH));
		
		// create list of all items
		User currentUser = currentUser();
		List<SafeSearchResult> data = new ArrayList<>(safeBoxs.size() + accounts.size());
		
		// add deleted safe boxes
		Set<Integer> deletedBoxes = new HashSet<>();
		for (Box safeBox : safeBoxs) {
			// Deleted box IDs are remembered so the account loop below can tell which accounts are
			// already covered by their deleted parent.
			deletedBoxes.add(safeBox.getId());
			String domain = getBoxDomain(currentUser, safeBox);
			String owner = getOwnerUsername(currentUser, safeBox);
			data.add(new SafeSearchResult(safeBox, domain, owner));
		}
		
		// append deleted accounts, but only if parent box is not deleted
		for (SafeAccount account : accounts) {
			// Example: if box 5 and its account 12 are both deleted, only box 5 is listed; a
			// deleted account in a live box 7 is listed with box 7's domain and owner.
			if (!deletedBoxes.contains(account.getParentId())) {
				// fetch parent box metadata
				Box parent = boxService.get(account.getParentId());
				String domain = getBoxDomain(currentUser, parent);
				String owner = getOwnerUsername(currentUser, parent);
				data.add(new SafeSearchResult(account, domain, owner, parent));
			}
		}
		
		// sort by name
		data.sort(Comparator.comparing(SafeSearchResult::getName));
		// Boxes and accounts share one name-sorted list, so the two kinds interleave instead of
		// forming groups.
		putResult("items", data);
	}

	/**
	 * Removes entire box<br>
	 * (Box must be in trashed state before)
	 * 
	 * @param safeBox
	 */
	private void thrashSafeBox(Box safeBox) {
		// delete box
		boxService.destroy(safeBox.getId());
		
		// audit
		auditService.audit(AuditEvent.THRASH_SAFEBOX, safeBox);
	}

	/**
	 * Removes record<br>
	 * (Record must be in trashed state before)
	 * 
	 * @param account
	 */
	private void thrashAccount(SafeAccount account) {
		// delete account
		accountService.destroy(account.getId());
		
		// audit
		cz.drabevex.securewinbox.db.schema.tables.pojos.Box safeBox = boxService.loadSafeBox(account.getParentId());
		// The parent box is loaded by the parent ID still held on the account object, after the
		// account is destroyed, so the audit entry records both the box and the removed account.
		auditService.audit(AuditEvent.THRASH_ACCOUNT, safeBox, account);
	}
	
	/**
	 * Undeletes safe box and audits
	 * 
	 * @param safeBoxId
	 * @throws AppException
	 */
	private void undeleteSafeBox(Integer safeBoxId) throws AppException {
		// An unknown ID ends in RecordNotFoundException before any permission lookup.
		Box safeBox = boxService.get(safeBoxId);
		if (safeBox == null) {
			throw new RecordNotFoundException(safeBoxId, "SafeBox");
		}		
		// Restore, audit and message all come after this check, so a denied request changes
		// nothing.
		if (permissionService.getPerms(currentUser(), safeBox).hasNot(32)) {
			// permission denied
			throw new AccessDeniedException("You do not have permissions to undelete Safe Box '" + safeBox.getName() + "'!");
		}
		
		// undelete box
		boxService.unDelete(safeBoxId);
		
		// audit
		auditService.audit(AuditEvent.UNDELETE_SAFEBOX, safeBox);
		// The message key embeds the type from SafeUtil.boxType, so boxes and box groups can get
		// different texts; the box name fills the placeholder.
		messages.addSuccess(Localized.msg("m:safe.deleted." + SafeUtil.boxType(safeBox) + ".undeleted", new Object[]{safeBox.getName()}));
	}
	
	/**
	 * Undeletes record and audits
	 * 
	 * @param accountId
	 * @throws AppException
	 */
	private void undeleteAccount(Integer accountId) throws AppException {
		SafeAccount account = accountService.get(accountId);
		if (account == null) {
			throw new RecordNotFoundException(accountId, "Account");
		}	
		// Same guard order as for boxes: missing record first, then the permission check on the
		// account itself.
		if (permissionService.getPerms(currentUser(), account).hasNot(32)) {
			// permission denied
			throw new AccessDeniedException("You do not have permissions to undelete record '" + account.getName() + "'!");
		}
		
		// undelete
		accountService.unDelete(accountId);
				
		// audit
		  cz.drabevex.securewinbox.db.schema.tables.pojos.Box safeBox = boxService.loadSafeBox(account.getParentId());
		// The audit event pairs the restored account with its parent safe box, loaded by the
		// account's parent ID.
		auditService.audit(AuditEvent.UNDELETE_ACCOUNT, safeBox, account);
		// Unlike the box case the key is fixed; the record kind arrives as the first message
		// argument via localizedStart, with the record name second.
		messages.addSuccess(Localized.msg("m:safe.deleted.ACCOUNT.undeleted", new Object[]{SafeUtil.recordType(account).localizedStart(), account.getName()}));
	}
	 
}
