/*
 * Serves the list of group boxes that a safe box can be moved into (GET) and carries out the move
 * (POST). The constructor enables a transaction, caches the ACL and safe box services, and loads
 * the "messages" bundle for the current locale, which is used only to name the root group. The
 * root group has no stored record: it is the id Long.MAX_VALUE, which the client sends as 0 and
 * which the GET prepends as a synthetic box. The POST checks rights on both the box and the
 * destination, rejects a name clash at the new parent, validates the access key, and only then
 * moves the box.
 */
package cz.drabevex.securewinbox.server.resources.safebox;

import cz.drabevex.libs.restlet.Utf8ResourceControl;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.service.ACLService;
import cz.drabevex.safe.service.SafeBoxService;
import cz.drabevex.safe.validator.AccessKeyValidator;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public class SafeBoxMoveResource extends AbstractSafeBoxResource {

	public SafeBoxMoveResource() {
		enableTransaction();
		aclService = aclService();
		safeBoxService = safeBoxService();

		locale = SecureWinboxServiceLocator.getInstance().getLocaleProvider().getCurrentLocale();
		// The locale is read once, at construction, so the root group name follows the locale
		// current when the resource was created.
		resourceBundle = ResourceBundle.getBundle("messages", locale, utf8ResourceControl);
	}
	private static final Utf8ResourceControl utf8ResourceControl = new Utf8ResourceControl();
	ACLService aclService;
	SafeBoxService safeBoxService;
	Locale locale;
	ResourceBundle resourceBundle;

	@Get
	public Representation loadPosibleDestinationSafeBoxes() {
		long safeBoxId = longAttr("safeBoxId");
		SafeBox safeBox = safeBoxService.get(safeBoxId);

		// filter safeboxes for ACL.modify permissions
		long currentUserId = currentUserId();
		List<SafeBox> safeBoxes = safeBoxService.listByUser(currentUserId, Long.MAX_VALUE);
		filterNotWritableBoxes(currentUserId, safeBoxes, safeBox);

		// The root is added after filtering, so it is never removed by the ACL checks, and at
		// index 0 so it is listed first.
		safeBoxes.add(0, getRootSafeBox());

		putResult("safeBoxes", convert(safeBoxes));

		return jsonRepresentation;
	}

	@Post
	public Representation moveSafeBox(JacksonRepresentation<Map<String, Object>> entity) throws JsonParseException,
			JsonMappingException, IOException {

		long currentUserId = currentUserId();
		long safeBoxId = longAttr("safeBoxId");
		long destinationGroupId = longAttr("destinationGroupId");

		// 0 stands for the root group
		if (destinationGroupId == 0L) {
			// From here on, the destination id is the root id that the ACL service,
			// loadDestination and moveSafeBox receive.
			destinationGroupId = Long.MAX_VALUE;
		}

		ObjectPermissions safeBoxACL = aclService.safeBoxAcl(currentUserId, safeBoxId);
		ObjectPermissions destinationGroupACL = aclService.safeBoxAcl(currentUserId, destinationGroupId);

		// The box needs both modify and ACL-modify rights. The destination needs either both of
		// those rights or create-safe-box permission. Example: a user with both rights on the box
		// but only create permission on the target group passes.
		boolean hasRights = safeBoxACL.canModify() && safeBoxACL.canModifyACL()
				&& (destinationGroupACL.canModify() && destinationGroupACL.canModifyACL() || aclService
						.canCreateSafeBox(currentUserId, destinationGroupId));

		if (!hasRights) {
			accessDenied();
		} else {
			SafeBox safeBox = safeBoxService.get(safeBoxId);
			SafeBox destination = loadDestination(destinationGroupId);
			// Only the in-memory object is re-parented here, so that isNameConflict sees the box
			// under its new parent. The stored move happens later in moveSafeBox, and only if the
			// access key is valid.
			safeBox.setParentId(destinationGroupId);


			if (safeBoxService.isNameConflict(safeBox)) {
				messages.addError(Localized.msg("m:safeBox.unable.to.move", safeBox.getName(), destination.getName(),
						safeBox.getId(), destination.getId())); //$NON-NLS-3$
				requestFailed("name conflict");
			} else {
				// The request body is parsed only after the rights and name checks pass, so a
				// denied or conflicting request never reads it.
				Map<String, Object> data = parseJSON(entity);
				String accessKey = (String)data.get("access_key");

				if (AccessKeyValidator.validate(accessKey, messages)) {
					safeBoxService.moveSafeBox(safeBoxId, destinationGroupId, accessKey);

					groupPageResult(safeBox);
					messages.addSuccess(Localized.msg("m:safeBox.move.success", safeBox.getName(), destination
							.getName(), safeBox.getId(), destination.getId())); //$NON-NLS-3$
				} else {
					requestFailed("access key validation failed");
				}
			}
		}

		return jsonRepresentation;
	}

	/**
	 * The root id has no stored box, so the synthetic root is returned for it. Every other id is
	 * loaded from the service.
	 */
	protected SafeBox loadDestination(long destinationGroupId) {
		SafeBox destination;
		if (destinationGroupId == Long.MAX_VALUE) {
			destination = getRootSafeBox();
		} else {
			destination = safeBoxService.get(destinationGroupId);
		}
		return destination;
	}

	/**
	 * Removes boxes that don't have both modify and ACL modify rights, the current parent
	 * of the given box and regular (non-group) boxes.
	 */
	protected void filterNotWritableBoxes(long currentUserId, List<SafeBox> safeBoxes, SafeBox safeBox) {
		for (Iterator<SafeBox> it = safeBoxes.iterator(); it.hasNext();) {
			SafeBox iBox = it.next();
			ObjectPermissions acl = aclService.safeBoxAcl(currentUserId, iBox.getId());
			if (!acl.canModify() || !acl.canModifyACL() || iBox.getId() == safeBox.getParentId() || iBox.getSafeBoxType() == SafeBox.SafeBoxType.REGULAR)
				it.remove();
		}
	}

	protected SafeBox getRootSafeBox() {
		// The root's display name comes from the bundle loaded in the constructor, and its id is
		// the same Long.MAX_VALUE that moveSafeBox maps 0 to.
		return new SafeBox(Localized._T(resourceBundle, "m:root.group"), "", Long.MAX_VALUE, false);
	}
}
