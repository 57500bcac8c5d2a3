/*
 * Answers a GET with the tags that tagService lists for the request's "term" query parameter, put
 * under "tags" in the JSON result.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.List;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * SafeBox's tags API resource
 */
@Component
@Scope("prototype")
public class SafeTagsResource extends AbstractSafeResource {

	@Get
	public Representation tags() {
		// A missing term falls back to the empty string, which is passed to the tag lookup
		// unchanged.
		String value = ResourceUtil.stringParam(getReference(), "term", "");
		List<String> tags = tagService.list(value);
		putResult("tags", tags);
		return jsonResult();
	}
	
}
