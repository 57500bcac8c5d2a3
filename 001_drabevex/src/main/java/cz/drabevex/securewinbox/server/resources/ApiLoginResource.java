/*
 * Answers a POST with jsonResult(); this method does not read the posted entity.
 */
package cz.drabevex.securewinbox.server.resources;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ApiLoginResource extends APIResourceBase {
	
	@Post
	public Representation login(Representation entity) {
		
		return jsonResult();
	}

}
