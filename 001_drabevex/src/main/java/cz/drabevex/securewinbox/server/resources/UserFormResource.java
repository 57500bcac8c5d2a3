/*
 * Builds the user edit form definition for GET, filled either from a stored user or from a fresh
 * user of a chosen domain. getUserForm requires the caller to be a user admin, loads the user when
 * a userId is in the path and passes it to userForm. userForm initialises the form, adjusts fields
 * for admin accounts, copies values through userToForm, hides share-admin roles where keys are
 * lacking and finally applies the license preset, so later steps override values set by earlier
 * ones.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.PasswordEntropyService;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.forms.UserForm;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.ExtAppService;
import cz.drabevex.securewinbox.services.LicenseService;
import cz.drabevex.securewinbox.services.UsertagService;
import cz.drabevex.securewinbox.utils.FormUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST resource providing the User Form definition
 * 
 * 
 */
@Component
@Scope("prototype")
public class UserFormResource extends APIResourceBase {
	
	@Resource
	private LicenseService licenseService;
	@Resource
	private DomainService domainService;
	@Resource
	private PasswordEntropyService passwordEntropyService;
	@Resource
	private UsertagService usertagService;
	@Resource
	private ExtAppService extAppService;

	/**
	 * <pre>
	 * GET    /api/form/user
	 * GET    /api/form/user/{userId}
	 * 
	 * URL parameters:
	 * domain:   Name of domain to create new user
	 * </pre>
	 * 
	 * For admin accounts username and sync are readonly.
	 * 
	 * Admin roles for Safebox or Whitelist are displayed only if user has valid pair of keys.
	 * 
	 * @throws ConfigValueException 
	 */
	@Get
	public Representation getUserForm() throws AppException, ConfigValueException {
		
		// The role check runs before any lookup, so a caller without user-admin rights gets no
		// answer about whether a userId exists.
		if (!SwbRole.isUserAdmin(currentUser())) {
			throw new AccessDeniedException("You do not have permissions to view/edit or create user");
		}
		
		Integer userId = ResourceUtil.idAttr(getRequest(), "userId", null);
		User user = userId != null ? userService.load(userId)
				: null;
	
		Config form = userForm(user);
		return ResourceUtil.createFormDefinition(form);
	}
	
	private Config userForm(User user) throws ConfigValueException {
		Config form = new UserForm(domainService, passwordEntropyService);
		form.init();
	
		if (user != null) {
	
			// disable some fields for admins account
			if (userService.isAdmin(user)) {
				// fourth field set of the first section is hidden for admin
				form.getSections().get(0).getFieldSets().remove(3);
				
				// The field set above is removed by position, so reordering the field sets in
				// UserForm changes which one an admin account loses. The fields made read-only
				// here are still filled by userToForm.
				form.getValue("enabled").setHidden();
				form.getValue("username").setReadOnly().setOptional();
				form.getValue("sync").setReadOnly().setOptional();
			}
			
			userToForm(form, user);
		} else {
			// With no user, the domain URL parameter picks the new user's domain; without it, the
			// current admin's own domain is used. The user from newUser is then copied into the
			// form just like a stored one.
			String domainName = ResourceUtil.stringParam(getReference(), "domain", null);
			
			ReadOnlyDomain domain = domainName != null ? domainService.get(domainName)
					: userService.getUserDomain(currentUser());

			User newUser = userService.newUser(domain);
			userToForm(form, newUser);
		}
		
		// The Safebox and whitelist admin roles are hidden for new users and for users without a
		// valid key pair; this runs after userToForm, so safeboxAdmin is still filled from the ACL
		// but not shown.
		if (user == null ||  !userService.hasValidKeyPair(user)) {
			form.getValue("safeboxAdmin").setHidden();
			form.getValue("whiteAdmin").setHidden();
		}
		
		// This preset also overrides the swbUser value already copied from an existing user.
		if (!licenseService.hasEnoughUserLicenses() && licenseService.hasStationLicenses()) {
			// Only station licences are available, so the user is preset as SWB user.
			form.set("swbUser", FormUtil.TRUE);
		}
	
		return form;
	}
	
