/*
 * Guards the URLs matched by the given matcher so that they open only while the password manager
 * rejects the current user. hasAccess grants access exactly when asking for the default protection
 * key throws InvalidCurrentUserException, and denies it otherwise.
 */
package cz.drabevex.securewinbox.server.acl;

import cz.drabevex.libs.restlet.auth.ACLRule;
import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.passwords.core.ex.InvalidCurrentUserException;
import cz.drabevex.passwords.manager.DefaultPasswordManager;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.service.SafeServiceLocator;

import org.restlet.Request;
import org.restlet.Response;

public class AddLoggedUserAclRule implements ACLRule
{
    private URLMatcher url;

    public AddLoggedUserAclRule(URLMatcher url)
    {
        this.url = url;
    }

    @Override
    public Result hasAccess(String remainingPart, Request request, Response response)
    {
        SafeServiceLocator locator = SafeServiceLocator.getInstance();
        Result res = Result.FALSE;
        try
        {
            DefaultPasswordManager<Long, Long, User> passwordManager = locator.getPasswordManager();
            // The call is made only for its exception. Its boolean result is discarded, so a user
            // the manager accepts falls through to FALSE whatever the key state is.
            passwordManager.hasDefaultProtectionKey();
        } catch (InvalidCurrentUserException e)
        {
            res = Result.TRUE;
        }
        return res;
    }

    @Override
    public boolean isProtected(String remainingPart, Request request)
    {
        return url.match(remainingPart);
    }

}
