/*
 * Authenticates a user from a client certificate. The constructor loads an issuing certificate
 * only when both flags in the "kshield" config section are on. Certificate authentication checks
 * the client certificate against it, reads a UUID from a subject alternative name and a JSON
 * attributes object from a private extension, then hands both to the session step. That step looks
 * up the user, builds cookie credentials, enrols the client, sets the authentication cookies and
 * decides whether the two-factor cookie is set. The certificate path needs a current Session, a
 * current Application and a current Request.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.cert.CertificateVerificationException;
import cz.drabevex.libs.cert.CertificateVerifier;
import cz.drabevex.libs.cert.asn1.ASN1Parser;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.securewinbox.beans.AdditionalAttributes;
import cz.drabevex.securewinbox.cert.AuthCertInfo;
import cz.drabevex.securewinbox.cert.CertificateInfo;
import cz.drabevex.securewinbox.cert.SubjectAlternativeName;
import cz.drabevex.securewinbox.config.enums.KShieldCertSecondFactorMode;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppGenericException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.server.auth.SecureWinBoxCookieAuthenticator;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.CertificateFileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import kotlin.text.Charsets;

import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.ClientInfo;
import org.restlet.data.Cookie;
import org.restlet.data.CookieSetting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link KShieldCertLoginService}.
 */
public class KShieldCertLoginServiceImpl implements KShieldCertLoginService {
 
    private static final Logger log = LoggerFactory.getLogger(KShieldCertLoginServiceImpl.class);
    private final X509Certificate apiCert;
    private final UserService userService;
    /**
     * OID of the certificate extension that carries the JSON additional attributes read in
     * parseAdditionalAttributes.
     */
    public static final String PRIVATE_ENTERPRISE_TDP_OID_KS_EXTENSION = "1.3.6.1.4.1.46993.2.1";

    public KShieldCertLoginServiceImpl(UserService userService, Config config, FilePathProvider pathProvider) throws AppGenericException {
        ConfigSection kShieldConfig = config.getSection("kshield");
        this.userService = userService;
        // Both flags must be true; otherwise apiCert stays null and every certificate
        // authentication call is rejected with a CertificateVerificationException.
        if (kShieldConfig.getBoolean("kshieldEnabled") && kShieldConfig.getBoolean("apiCertAuthEnabled")) {
            String certificateName = kShieldConfig.get("apiCert");
			// The file name from the "apiCert" key is resolved under files/kshield/apiCert/ by the
			// path provider; try-with-resources closes the stream on both success and failure.
			try (FileInputStream fis = new FileInputStream(pathProvider.getPath("files/kshield/apiCert/" + certificateName))) {
                apiCert = CertificateFileUtils.loadX509Certificate(fis);			         
			} catch (IOException | CertificateException e) {
				// Read or parse errors abort construction instead of leaving apiCert null, so a
				// configured but unreadable certificate never silently disables the feature.
				throw new AppGenericException("Error reading KeyShield SSO API certificate!", e);
			}
        } else {
        	apiCert = null;
        }
    }

    /**
     * Turns both verifier failures and general security failures into a single
     * CertificateVerificationException, so callers only handle one type; the underlying message is
     * logged only at debug level.
     */
    private void verifyAPICert(X509Certificate authCert) throws CertificateVerificationException {
        try {
            CertificateVerifier.verify(authCert, apiCert);			         
        } catch (CertificateVerificationException | GeneralSecurityException e) {
            log.debug("Failed to verify user authentication certificate: " + e.getMessage(), e);
            throw new CertificateVerificationException("Failed to verify user authentication certificate!", e);
		}
    }

    @Override
    public void authenticate(X509Certificate authCert, Request request, Response response) throws CertificateVerificationException {
        // Verification runs before any parsing, so UUID and attribute data are read only from
        // certificates that passed the check against apiCert.
        if (apiCert != null) {
        	//Verify KSHIELD certificate
			verifyAPICert(authCert);
			//Parse UUID
			String uuid = parseUUID(authCert);
			//Parse additional attributes
			AdditionalAttributes additionalAttributes = parseAdditionalAttributes(authCert);
			//Do authentication
			authenticate(request, response, uuid, additionalAttributes);
        } else {
            throw new CertificateVerificationException("API Certificate Authentication is not enabled!");
        }
    }
    
    /**
     * getExtensionValue returns the DER OCTET STRING that wraps the extension's own value, which
     * is why the parser unwraps twice before decoding the text as UTF-8 JSON.
     */
    private AdditionalAttributes parseAdditionalAttributes (X509Certificate authCert) 
    		throws CertificateVerificationException {
    	//Get extension value
    	byte[] attributeBytes = authCert.getExtensionValue(PRIVATE_ENTERPRISE_TDP_OID_KS_EXTENSION);
    	//Parsed as:
    	// - An octet string, containing an octet string, containing
    	//   a UTF-8 JSON encoded string
    	try {
    		attributeBytes = ASN1Parser.parse(
    				ASN1Parser.parse(attributeBytes).getBytes()
    		).getBytes();    		
    	} catch (IOException ex) {
    		// The IOException is not attached as the cause, so its detail is lost here.
    		throw new CertificateVerificationException("API Certificate Authentication failed to parse "
    				+ "additional certificate attributes!");
    	}
    	String attributeStr = new String(attributeBytes, Charsets.UTF_8);
    	return JsonUtils.parseObjectValue(attributeStr, AdditionalAttributes.class);
    }
    
