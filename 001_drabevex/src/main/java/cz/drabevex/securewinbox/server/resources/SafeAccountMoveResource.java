/*
 * Lets the current user move an account from one safe box to another. GET lists candidate target
 * boxes under a parent box, leaving out the box given as skip and any box the user cannot modify.
 * POST validates both ids, the access key, the target box type and modify rights on both the
 * source and target boxes. It then delegates the move to the account service and reports success.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.service.ACLService;
import cz.drabevex.safe.validator.AccessKeyValidator;
import cz.drabevex.securewinbox.server.resources.safebox.AbstractSafeBoxResource;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public class SafeAccountMoveResource extends AbstractSafeBoxResource
{

    public SafeAccountMoveResource()
    {
        this.enableTransaction();
    }

	@Get
	public Representation browse() {
		long parentId = parentGroupId();
		long skip = longAttr("skip");
		listSafeBoxes(parentId, skip);
		
		return jsonRepresentation;
	}

	/**
	 * Lists safe boxes
	 * @param parentSafeBox
	 * @param skip safe box to leave out
	 */
	protected void listSafeBoxes(long parentSafeBox, long skip) {
		// Page data for the parent box is set first; listByUser then returns the current user's
		// boxes under that parent.
		groupPageResult(safeBoxService().get(parentSafeBox));
		List<SafeBox> safeBoxes = safeBoxService().listByUser(currentUser()
				.getId(), parentSafeBox);
		Iterator<SafeBox> it = safeBoxes.iterator();

        long currentUserId = currentUserId();
        ACLService aclService = aclService();
        // keep only safe boxes where the current user can modify accounts
        while(it.hasNext()){
            SafeBox safeBox = it.next();
            // For example, with skip = 7, box 7 is dropped even when it is modifiable.
            if( safeBox.getId() == skip
               || !aclService.safeBoxAcl(currentUserId,safeBox.getId()).canModify() ){
                // Removing through the iterator filters the list in place without a
                // ConcurrentModificationException.
                it.remove();
            }
        }

		putResult("safeBoxes", convert(safeBoxes));
	}

	@Post
	@SuppressWarnings("unchecked")
	public Representation moveAccount(
			JacksonRepresentation<Map<String, Object>> entity)
			throws JsonParseException, JsonMappingException, IOException {
		Map<String, Object> data = parseJSON(entity);
		long accountId = longFromJson(data, "accountId");
		long safeBoxId = longFromJson(data, "safeBoxId");
        String accessKey = (String)data.get("access_key");
		// A zero for either id counts as a malformed call, before any lookup happens.
		if (accountId == 0 || safeBoxId == 0) {
			wrongAPICall();
		} else if (AccessKeyValidator.validate(accessKey, messages)) {
			SafeBox safeBox = safeBoxService().get(safeBoxId);
			Account account = accountService().get(accountId);
			// Only REGULAR boxes accept accounts. Another box type, or a missing box or account,
			// is treated as a malformed call rather than an access error.
			if (safeBox == null || safeBox.getSafeBoxType() != SafeBox.SafeBoxType.REGULAR || account == null) {
				wrongAPICall();
			} else {
				// Modify rights are needed on both ends: the target box and the account's current
				// parent box.
				if (!aclService().safeBoxAcl(currentUserId(), safeBoxId)
						.canModify()
						|| !aclService().safeBoxAcl(currentUserId(), account.getParentBox())
						.canModify()) {
					accessDenied();
				} else {
                    // The validated access key is passed through to the move itself.
                    accountService().moveAccount(accountId, safeBoxId, accessKey);
                    messages.addSuccess(Localized.msg("m:account.move.success", account.getName(), safeBox.getName()));
				}
			}
        }else{
            requestFailed("access code validation failed");
        }
		return jsonRepresentation;
	}

	private void wrongAPICall(){
		messages.addError("m:wrong.api.call");
		requestFailed("wrong api request");
	}
}
