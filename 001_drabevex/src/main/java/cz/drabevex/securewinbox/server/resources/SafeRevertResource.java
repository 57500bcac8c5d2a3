/*
 * Restores one soft-deleted account or group, chosen by the "type" and "id" attributes, after
 * checking MODIFY permission on the group involved. Unlike SafeDeletedResource.unDelete, it
 * returns no refreshed item list, only messages in the inherited jsonRepresentation. Unknown types
 * fail the request with an error message.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.safe.model.SafeBox;

import java.util.Map;

import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

public class SafeRevertResource extends AbstractSafeResource {    
    
    @Post
    public JacksonRepresentation<Map<String, Object>> unDelete(Representation entity) {        
        String type = stringAttr("type");
        if ("account".equals(type)) {
            undeleteAccount(longAttr("id"));            
        }
        else if("group".equals(type)) {
            undeleteGroup(longAttr("id"));            
        }
        else {
            requestFailed("unable to undelete unknown type");
            messages.addError("unable to undelete unknown type");
        }
      
        return jsonRepresentation;
    }
    
    private void undeleteGroup(long id) {
        // The group is read before the permission check and the restore, so the message uses the
        // stored name.
        SafeBox safeBox = safeBoxService().get(id);
        
        if (checkSafeBoxACL(id, ObjectPermissions.MODIFY)) {
            safeBoxService().unDelete(id);
            messages.addSuccess(Localized.msg("safe.deleted.group.undeleted", safeBox.getName()));
        }
        else {
            messages.addError("unable to undelete group");
            requestFailed("unable to undelete group");
        }
    }

    private void undeleteAccount(long id) {
        Account account = accountService().get(id);

        // Permission is checked on the account's parent box. The success message does not say
        // whether that group is still deleted.
        if (checkSafeBoxACL(account.getParentBox(), ObjectPermissions.MODIFY)) {
            accountService().unDelete(id);
            messages.addSuccess(Localized.msg("safe.deleted.account.undeleted", account.getName()));
        }
        else {
            messages.addError("unable to undelete account");
            requestFailed("unable to undelete account");
        }        
    }
    
}
