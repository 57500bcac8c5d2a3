/*
 * Guards matched URLs that need a usable password safe, redirecting the client until the safe is
 * ready. An uninitialized user database, or a current user still on the default protection key,
 * redirects to the new-password page. A user the password manager rejects is redirected to the
 * add-logged-user page. Access is granted only when none of these applies, and every redirect
 * passes the requested path as targetURL.
 */
package cz.drabevex.securewinbox.server.acl;

import cz.drabevex.libs.restlet.auth.ACLRule;
import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.passwords.core.ex.InvalidCurrentUserException;
import cz.drabevex.passwords.manager.DefaultPasswordManager;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.service.SafeServiceLocator;
import cz.drabevex.safe.service.UserService;

import org.restlet.Request;
import org.restlet.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordSafeAclRule implements ACLRule
{
    private static final Logger log = LoggerFactory.getLogger(PasswordSafeAclRule.class);

    private URLMatcher url;

    public PasswordSafeAclRule(URLMatcher url)
    {
        this.url = url;
    }

    @Override
    public Result hasAccess(String url, Request request, Response response)
    {
        SafeServiceLocator locator = SafeServiceLocator.getInstance();
        DefaultPasswordManager<Long, Long, User> manager = locator.getPasswordManager();
        UserService userService = locator.getUserService();
        // This is checked before the manager is asked, so an uninitialized database never reaches
        // hasDefaultProtectionKey.
        if(!userService.isDatabaseInitialized()){
            // For example, the path "safe/list" gives
            // "static/safe-new-password.page?targetURL=safe/list".
            response.redirectSeeOther("static/safe-new-password.page?targetURL=" + url);
            return Result.REDIRECTED_BY_RULE;
        }
        try
        {
            if (manager.hasDefaultProtectionKey())
            {
                response.redirectSeeOther("static/safe-new-password.page?targetURL=" + url);
                return Result.REDIRECTED_BY_RULE;
            }
        } catch (InvalidCurrentUserException e)
        {
            log.error("user not initialized properly ?", e);
            response.redirectSeeOther("static/safe-add-logged-user.page?targetURL=" + url);
            return Result.REDIRECTED_BY_RULE;
        }
        return Result.TRUE;
    }

    @Override
    public boolean isProtected(String url, Request request)
    {
        return this.url.match(url);
    }

}
