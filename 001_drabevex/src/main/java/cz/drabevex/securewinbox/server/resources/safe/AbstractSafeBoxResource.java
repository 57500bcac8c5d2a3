/*
 * Base class for resources that list safe boxes and turn Box records into SafeBoxData for the
 * response. listSafeBoxes loads a parent box, adds the current box and path for browser requests,
 * and adds the child boxes the user can see. The conversion helpers work out two display strings
 * for each box: a domain name, left empty when the box is in the user's own domain, and an owner
 * name, left empty unless the box is private and owned by someone else.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.beans.SafeBoxData;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSafeBoxResource extends AbstractSafeResource {

    protected void listSafeBoxes(Integer safeBoxId) {
        Box safeBox = boxService.loadSafeBox(safeBoxId);
        // API-login requests skip the current box and path results, which only browser views use.
        boolean apiReq = AuthUtil.wasAuthenticatedUsingApiLogin(getRequest());
        if (!apiReq) {
            currentSafeBoxResult(safeBox);
            currentPathResult(safeBox);
        }
        // An API request gets the box list only when the path ends in "/boxes"; a browser request
        // always gets it.
        if (!apiReq || getRequest().getResourceRef().getPath().endsWith("/boxes")) {
            putResult("safeboxes", convert(boxService.listByUser(currentUser(), safeBox)));
        }
    }

    protected List<SafeBoxData> convert(List<Box> safeBoxes) {
        List<SafeBoxData> data = new ArrayList<>(safeBoxes.size());
        User currentUser = currentUser();
        for (Box safeBox : safeBoxes) {
            data.add(convert(safeBox, currentUser));
        }
        return data;
    }

    /**
     * The list form always sends watched as false; only convertSingle asks the meta service, which
     * saves one lookup per box.
     */
    protected SafeBoxData convert(Box safeBox, User currentUser) {
        String domainName = getDomainName(safeBox, currentUser);
        String ownerName = getOwnerName(safeBox, currentUser);
        return new SafeBoxData(safeBox, domainName, ownerName, false);
    }

    protected SafeBoxData convertSingle(Box safeBox, User currentUser) {
        String domainName = getDomainName(safeBox, currentUser);
        String ownerName = getOwnerName(safeBox, currentUser);
        boolean watched = boxMetaService.isWatched(safeBox, currentUser);
        return new SafeBoxData(safeBox, domainName, ownerName, watched);
    }

    protected String getOwnerName(Box safeBox, User currentUser) {
        User owner = boxService.getOwner(safeBox);
        boolean isOwner = owner != null && ValueUtil.isEqual(owner.getId(), currentUser.getId());
        // The owner's reduced full name is shown only for a private box owned by someone else.
        // Your own box, or a public box, gives an empty string.
        return ValueUtil.isTrue(safeBox.getPrivateBox()) && !isOwner ? userService.makeFullName(owner, FullNameVariant.REDUCED) : "";
    }

    protected String getDomainName(Box safeBox, User currentUser) {
        // Example: a box in domain 3 seen by a user in domain 3 gives "", and the same box seen
        // from domain 5 gives the name of domain 3.
        boolean isSameDomain = ValueUtil.isEqual(safeBox.getDomainId(), currentUser.getDomain());
        return isSameDomain ? "" : domainService.getDomainName(safeBox.getDomainId());
    }

}
