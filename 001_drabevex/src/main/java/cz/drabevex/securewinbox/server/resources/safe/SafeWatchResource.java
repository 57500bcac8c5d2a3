/*
 * Handles a POST that turns watching of one box on or off for the current user through
 * boxMetaService, returning the standard JSON result.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * SafeBox's watch API resource
 */
@Component
@Scope("prototype")
public class SafeWatchResource extends AbstractSafeResource {
	
	@Post
	public Representation watch() throws AppException {
		Integer boxId = ResourceUtil.idAttr(getRequest(), "boxId");
		Box box = boxService.get(boxId);
		// An ID with no matching box is ignored and the result is still returned.
		if (box != null) {
			// Watching is the default: only an explicit false "enable" parameter stops it.
			boolean enableWatch = ResourceUtil.boolParam(getReference(), "enable", true);
			if (enableWatch) {
				boxMetaService.startWatch(box, currentUser());
			} else {
				boxMetaService.stopWatch(box, currentUser());
			}
		}
		return jsonResult();
	}

}
