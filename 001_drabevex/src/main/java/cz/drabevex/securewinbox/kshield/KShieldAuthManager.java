/*
 * Tracks which user is authenticated at each client IP address and signals the poll WebSockets
 * registered for that address whenever the record changes. addUser writes the session cookies and
 * records the IP. hasAuth fills in an unknown IP lazily from the authentication service, storing
 * either the user ID or an empty marker. addAuth runs the login handlers and disableAuth runs the
 * logout handlers; removeAuth clears cookies and records without running either. poll combines a
 * stored user ID and a cookie user ID with hasAuth into one of four status strings.
 */
package cz.drabevex.securewinbox.kshield;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.kshield.KShieldWebSocketServer.PollEndpoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;

import org.restlet.Request;
import org.restlet.data.ClientInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KShieldAuthManager {

    private static final Logger log = LoggerFactory.getLogger(KShieldAuthManager.class);

    public interface ChangeHandler {
        void handle(String ipAddress);
    }

    @Resource
    private AuthenticationService authService;

    /**
     * Maps client IP to user ID. A missing key means not yet looked up, and an empty value means
     * looked up and not authenticated.
     */
    private final ConcurrentMap<String, String> authenticatedUsers = new ConcurrentHashMap<String, String>();
    /**
     * Poll endpoints per IP. The CopyOnWriteArrayList lets signal iterate while endpoints are
     * added or removed; lists stay in the map even when emptied.
     */
    private final ConcurrentMap<String, Collection<PollEndpoint>> sockets = new ConcurrentHashMap<String, Collection<PollEndpoint>>();
    /**
     * Handlers run in registration order from handleOnLogin and handleOnLogout.
     */
    private final List<ChangeHandler> onLogin = new ArrayList<ChangeHandler>(4);
    private final List<ChangeHandler> onLogout = new ArrayList<ChangeHandler>(4);

    public KShieldAuthManager() {
    }

    /**
     * Stores the authenticated user in the session cookies and registers the auth
     * for the client's IP address.
     */
    public void addUser(UserInfo userInfo) {
        ClientInfo clientInfo = Request.getCurrent().getClientInfo();
        // The upstream address keys the auth record, so it must match the address later passed to
        // hasAuth and poll.
        String ipAddress = clientInfo.getUpstreamAddress();

        Session session = Session.getCurrent();
        session.setSecureCookie(KShieldAuth.KSHIELD_AUTH, userInfo.getUserID());

        String hostname = userInfo.getClientInfo().getStationKey();
        // A blank station key is replaced by DEFAULT_HOSTNAME, so this cookie is never written
        // blank here.
        session.setSecureCookie(KShieldAuth.USER_HOSTNAME, ValueUtil.isNotBlank(hostname) ? hostname : KShieldAuth.DEFAULT_HOSTNAME);
        session.setSecureCookie(KShieldAuth.TWO_FACTOR_AUTH, Boolean.toString(userInfo.isHwTokenPresent()));

        // Registered last, so handlers and sockets fire only after all three cookies are set.
        addAuth(ipAddress, userInfo.getUserID());
    }

    public void addAuth(String ipAddress, String user) {
        if(log.isDebugEnabled()) {
            log.debug("add auth: ip=" + ipAddress + ", user=" + user);
        }
        // Overwrites any previous user or empty marker for this IP.
        authenticatedUsers.put(ipAddress, user);

        // Login handlers run before the sockets are signalled.
        handleOnLogin(ipAddress);
        signal(ipAddress);
    }

    public void disableAuth(String ipAddress) {
        if(log.isDebugEnabled()) {
            log.debug("disable auth: ip=" + ipAddress);
        }
        authenticatedUsers.put(ipAddress, ""); // empty value marks the IP as disabled, so hasAuth does not query the auth service again
        handleOnLogout(ipAddress);
        signal(ipAddress);
    }

    public void removeAuth(String ipAddress) {
        Session session = Session.getCurrent();
        // The cookies are blanked only when a current session exists.
        if(session != null) {
            session.setSecureCookie(KShieldAuth.KSHIELD_AUTH, "");
            session.setSecureCookie(KShieldAuth.USER_HOSTNAME, "");
            session.setSecureCookie(KShieldAuth.TWO_FACTOR_AUTH, "");
        }
        // A null IP means remove everything: all records are cleared and every IP with registered
        // sockets is signalled.
        if(ipAddress != null) {
            if(log.isDebugEnabled()) {
                log.debug("remove auth: ip=" + ipAddress);
            }
            // Removing the key rather than storing the empty marker makes the next hasAuth for
            // this IP query the authentication service again.
            authenticatedUsers.remove(ipAddress);
            signal(ipAddress);
        } else {
            log.debug("remove all auth");
            authenticatedUsers.clear();
            for(String addr : sockets.keySet()) {
                signal(addr);
            }
        }
    }

    public void registerOnLoginHandler(ChangeHandler handler) {
        onLogin.add(handler);
    }

    public void registerOnLogoutHandler(ChangeHandler handler) {
        onLogout.add(handler);
    }

    private void signal(String ipAddress) {
        Collection<PollEndpoint> list = sockets.get(ipAddress);

        signal(list);
    }

    private void signal(Collection<PollEndpoint> list) {
        if(list != null) {
            for(PollEndpoint ws : list) {
                // Inactive endpoints are skipped but stay in the list.
                if(ws.isActive()) {
                    if(log.isDebugEnabled()) {
                        log.debug("signalling WebSocket (" + ws + ")");
                    }
                    ws.signal();
                }
            }
        }
    }

    /**
     * Example: for an unknown IP, if the service returns user u1, addAuth stores it, handlers run
     * and sockets are signalled. hasAuth(ip, "u1") is then true and hasAuth(ip, "u2") false. If
     * the service returns nothing, the empty marker makes every call false.
     */
    public boolean hasAuth(String ipAddress, String user) {
        String userID = authenticatedUsers.get(ipAddress);

        /* Unknown IP: ask the authentication service */
        if(userID == null) {
            UserInfo userInfo = authService.createUserInfo(ipAddress);

            if(userInfo != null && userInfo.getUserID() != null) {
                if(log.isDebugEnabled()) {
                    log.debug("kshield auth changed: add ip=" + ipAddress + ", user=" + userInfo.getUserID());
                }
                addAuth(ipAddress, userInfo.getUserID());
                userID = userInfo.getUserID();
            } else {
                if(log.isDebugEnabled()) {
                    log.debug("kshield auth changed: remove ip=" + ipAddress);
                }
                disableAuth(ipAddress); /* unlike removeAuth, leaves the session cookies untouched */
            }
        }

        // With a null user, any non-blank record counts. The empty marker never matches, because a
        // non-null user is compared with equals and a null user is tested with isNotBlank.
        return user != null ? user.equals(userID) : ValueUtil.isNotBlank(userID);
    }

    private void handleOnLogin(String ipAddress) {
        for(ChangeHandler handler : onLogin) {
            handler.handle(ipAddress);
        }
    }

    private void handleOnLogout(String ipAddress) {
        for(ChangeHandler handler : onLogout) {
            handler.handle(ipAddress);
        }
    }

    public void addSocket(String ipAddress, PollEndpoint ws) {
        if(log.isDebugEnabled()) {
            log.debug("adding WebSocket (" + ws + ") for ipAddress=" + ipAddress);
        }
        Collection<PollEndpoint> list = sockets.get(ipAddress);
        if(list == null) {
            list = new CopyOnWriteArrayList<PollEndpoint>();
            // putIfAbsent settles a race between two registrations for the same IP: the list
            // stored first is used, so no endpoint is lost.
            Collection<PollEndpoint> origList = sockets.putIfAbsent(ipAddress, list);
            if(origList != null) {
                list = origList;
            }
        }
        list.add(ws);
    }

    public void removeSocket(String ipAddress, PollEndpoint ws) {
        if(log.isDebugEnabled()) {
            log.debug("removing WebSocket (" + ws + ") for ipAddress=" + ipAddress);
        }
        Collection<PollEndpoint> list = sockets.get(ipAddress);
        if(list != null) {
            list.remove(ws);
        }
    }

    /**
     * storedUserID blank gives LOGIN if any auth exists for the IP, else OFF. Stored ID set but
     * cookie blank gives AUTH without calling hasAuth. Both set gives LOGIN when the IP's record
     * equals the cookie user, else LOGOUT. Either hasAuth path may query the authentication
     * service.
     */
    public String poll(String ipAddress, String storedUserID, String cookieUserID) {
        if(log.isDebugEnabled()) {
            log.debug("poll: " + ipAddress);
        }
        String result;
        if(ValueUtil.isNotBlank(storedUserID)) {
            if(ValueUtil.isNotBlank(cookieUserID)) {
                if(hasAuth(ipAddress, cookieUserID)) {
                    result = "LOGIN";
                } else {
                    result = "LOGOUT";
                }
            } else {
                result = "AUTH";
            }
        } else {
            if(hasAuth(ipAddress, null)) { /* no user given: any auth for this IP counts */
                result = "LOGIN";
            } else {
                result = "OFF";
            }
        }
        return result;
    }
}
