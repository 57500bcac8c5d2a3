/*
 * Shared base for safe box resources: it converts boxes into SafeBoxRow results and lists the
 * boxes under a parent for the current user.
 */
package cz.drabevex.securewinbox.server.resources.safebox;

import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSafeBoxResource extends AbstractSafeResource
	{

	protected void listSafeBoxes(long parentSafeBox)
			{		
			// Puts the parent's page data first, then the parent's children that are visible to
			// the current user under "safeBoxes".
			groupPageResult( safeBoxService().get(parentSafeBox));
			putResult("safeBoxes", convert(safeBoxService().listByUser(currentUser().getId(), parentSafeBox)));
			}
	
	protected List<SafeBoxRow> convert(List<SafeBox> safeBoxes) {
		List<SafeBoxRow> data = new ArrayList<SafeBoxRow>(safeBoxes.size());
		long userId = currentUserId();
		for(SafeBox safeBox : safeBoxes) {
			SafeBoxRow row = convertStructure(userId,safeBox);
			data.add(row);
			}		
		return data;
		}
	
	protected SafeBoxRow convertStructure(long userId, SafeBox safeBox) {
		SafeBoxRow row = new SafeBoxRow(safeBox.getId(), safeBox.getName(), safeBox.isPrivateGroup(), safeBox.getOwnerId()==userId, safeBox.getSafeBoxType());		
		// The owner name is filled in only for private boxes owned by someone else, taken from the
		// owner's LDAP DN.
		if(safeBox.isPrivateGroup() && !row.isOwnership()) {
			row.setOwnerName(LDAP.parseUsernameFromDN(userService().get(safeBox.getOwnerId()).getDn()));
			}					
		return row;
		}	
	
	/**
	 * Subclasses pass this value to listSafeBoxes, so a zero parentId lists the top level.
	 */
	protected long parentGroupId()
		{
		long result = longAttr("parentId");
		if (result == 0)
			{
			// modely nemaji 0 id
			result = Long.MAX_VALUE;// spocitane tak, ze to nebudou dosahnutelne ids diky autoincrementu
			}
		return result;
		}

	}
