/*
 * Lists soft-deleted groups and accounts, purges all of them, or restores a single one, and every
 * reply carries a freshly built item list. The GET, DELETE and POST handlers all call loadItems,
 * which merges deleted SafeBox groups and deleted accounts into one name-sorted list of
 * SafeSearchResource.SearchResult entries. Accounts whose parent group is itself in the deleted
 * list are left out, so a deleted group stands for its accounts. getOwnerUsername gives an owner
 * name only for private groups owned by someone other than the caller.
 */
package cz.drabevex.securewinbox.server.resources;

import com.sleepycat.collections.TransactionWorker;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.SafeBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public class SafeDeletedResource extends AbstractSafeResource {

    @Get
    public JacksonRepresentation<Map<String, Object>> listDeletedItems(Representation entity) {
        Map<String, Object> result = newResult();
        loadItems(result);        

        return returnRepresentation(result);
    }

    /**
     * Builds the "items" entry of result. The first loop collects all deleted group ids before any
     * account is read, because the second loop needs the full set to skip accounts of deleted
     * groups. Example: deleted group 7 and deleted accounts A (parent 7) and B (parent 3) give
     * entries for group 7 and B only, and B's last field is group 3's name.
     */
    public void loadItems(Map<String, Object> result) {
        List<SafeBox> safeBoxs = safeBoxService().listDeletedGroups();
        List<Account> accounts = accountService().listDeletedAccounts();

        long currentUserId = currentUserId();
        // Capacity is an upper bound; skipped accounts leave part of it unused.
        List<SafeSearchResource.SearchResult> data = new ArrayList<SafeSearchResource.SearchResult>(safeBoxs.size() + accounts.size());
        Set<Long> deletedGroups = new TreeSet<Long>();

        for(SafeBox safeBox : safeBoxs) {            
            deletedGroups.add(safeBox.getId());
            String owner = getOwnerUsername(currentUserId, safeBox);
            // group kind: 2 = private group, 1 = normal group
            data.add(new SafeSearchResource.SearchResult(safeBox.getName(), owner, "group", safeBox.getId(), safeBox.isPrivateGroup() ? 2 : 1, ""));
        }

        for(Account account : accounts) {            
            if (deletedGroups.contains(account.getParentBox())) continue;
            // The parent is looked up for each account that is kept, to get its name and owner; it
            // is not among the deleted groups collected above.
            SafeBox parentGroup = safeBoxService().get(account.getParentBox());
            String owner = getOwnerUsername(currentUserId, parentGroup);
            data.add(new SafeSearchResource.SearchResult(account.getName(), owner, "account", account.getId(), 0, parentGroup.getName()));
        }

        // String.compareTo makes the order case-sensitive, and groups and accounts are mixed
        // together. Because Collections.sort is stable, entries with equal names keep insertion
        // order, so groups come before accounts.
        Collections.sort(data, new Comparator<SafeSearchResource.SearchResult>() {

            @Override
            public int compare(SafeSearchResource.SearchResult o1, SafeSearchResource.SearchResult o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        
        result.put("items", data);
    }

    /**
     * Returns "" unless the group is private and owned by another user; then the owner's DN is
     * fetched and reduced to a username. Callers therefore see no owner beside their own private
     * groups or beside shared groups.
     */
    protected String getOwnerUsername(long currentUserId, SafeBox safeBox) {
        String owner = "";
        
        if (safeBox.isPrivateGroup() && currentUserId != safeBox.getOwnerId()) {
            owner = LDAP.parseUsernameFromDN(userService().get(safeBox.getOwnerId()).getDn());
        }
        return owner;
    }

    @Delete
    public JacksonRepresentation<Map<String, Object>> delete(Representation entity) {
        final Map<String, Object> result = newResult();
        final Messages msg = new Messages();

        // Both purges and the success message are handed to transaction as one unit of work. The
        // message is added only if both destroy calls return without throwing.
        transaction(new TransactionWorker() {            
            @Override
            public void doWork() throws Exception {
                safeBoxService().destroyAllDeleted();                
                accountService().destroyAllDeleted();
                msg.addSuccess("m:safe.deleted.success");
            }
        });

        // Reloaded after the purge so the reply shows what is still in the deleted list.
        loadItems(result);
        result.put("msg", msg.getMessages());      
        
        return returnRepresentation(result);
    }

    @Post
    public JacksonRepresentation<Map<String, Object>> unDelete(Representation entity) {
        Map<String, Object> result = newResult();
        Messages msg = new Messages();

        // Any type other than "account" or "group" fails the request, and the reply has no "items"
        // key.
        String type = stringAttr("type");        

        if ("account".equals(type)) {
            undeleteAccount(longAttr("id"), msg);
            loadItems(result);
        }
        else if("group".equals(type)) {
            undeleteGroup(longAttr("id"), msg);
            loadItems(result);
        }
        else {
            requestFailed("unable to undelete unknown type");
            msg.addError("unable to undelete unknown type");
        }

        result.put("msg", msg.getMessages());      
        return returnRepresentation(result);
    }

    /**
     * Restores the group first and then reads it, so the message uses the stored record's name.
     */
    private void undeleteGroup(long id, Messages msg) {
        safeBoxService().unDelete(id);
        SafeBox safeBox = safeBoxService().get(id);
        msg.addSuccess(Localized.msg("safe.deleted.group.undeleted", safeBox.getName()));
    }

    /**
     * The message differs when the parent group is still deleted, telling the user the account was
     * restored into a deleted group.
     */
    private void undeleteAccount(long id, Messages msg) {
        accountService().unDelete(id);
        Account account = accountService().get(id);
        SafeBox safeBox = safeBoxService().get(account.getParentBox());

        if (safeBox.isDeleted()) {
            msg.addSuccess(Localized.msg("safe.deleted.account.undeleted.groupdeleted", account.getName(), safeBox.getName()));
        }
        else {
            msg.addSuccess(Localized.msg("safe.deleted.account.undeleted", account.getName()));
        }
    }
}
