/*
 * Handles a POST that sets the current user's access key. The "type" attribute selects "new" for
 * first setup or "change" to replace a known key. passwordForm builds the rules and validateForm
 * checks the JSON body against them, and only then is the password manager asked to re-protect
 * data under the new key. While the user database is not yet initialized, the request instead
 * creates the first user, which only ADMIN group members may do.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.passwords.manager.DefaultPasswordManager;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.service.UserService;
import cz.drabevex.safe.validator.AccessKeyValidator;
import cz.drabevex.safe.validator.PasswordPolicyValidator;
import cz.drabevex.securewinbox.server.Group;

import java.security.GeneralSecurityException;
import java.util.Map;

import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeUserPasswordResource extends AbstractSafeResource
		{
		private static Logger log = LoggerFactory.getLogger(SafeUserPasswordResource.class);
		@Post
		public Representation changePassword(JacksonRepresentation<Map<String, Object>> entity) {
			// Any other type fails the request before the form is built.
			String type = (String)getRequest().getAttributes().get("type");
			boolean isNew = "new".equals(type);						
			
			if(!isNew && !"change".equals(type)) {
				requestFailed("operation not found");
				return jsonRepresentation;
				} 
			
			Config form = passwordForm(isNew);
			
			if(validateForm(form, entity)) {			
				DefaultPasswordManager<Long, Long, User> manager = passwordManager();
				UserService userService = userService();				
				String oldAccessKey;
				try {
					String accessKey = form.get("access_key");					
					// The initialization path uses only the new key and ignores isNew and any old
					// key.
					if(!userService.isDatabaseInitialized()) {
						if(Session.getCurrent().isMemberOf(Group.ADMIN.name())) {
							userService.initFirstUser(accessKey);
							messages.addSuccess("m:safe.first.user.initialized");						
							} else {
							messages.addError("m:safe.first.user.admin.needed");
							requestFailed("change failed");							
							}					
						} else {						
						if(!isNew)  {
							oldAccessKey = form.get("old_access_key");
							} else {
							// A new user has no old key of their own, so the manager's new-user
							// protection key is used as the old key.
							oldAccessKey = manager.getNewUserProtectionKey();							
							}						
						manager.changeProtectionKey(oldAccessKey, accessKey);						
						if(isNew) {
							messages.addSuccess("m:safe.first.password.initialized");							
							} else {
							messages.addSuccess("m:safe.password.changed");							
							}	
						}
																	
					} catch(GeneralSecurityException e) {
					log.error("unable to change password: ", e);
					messages.addError("m:safe.password.change.failed");	
					requestFailed("change failed");
					}
				}			
			
			return jsonRepresentation;
			}
		
		Config passwordForm(boolean isNew) {
			Config formDef = new Config();
			ConfigSection sc = formDef.newSection("FORM");
			// Validation stops at the first error. The old key is required and checked only for a
			// change, and the new key must be non-empty, match its repeat and meet the password
			// policy.
			sc.setExitValidationAfterFirstError(true);					
			if(!isNew) {
				sc.add("old_access_key").setRequired();
				sc.addValidator(new AccessKeyValidator("old_access_key"));
				}			
			sc.add("access_key").setRequired();
			sc.add("access_key_re").setRequired();			
			sc.addValidator(new NonEmptyStringValidator("access_key", "m:safe.password.notempty"));			
			sc.addValidator(new PasswordChangeValidator("access_key", "access_key_re").errorMessage("m:safe.password.notmatch"));
			sc.addValidator(new PasswordPolicyValidator("access_key", "access_key_re"));
			return formDef;
			}
		}
