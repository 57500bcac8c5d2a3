/*
 * Read-only GET endpoint that lists, inside a transaction, the safe boxes under the parentId
 * attribute for the current user.
 */
package cz.drabevex.securewinbox.server.resources.safebox;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;

public class SafeBoxBrowseResource extends AbstractSafeBoxResource
	{
	public SafeBoxBrowseResource() {
		enableTransaction();
		}
	
	@Get
	public Representation browse()
			{
			long parentId = parentGroupId();
			listSafeBoxes(parentId);
			return jsonRepresentation;
			}
	}
