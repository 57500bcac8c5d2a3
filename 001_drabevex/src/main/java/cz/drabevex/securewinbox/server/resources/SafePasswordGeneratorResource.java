/*
 * Generates a random password from the "pattern" attribute and returns it under "password". An
 * invalid pattern instead gives an error tied to the passwordPattern field and fails the request.
 * The class extends SafeRevertResource and so inherits its unDelete method.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.crypto.PasswordGenerator;

import java.util.Map;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;

public class SafePasswordGeneratorResource extends SafeRevertResource {

    @Get
    public Representation generatePassword() {
        String pattern = stringAttr("pattern");

        Map<String, Object> result = newResult();
        Messages messages = new Messages();        
        
        if (PasswordGenerator.validatePattern(pattern)) {   
            result.put("password", PasswordGenerator.getRandomPassword(pattern));
        } else {            
            messages.addError("passwordPattern", "m:password.invalidpattern");
            requestFailed("invalid pattern");
        }
        
        result.put("msg", messages.getMessages());
        
        return returnRepresentation(result);
    }
}
