/*
 * Fills the Freemarker model for the user management screen with two role flags for the current
 * session user and a flag for whether that user has any safebox keys, so templates can switch
 * features on them.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.BoxService;

import freemarker.template.SimpleHash;

import javax.annotation.Resource;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Model provider for user management screen
 */
public class UserManagementModelProvider implements FreemarkerModelProvider {

    @Resource
    private BoxService boxService;

    @Override
    public void provide(Request request, Response response, SimpleHash model) {
        Session session = Session.getCurrent();
        // Role strings come from the enum constant names, so renaming a SwbRole constant changes
        // the role that is checked here.
        model.put("safeboxAdmin", session.hasRole(SwbRole.SAFEBOX_ADMIN.name()));
        model.put("whiteAdmin", session.hasRole(SwbRole.WHITE_ADMIN.name()));
        model.put("hasAnySafeboxKeys", boxService.hasAnySafeboxKeysForCurrentUser());
    }
}