	/**
	 * Session half of the login, also callable directly once a UUID and attributes are known; an
	 * unknown UUID ends in AppRuntimeException before any credentials or cookies are touched.
	 */
	public void authenticate(Request request, Response response, String uuid, 
			AdditionalAttributes additionalAttributes) {
		User user = userService.getByUuid(uuid);
		// Assumes the current Restlet Application implements SessionAuthenticatorService; any
		// other application type fails this cast with a ClassCastException.
		SecureWinBoxCookieAuthenticator cookieAuthenticator = ((SessionAuthenticatorService)
				Application.getCurrent()).getCookieAuthenticator();
        if (user == null) {
               throw new AppRuntimeException("No user with uuid='" + uuid + "' found!");
        }        
        String domainUID = userService.formatDomainUID(user);
        
        // Format the authentication cookie in accordance with authenticator configuration
        Session session = Session.getCurrent();
        ChallengeResponse credentials = new ChallengeResponse (
        		ChallengeScheme.HTTP_COOKIE);
        credentials.setTimeIssued(System.currentTimeMillis());
        // Fixed secret that marks these cookie credentials as issued by certificate login rather
        // than by a password check.
        credentials.setSecret("AUTHORIZED_BY_KSHIELD_USERCERT");
        credentials.setIdentifier(domainUID);
        // The opaque field carries a newly created session id from the current session's security,
        // tying the cookie to a fresh session.
        credentials.setOpaque(session.getSessionSecurity().createSessionId());
        request.setChallengeResponse(credentials);
        
        // Set the authentication cookie
        try {
        	// Existing session cookies are cleared before enrolment so values from an earlier
        	// login do not carry over.
        	Session.clearSessionCookies(request);
        	
        	// Enrole the user            
            ClientInfo clientInfo = request.getClientInfo();
            
            if (clientInfo == null) {
                throw new IllegalStateException("Missing ClientInfo in Request object!");
            }
            clientInfo.setAuthenticated(true);
            clientInfo.setUser(new org.restlet.security.User(domainUID));
            request.setChallengeResponse(credentials);
			cookieAuthenticator.getEnroler().enrole(clientInfo);
    			                
			cookieAuthenticator.setAuthenticatedCookie(
					request, response);
			// Clearing challenge requests keeps the response from asking the client for
			// credentials after a successful login.
			response.getChallengeRequests().clear();
            
            SessionSecurity ss = Session.getCurrent().getSessionSecurity();
			
			Cookie cookie = new Cookie(cookieAuthenticator.getCookieName(), 
	        		cookieAuthenticator.formatExternalCredentials(credentials));

	        // The cookie is also added to the request so processing later in this same request
	        // sees the new credentials.
	        request.getCookies().add(cookie);
	        // All cookie settings get the secure flag only when the request arrived over a
	        // confidential connection.
	        if (request.isConfidential()) {
	            for (CookieSetting s : response.getCookieSettings()) {
	                s.setSecure(true);
	            }
	        }
	        
	        // The UUID and groupMembership cookies are copied into the response through
	        // AuthUtil.copyCookie, using names resolved by the session security.
	        AuthUtil.copyCookie(response, ss.getCookieName("UUID"));
	        AuthUtil.copyCookie(response, ss.getCookieName("groupMembership"));
	        
	        applyCertificateSecondFactorMode(response, user, additionalAttributes);
	        
			//Authentication performed
			request.getAttributes().put("cz.drabevex.login", Boolean.TRUE);
			log.debug("KeyShield SSO certificate authentication: authenticated user '{}'", user.getUsername());
            log.info("User '{}' authenticated from {} using authentication certificate.",
                    userService.formatDomainUID(user),
                    Request.getCurrent().getClientInfo().getUpstreamAddress());			
		} catch (GeneralSecurityException e) {
            log.error("KeyShield SSO certificate authentication: failed to set auth cookie!", e);
            // The GeneralSecurityException is logged above but not passed on as the cause of this
            // exception.
            throw new AppRuntimeException("KeyShield SSO certificate authentication: failed to set auth cookie!");
        }
        
	}
	
	/**
	 * Sets the TWO_FACTOR_AUTH cookie only when the user's mode is NOT_REQUIRED, or when it is
	 * RESPECT_HWTOKEN and the certificate attributes report a hardware token. For example,
	 * RESPECT_HWTOKEN with hwTokenPresent false sets no cookie, and any other mode never sets it
	 * here.
	 */
	private void applyCertificateSecondFactorMode(Response response, User user, AdditionalAttributes additionalAttributes) {
        KShieldCertSecondFactorMode cert2FAMode = userService.getKShieldCertSecondFactorMode(user.getId());
        if (cert2FAMode == KShieldCertSecondFactorMode.NOT_REQUIRED ||
				(cert2FAMode == KShieldCertSecondFactorMode.RESPECT_HWTOKEN &&
				additionalAttributes.isHwTokenPresent())) {
			Session.getCurrent().setSecureCookie(response, "TWO_FACTOR_AUTH", user.getId().toString());
		}
    }
    
    /**
     * Scans all subject alternative names and keeps the value of each OTHER-type name whose OID
     * equals AuthCertInfo.DS_OID_UUID. If several match, the last one wins; if none match, null is
     * returned.
     */
    private String parseUUID(X509Certificate authCert) {
        String ret = null;
        CertificateInfo info = new CertificateInfo("authCert", authCert, false);
        for (SubjectAlternativeName san : info.getAltNames()) {
            switch (san.getType()) {
            case "OTHER":
                if (AuthCertInfo.DS_OID_UUID.equals(san.getOid())) {
                    ret = san.getValue();
                }
            }
        }
        return ret;
    }

}