	private void userToForm(Config form, User user) throws ConfigValueException {
		
		// Identity fields, usertags and application ids are filled only when ValueUtil.isNotZero
		// accepts the id; otherwise they keep the form defaults.
		if (ValueUtil.isNotZero(user.getId())) {
			form.set("id", user.getId().intValue());
			form.set("username", user.getUsername());
			form.set("connector", user.getConnector());
			form.set("uuid", user.getUuid());
			form.set("dn", user.getDn());

			form.set("firstName", user.getFirstName());
			form.set("middleName", user.getMiddleName());
			form.set("lastName", user.getLastName());
			form.set("mail", user.getMail());
			form.set("displayName", user.getDisplayName());
			form.set("shortDisplayName", user.getShortDisplayName());
			// The aggregated usertag map is keyed by user id; only the manually assigned tags go
			// into the form, joined with commas into one multivalue.
			form.set("usertags", Multivalue.make(usertagService.listAgregatedUsertags(java.util.Collections.singletonList(user)).get(user.getId()).getManualUsertags(), ','));
			form.set("applicationIds", Multivalue.make(extAppService.getByUser(user).stream().map(a -> a.getApplicationId()).collect(java.util.stream.Collectors.toList()), ','));
		}
		
		form.set("domain", domainService.getDomainName(user.getDomain()));
		
		// enabled and sync are unboxed directly, so a null value on the user throws here, unlike
		// the flags below that pass through ValueUtil.isTrue.
		form.set("enabled", user.getEnabled().booleanValue());
		form.set("sync", user.getSync().booleanValue());

		form.set("lang", userService.getUserLocale(user));
		
		// Application roles of the user
		form.set("swbUser", SwbRole.isSwbUser(user));
		form.set("swbAdmin", SwbRole.isSwbAdmin(user));
		form.set("cfgAdmin", SwbRole.isCfgAdmin(user));
		form.set("userMgr", SwbRole.isUserAdmin(user));
		form.set("whiteAdmin", SwbRole.isWhiteAdmin(user));
		form.set("auditor", SwbRole.isAuditor(user));
		form.set("safeboxUser", SwbRole.isSafeUser(user));
		form.set("safeboxManager", SwbRole.isSafeManager(user));
		form.set("secpolAdmin", SwbRole.isSecpolAdmin(user));
		form.set("localAuthOnly", ValueUtil.isTrue(user.getLocalAuthOnly()));
		form.set("featureCbtClient", ValueUtil.isTrue(user.getFeatureCbtClient()));
		form.set("featureFileManager", ValueUtil.isTrue(user.getFeatureFileManager()));
		form.set("featureImporter", ValueUtil.isTrue(user.getFeatureImporter()));
		form.set("featureExporter", ValueUtil.isTrue(user.getFeatureExporter()));
		form.set("featureHotFolder", ValueUtil.isTrue(user.getFeatureHotFolder()));
		form.set("featureUtilizationReport", ValueUtil.isTrue(user.getFeatureUtilizationReport()));
		
		// Permissions over shared data
		Permissions perms = Permissions.get(user.getBoxAcl());
		// Permissions.get decodes the user's box ACL; canShare feeds safeboxAdmin, which userForm
		// may hide afterwards.
		form.set("safeboxAdmin", perms.canShare());
		form.set("readPerm", perms.canRead());
		form.set("createPerm", perms.canCreate());
		form.set("writePerm", perms.canModify());
		form.set("deletePerm", perms.canDelete());
		form.set("grantPerm", perms.canGrant());
		form.set("createPrivatePerm", perms.canCreatePrivate());
		form.set("applyTemplatesPerm", perms.canApplyPermissionTemplates());
	}
}
