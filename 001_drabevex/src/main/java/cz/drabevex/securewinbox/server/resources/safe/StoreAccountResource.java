package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.Base64;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.services.SecureLauncherService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class StoreAccountResource extends AbstractSafeResource implements Transactional {
	
	@Resource
	protected Config config;
	
	@Resource
	protected SecureLauncherService secureLauncherService;

	/**
	 * Stores account for the secure launcher and returns the launch link
	 */
	@Post
	public Representation storeRecord() throws AppException {
		Integer recordId = ResourceUtil.idAttr(getRequest(), "accountId");
		SafeAccount account = accountService.loadRecord(recordId);
		// perms check
		if (permissionService.getPerms(currentUser(), account).cannotRead()) {
			// permission denied
			throw new AccessDeniedException("You do not have permissions to view account '" + account.getName() + "'!");
		}
		// Reached only once the read check passed; the parent box serves both the audit entry and
		// the stored account.
		Box safeBox = boxService.loadSafeBox(account.getParentId());
		AccessCode<User> accessCode = getRequestAccessCode();
		
		// audit view account
		auditService.audit(AuditEventSafe.VIEW_RECORD, safeBox, account);
		
		// store record
		String storageID = secureLauncherService.storeAccount(account, safeBox, accessCode);
		putResult("storageID", storageID);
		
		// prepare launcher link
		String apiPath = "/public/api/storedRecords/{storageID}";
		// Example: storage ID "abc" gives the path "/public/api/storedRecords/abc", which
		// createAppLink turns into an app link using the config.
		apiPath = apiPath.replace("{storageID}", storageID);
		String link = ResourceUtil.createAppLink(config, apiPath);
		// The app link goes Base64-encoded from its UTF-8 bytes, placed after the account's
		// launcher code.
		putResult("link", "sab://connect/" + account.getLauncher().code() + "/" + Base64.encodeBytes(link.getBytes(StandardCharsets.UTF_8)));
		
		return jsonResult();
	}
	
}
