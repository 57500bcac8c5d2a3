/*
 * Creates, updates and deletes safe boxes over POST, PUT and DELETE, each inside the transaction
 * enabled in the constructor. Every handler checks the ACL first. Create and update then validate
 * the JSON body against the form from groupForm, build a SafeBox with safeBoxFromForm and save it
 * with the submitted access key. After a successful write the handler adds a localized success
 * message, worded for GROUP or regular boxes, and refreshes the listing so the client sees the new
 * state.
 */
package cz.drabevex.securewinbox.server.resources.safebox;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.EnumValidator;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.PasswordGeneratorPatternValidator;
import cz.drabevex.libs.config.StringLengthValidator;
import cz.drabevex.libs.config.ValidatorChain;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.validator.AccessKeyValidator;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Post;
import org.restlet.resource.Put;

public class SafeBoxModelResource extends AbstractSafeBoxResource
		{

		public SafeBoxModelResource() {
			enableTransaction();
			}
		
		@Post
		public Representation createSafeBox(JacksonRepresentation<Map<String, Object>> entity)
				throws JsonParseException, JsonMappingException, IOException
				{
				// For create, the id attribute names the parent box, and 0 means the top level,
				// stored as Long.MAX_VALUE just as in parentGroupId.
				long parentBoxId = longAttr("id");				
				if (parentBoxId == 0) {
					parentBoxId = Long.MAX_VALUE;
					}				
				if (aclService().canCreateSafeBox(currentUserId(), parentBoxId)) {					
					Config form = groupForm(null, parentBoxId);					
					if (validateForm(form, entity)) {
						// data mohou byt validni
						
						SafeBox safeBox = safeBoxFromForm(0,form,parentBoxId);				
						safeBoxService().saveGroupFromUI(safeBox, form.get("access_key"));
						
						if(safeBox.getSafeBoxType()==SafeBox.SafeBoxType.GROUP) {			
							messages.addSuccess(Localized.msg("m:group.created", new Object[]{safeBox.getName(),  safeBox.getId()}));
						} else {
							messages.addSuccess(Localized.msg("m:safebox.created", new Object[]{safeBox.getName(),  safeBox.getId()}));
							}						
					listSafeBoxes(parentBoxId);
					}
				}
				else {
					accessDenied();
					}
				return jsonRepresentation;
				}

		@Put
		public Representation saveSafeBox(JacksonRepresentation<Map<String, Object>> entity) throws JsonParseException,
				JsonMappingException, IOException
				{ // Update
				long safeBoxId = longAttr("id");
				// A missing box is handled the same way as a denied permission.
				SafeBox safeBox = safeBoxService().get(safeBoxId);
				if (safeBox != null && checkSafeBoxACL(safeBoxId, ObjectPermissions.MODIFY)) {
					// Passing the existing box makes the form skip the type check and gives the
					// conflict test this box's id.
					Config form = groupForm(safeBox, safeBox.getParentId());
					if (validateForm(form, entity)) {
						SafeBox safeBoxUpdate = safeBoxFromForm(safeBoxId,form, safeBox.getParentId());
						safeBoxService().saveGroupFromUI(safeBoxUpdate, form.get("access_key"));
						if(safeBox.getSafeBoxType()==SafeBox.SafeBoxType.GROUP) {
							messages.addSuccess(Localized.msg("m:group.saved", new Object[]{safeBox.getName(), safeBox.getId()}));
						} else {
							messages.addSuccess(Localized.msg("m:safebox.saved", new Object[]{safeBox.getName(), safeBox.getId()}));
							}
						// A GROUP box reloads its own children, while any other box reloads only
						// its page data.
						if(safeBox.getSafeBoxType()==SafeBox.SafeBoxType.GROUP) {
							listSafeBoxes(safeBoxId);						
						} else {						
							groupPageResult(safeBoxService().get(safeBoxId));							
							}
						}
					}
				else {
					accessDenied();
					}
				return jsonRepresentation;
				
				}
			
			private SafeBox safeBoxFromForm(long id, Config form, long parentGroupId) {				
				// The current user fills the owner field of every box built here, and the type is
				// read from the form only for new boxes.
				SafeBox safeBox = new SafeBox(form.get("name"), form.get("passwordPattern"), currentUserId(), form.getBoolean("privateGroup"));				
				safeBox.setId(id);				
				safeBox.setParentId(parentGroupId);
				if(id==0) {
					safeBox.setSafeBoxType(SafeBox.SafeBoxType.valueOf(form.get("type")));
					}
				return safeBox;
				}
			
			@Delete
			public Representation deleteGroup() {
				long id = longAttr("id");
				if (checkSafeBoxACL(id, ObjectPermissions.MODIFY)) {					
					// The box is loaded before it is deleted so its name, privacy flag and parent
					// stay available for the audit line, the listing and the message.
					SafeBox safeBox = safeBoxService().get(id);
					safeBoxService().delete(id);
					String username = Session.getCurrent().getDn();							
					// The audit line is a quoted comma-separated record of the client address, the
					// user DN and the action. Private boxes log PRIVATE instead of their name, and
					// quotes in a name are doubled, so a"b is written as "a""b".
					if(safeBox.isPrivateGroup()) {
						auditLog.info(new StringBuilder("\"SAFE\",\"").append(getRequest().getClientInfo().getAddress())
								.append("\",\"").append(username).append("\",\"DELETE SAFEBOX\",\"PRIVATE\"").toString());
					} else {							
					auditLog.info(new StringBuilder("\"SAFE\",\"").append(getRequest().getClientInfo().getAddress())
							.append("\",\"").append(username).append("\",\"DELETE SAFEBOX\",\"").append(safeBox.getName().replace("\"", "\"\""))
							.append("\"").toString());
						}
					
					listSafeBoxes(safeBox.getParentId());
					if(safeBox.getSafeBoxType()==SafeBox.SafeBoxType.GROUP) {
						messages.addSuccess(Localized.msg("m:group.deleted", new Object[]{safeBox.getName(), id}));
					} else {
						messages.addSuccess(Localized.msg("m:safebox.deleted", new Object[]{safeBox.getName(),id}));
						}										
					}
				else {
					accessDenied();
					}
				return jsonRepresentation;			
				}			
			
			Config groupForm(final SafeBox safeBox, final long parentBoxId)
					{
					Config formDef = new Config();
					ConfigSection sc = formDef.newSection("FORM");
					sc.add("name").setRequired();					
					sc.add("id", 0);
					sc.add("privateGroup", false);
					sc.add("passwordPattern", (String)null);
					sc.add("type", SafeBox.SafeBoxType.REGULAR.name());					
					// Fields start with defaults: id 0, not private, no pattern and REGULAR type.
					// The enum check on type runs only when creating.
					if(safeBox==null || safeBox.getId()==0) { //added validator only for new items.					
						sc.addValidator(new EnumValidator("type", SafeBox.SafeBoxType.class));
						}				
					sc.addValidator(new PasswordGeneratorPatternValidator("passwordPattern"));				
					// The name must be non-empty and between 1 and 25 characters long.
					sc.addValidator(new ValidatorChain(new ConfigValidator[]{new NonEmptyStringValidator("name", "m:field.is.required"),
							new StringLengthValidator("name", 1, 25)}));
					
					sc.add("access_key");
					sc.addValidator(new ConfigValidator() {

						// Cross-field check: the access key is validated for a new box or when the
						// privacy flag changes, and isNameConflict must report no clash for a
						// REGULAR probe box built from the name, privacy flag, parent and id. Any
						// exception returns false without adding a message.
						public boolean validate(Config cfg, ConfigSection section, ConfigValues values, Messages msg)
							{  
							
							try {								
								boolean privateGroup = privateGroup(values);
								String groupName = values.get("name");
								long groupId = safeBox != null ? safeBox.getId() : groupId(values);
								SafeBox confilctTest =  new SafeBox(groupName, null, currentUserId(), privateGroup, parentBoxId, SafeBox.SafeBoxType.REGULAR);
								confilctTest.setId(groupId);
								boolean ak = true;
								//new objects must have access key | update should check if visible is not changed.								
								if(groupId==0 || (groupId !=0 && safeBoxService().get(groupId).isPrivateGroup() != privateGroup)){
									ak = AccessKeyValidator.validate(values.get("access_key"), msg);								
									}
								if(!safeBoxService().isNameConflict(confilctTest))
									{									
									return ak;
									}
								msg.addError("name", "m:group.duplicate").addKey("name");
								}
							catch (Exception e)
								{
								// nema byt vubec vyhozena
								}
							return false;
							}
						// Anything other than a Boolean, including a missing value, counts as not
						// private.
						protected boolean privateGroup(ConfigValues values) {
							Object privateGroup = values.getValue("privateGroup");
							if(privateGroup instanceof Boolean) {								
								return (Boolean)privateGroup;
								} else {
								return false;									
								}							
							}
						// An unreadable id falls back to 0, so the box is treated as new.
						public long groupId(ConfigValues values)
							{
							try {
								return values.getInt("id");
								} catch (Exception e) {
								return 0;
								}
							}
					});
					return formDef;
					}

		}
