/*
 * Lists the safe boxes under a parent group as JSON. The parent comes from the parentId request
 * attribute and defaults to the root box id; a non-root parent must be an existing, undeleted
 * safe-box group the current user can read. The visited group is remembered through saveLastPage,
 * while the root is recorded as null, and listSafeBoxes fills the result before jsonResult returns
 * it.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.ex.ResourceNotAvailableException;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SafeBoxBrowseResource extends AbstractSafeBoxResource implements Transactional {
	@Get
	public Representation browse() throws AppException {
		Integer parentId = ResourceUtil.idAttr(getRequest(), "parentId", boxService.getRootBoxId());
		
		// Only non-root parents are looked up and permission-checked; the root skips these checks.
		if(ValueUtil.isNotEqual(parentId, boxService.getRootBoxId())){
			Box parentSafeBox = boxService.get(parentId);
			if (parentSafeBox == null || parentSafeBox.getType() != BoxType.SAFEBOX_GROUP)
				throw new RecordNotFoundException(parentId, "SafeBox Group");
			if (boxService.isDeleted(parentSafeBox))
				throw new ResourceNotAvailableException("SafeBox Group: id=" + parentId);
			
			if (permissionService.getPerms(currentUser(), parentSafeBox).cannotRead())
				throw new AccessDeniedException();
			
			saveLastPage(parentSafeBox);
		}else{
			//do not save the root id
			saveLastPage(null);
		}

		listSafeBoxes(parentId);

		return jsonResult();
	}
}
