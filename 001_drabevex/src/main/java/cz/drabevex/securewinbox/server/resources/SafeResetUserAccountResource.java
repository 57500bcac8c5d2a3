/*
 * Resets a user's account over POST. The user id comes from the "id" attribute and the access key
 * from the JSON body. The key is validated first, then the user must exist, and only then does
 * userService().resetUserAccount run. Each failure marks the request failed; the missing-user and
 * reset failures also add an error message.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.validator.AccessKeyValidator;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

public class SafeResetUserAccountResource extends AbstractSafeResource {

    @Post
    public Representation resetAccount(JacksonRepresentation<Map<String, Object>> entity) throws JsonParseException, JsonMappingException, IOException  {
        long userId = longAttr("id");
        Map<String, Object> obj = parseJSON(entity);
        // The cast requires the value to be a string or absent; AccessKeyValidator decides how a
        // null key is treated.
        String access_key = (String)obj.get("access_key");
        
        if (AccessKeyValidator.validate(access_key, messages)) {
        
            User user = userService().get(userId);
            
            if (user != null) {
                try {
                    userService().resetUserAccount(userId, access_key);
                    // The username in the message is taken from the DN of the user read before the
                    // reset.
                    messages.addSuccess(Localized.msg("m:users.account.reseted", LDAP.parseUsernameFromDN(user.getDn())));
                }
                catch(GeneralSecurityException e) {
                    messages.addError(Localized.msg("m:users.reset.failed", e.getMessage()));
                    requestFailed("reset account failed");
                }            
            }
            else {
                requestFailed("user not exists");
                messages.addError(Localized.msg("m:users.not.exists", userId));
            }
            
        }
        else {
            requestFailed("password validation failed");
        }
        
        return jsonRepresentation;
    }

}
