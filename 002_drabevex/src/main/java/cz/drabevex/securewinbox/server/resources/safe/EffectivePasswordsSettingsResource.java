/*
 * Answers an OPTIONS request for a safe box with the password settings that apply to it: the
 * inherited password preset for a chosen set of tag names and the box's password pattern. The box
 * id comes from the request path, and read permission is checked before any tag lookup. Both
 * values are then returned as one JSON result.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Tag;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.services.PasswordPresetService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Options;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance on each lookup of this bean.
 */
@Component
@Scope("prototype")
public class EffectivePasswordsSettingsResource extends AbstractSafeBoxResource {

	@Resource
	protected PasswordPresetService passwordPresetService;

	@Options
	public Representation getPasswordsSettings(SelectedTags selectedTags) throws AppException {
		Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId");
		Box safeBox = boxService.loadSafeBox(safeBoxId);
		// Runs before the tags are resolved, so a user without read rights gets
		// AccessDeniedException and no settings.
		if(permissionService.getPerms(currentUser(), safeBox).cannotRead()) 
			throw new AccessDeniedException("m:access.denied", "You do not have permissions to view Safe Box id " + safeBoxId);
		Collection<Tag> tags;
		if(selectedTags.getTagNames() != null) {
			// Tag names are resolved within the safe box's own domain.
			tags = tagService.tagsFromNames(new ArrayList<String>(Arrays.asList(selectedTags.getTagNames())), safeBox.getDomainId());
		} else {
			// Absent tag names yield an empty collection, so the preset is computed with no tags.
			tags = Collections.emptyList();
		}
		putResult("passwordPreset", passwordPresetService.getInheritedPreset(safeBox, tags, currentUser()));
		putResult("passwordPattern", boxService.getPasswordPattern(safeBox, currentUser()));
		return jsonResult();
	}
	
	public static class SelectedTags {
		private final String[] tagNames;

		/**
		 * Leaves tagNames null, which the handler treats as no tags selected.
		 */
		public SelectedTags() {
			tagNames = null;
		}
		
		public SelectedTags(String[] tagNames) {
			this.tagNames = tagNames;
		}
		
		public String[] getTagNames() {
			return tagNames;
		}
	}
	
}
