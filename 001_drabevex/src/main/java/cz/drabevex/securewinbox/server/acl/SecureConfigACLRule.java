package cz.drabevex.securewinbox.server.acl;

import cz.drabevex.libs.restlet.auth.ACLRule;
import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.securewinbox.config.SecureConfigService;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;

import org.restlet.Request;
import org.restlet.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ACL rule for check configured secure storage
 *
 */
public class SecureConfigACLRule implements ACLRule
{

    public static final String SECURE_CONFIGURED = "secure-configured";

    private static final Logger log = LoggerFactory.getLogger(SecureConfigACLRule.class);

    private URLMatcher urls;

    private URLMatcher checkCookieUrls;

    /**
     * Creates new instance
     *
     * @param urls all protected urls
     * @param checkCookieUrls only this urls will be checked for cookie, others only for attribute
     */
    public SecureConfigACLRule(URLMatcher urls, URLMatcher checkCookieUrls) {
        this.urls = urls;
        this.checkCookieUrls = checkCookieUrls;
    }

    /**
     * Access needs the SECURE_CONFIGURED request attribute set to true. Paths matched by
     * checkCookieUrls must also pass secureConfig.checkPassword. Every other outcome, including a
     * failed password check, redirects to the startup authentication page.
     */
    @Override
    public Result hasAccess(String path, Request request, Response response)
    {
        SecureWinboxServiceLocator locator = SecureWinboxServiceLocator.getInstance();
        SecureConfigService secureConfig = locator.getSecureConfigService();
        if(isConfigured(request)){
            if(checkCookieUrls.match(path)){
                if(secureConfig.checkPassword(request)){
                    return Result.TRUE;
                }
            }else{
                return Result.TRUE;
            }
            
        }
        redirectToEntryPassword(path, response);
        return Result.REDIRECTED_BY_RULE;
       
    }

    /**
     * Checks wheather secure is configured. internal rule is that is so, if
     * there is attribute SECURE_CONFIGURED in request = true.
     *
     * @param request
     */
    protected boolean isConfigured(Request request)
    {
        // A missing attribute counts as not configured. A value that is not a Boolean throws
        // ClassCastException.
        Boolean configured = (Boolean)request.getAttributes().get(SECURE_CONFIGURED);
        if(configured == null){
            configured = Boolean.FALSE;
        }
        return configured;
    }

    /**
     * The original path is passed along as targetURL.
     */
    public void redirectToEntryPassword(String path, Response response)
    {
        if(log.isTraceEnabled()){
            log.trace("config: redirect ");
        }
        response.redirectSeeOther("static/startupAuth.page?targetURL=" + path);
    }

    @Override
    public boolean isProtected(String remainingPart, Request request)
    {
        // check if url is protected either by standard ACL rules or 
        // mentioned by calling cookie
        return urls.match(remainingPart) || checkCookieUrls.match(remainingPart);
    }
}
