package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.List;
import java.util.Map;

import org.restlet.representation.Representation;
import org.restlet.resource.Options;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST resource for safe-boxes and safe-box groups
 */
@Component
@Scope("prototype")
public class SafeReportBoxesResource extends AbstractSafeBoxResource
	{
	/**
	 * List safeboxes/safebox groups<br>
	 *
	 * Verb: OPTIONS<br>
	 *
	 * @param entity
	 *            Representation of (Map) object containing field 'parentId'
	 * @return List of all safeboxes/safe-box groups for current user
	 */
	@Options
	public Representation listBoxes(Representation entity) throws AppException
		{
		User currentUser = currentUser();
		// Without a type parameter, boxes are listed rather than groups.
		BoxType boxType = ResourceUtil.enumParam(getReference(), "type", BoxType.SAFEBOX);

		List<Box> safeBoxes;
		if (boxType == BoxType.SAFEBOX_GROUP)
			{
			// list groups of current user
			safeBoxes = boxService.listGroupsByUser(currentUser);
			// add also root
			safeBoxes.add(0, boxService.getRootSafeBox());
			}
		else
			{
			// list boxes under the given parent (or root)
			Map<String, Object> data = ResourceUtil.parseJSON(entity);
			// When parentId is missing or null, the root is used as the parent.
			Integer parentId = ResourceUtil.idAttr(data, "parentId", null);
			Box parenBox = parentId != null ? boxService.loadSafeGroup(parentId) : boxService.getRootSafeBox();
			safeBoxes = boxService.listByUser(currentUser, parenBox);

			// Returns the parent's own parent id only for a valid parentId, so the client can move
			// one level up.
			if (ValueUtil.isValidID(parentId))
				{
				putResult("parentId", parenBox.getParentId());
				}
			}

		putResult("safeboxes", convert(safeBoxes));
		return jsonResult();
		}
	}
