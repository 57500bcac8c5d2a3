/*
 * Decides access to the matched URLs used for setting up a new safe password. Once the user
 * database is initialized, access is granted only while the current user still has the default
 * protection key. Before that, only members of the ADMIN group get in. An
 * InvalidCurrentUserException from the password manager denies access, as does every other path
 * through the method.
 */
package cz.drabevex.securewinbox.server.acl;

import cz.drabevex.libs.restlet.auth.ACLRule;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.passwords.core.ex.InvalidCurrentUserException;
import cz.drabevex.passwords.manager.DefaultPasswordManager;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.service.SafeServiceLocator;
import cz.drabevex.safe.service.UserService;
import cz.drabevex.securewinbox.server.Group;

import org.restlet.Request;
import org.restlet.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewPasswordSafeAclRule implements ACLRule
{
    private static final Logger log = LoggerFactory.getLogger(NewPasswordSafeAclRule.class);

    private URLMatcher url;

    public NewPasswordSafeAclRule(URLMatcher url)
    {
        this.url = url;
    }

    @Override
    public Result hasAccess(String remainingPart, Request request, Response response)
    {
        SafeServiceLocator locator = SafeServiceLocator.getInstance();
        UserService userService = locator.getUserService();
        DefaultPasswordManager<Long, Long, User> passwordManager = locator.getPasswordManager();
        try
        {
            if (userService.isDatabaseInitialized())
            {
                if (passwordManager.hasDefaultProtectionKey())
                {
                    return Result.TRUE;
                }
            }
            else
            {
                // Membership is tested against the enum constant's name as returned by name(), so
                // renaming Group.ADMIN changes which group is checked.
                if (Session.getCurrent().isMemberOf(Group.ADMIN.name()))
                {
                    return Result.TRUE;
                }
            }
        } catch (InvalidCurrentUserException e)
        {
            // A current user the manager does not accept is denied here instead of letting the
            // exception reach the ACL caller.
            return Result.FALSE;
        }
        return Result.FALSE;
    }

    @Override
    public boolean isProtected(String remainingPart, Request request)
    {
        return url.match(remainingPart);
    }

}
