/*
 * Base for JSON API resources: subclasses put values into a per-instance result map that starts
 * with the message bundle, and jsonResult serializes the map with Jackson. It validates submitted
 * forms against Config definitions and resolves and caches the session's user. It reads
 * SAB-Access-Code from a header or form body after rejecting the obsolete SWB-Access-Code name.
 * Request handling runs inside a database transaction when the concrete resource implements
 * Transactional.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.FormValidationException;
import cz.drabevex.securewinbox.ex.MissingParamException;
import cz.drabevex.securewinbox.ex.ObsoleteApiAttrException;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.UserContext;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.text.Collator;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.jooq.Configuration;
import org.restlet.data.Form;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

public class APIResourceBase extends ServerResourceBase {

    @Resource
    private LocaleProvider localeProvider;

        @Resource
        protected UserService userService;

    @Resource
    protected BoxService boxService;
    /**
     * jOOQ configuration passed to Transaction.transaction for Transactional resources.
     */
    @Resource
    protected Configuration  configuration;

    /**
     * Each resource instance has its own map; a repeated key overwrites the earlier value.
     */
    private final Map<String,Object> result = new HashMap<>();

	private User currentUser;

    public APIResourceBase() {
        // Every JSON result therefore carries the messages under "msg".
        putResult("msg", messages.getMessages());
    }

    protected final void putResult(String key, Object o) {
        result.put(key, o);
    }

    protected void validateForm(Config form, Representation entity) throws AppException {
        validateForm(form, ResourceUtil.getFormKey(form), entity);
    }

    protected void validateForm(Config form, Map<String, Object> values) throws AppException {
        validateForm(form, ResourceUtil.getFormKey(form), new ConfigValues(form, values));
    }

    protected void validateForm(Config form, String sectionId, Representation entity) throws AppException {
        form.init();
        ConfigValues values = ResourceUtil.formValues(entity, form);
        validateForm(form, sectionId, values);
    }

    protected void validateForm(Config form, String sectionId, ConfigValues values) throws AppException {
        try {
            // Values are stored with set only after validate succeeds; a failed validation raises
            // FormValidationException, and a ConfigValueException from either step becomes
            // AppValidationException.
            if (!form.validate(sectionId, values, messages)) {
                throw new FormValidationException();
            }
            form.set(sectionId, values, messages);
        } catch (ConfigValueException e) {
            throw new AppValidationException(e);
        }
    }

    protected Collator collator() {
        // A new Collator is created on each call, for the locale the locale provider reports for
        // the current request.
        return Collator.getInstance(localeProvider.getCurrentLocale());
    }

	/**
	 * Resolved once per resource instance and then cached; throws IllegalStateException when no
	 * user is found, so currentUserId fails the same way.
	 */
	protected User currentUser() {
		if(currentUser==null) {
			currentUser = UserContext.currentUser();
			if (currentUser==null) {
				throw new IllegalStateException("Cannot find any valid current user for current session");
			}
		}
		return currentUser;
	}

	protected Integer currentUserId() {
		return currentUser().getId();
	}

	protected void updateWhiteBoxesStatus() {
		// The same user is passed to every check; results go under fixed keys of the JSON result,
		// including the domain's officer quorum as whiteboxAdminThreshold.
		User cu = currentUser();
		putResult("validWhiteAdmins", userService.hasValidWhiteAdmins(cu));
		putResult("insufficientWhiteAdmins", userService.isOfficerCountBelowQuorum(cu));
		putResult("newWhiteAdmins", userService.shouldReinitializeOfficers(cu));
		putResult("needNewWhiteAdmins",  userService.isOfficerCountBelowMinimum(cu));
		putResult("reactivateWhiteBoxes",  userService.whiteBoxesNeedReactivation(cu));
		putResult("recoverUserWhiteBox", userService.whiteBoxRecoveryRequired(cu));
		putResult("reactivateUserWhiteBox", userService.shouldReactivateWhiteBox(cu));
		putResult("whiteboxAdminThreshold", userService.getUserDomain(cu).getOfficerQuorum());
	}

    @Override
    protected Representation doNegotiatedHandle() throws ResourceException {
        // Implementing Transactional wraps the whole negotiated handling in one transaction on the
        // injected configuration.
        if(this instanceof Transactional) {
            return Transaction.transaction(configuration, () -> super.doNegotiatedHandle());
        }
        return super.doNegotiatedHandle();
    }

    protected Representation jsonResult() {
        return new JacksonRepresentation(result);
    }

    protected final  String accessCodeHeader() throws MissingParamException {
        checkObsoleteAccessCodeHeader();
        // The header is read without a default here, unlike the methods below.
        return ResourceUtil.stringHeader(getRequest(), "SAB-Access-Code");
    }

    protected final AccessCode<User> getOptionalRequestAccessCode() {
    	checkObsoleteAccessCodeHeader();
    	// The raw header value is used, null when absent, with no trimming.
    	String accessCode = ResourceUtil.stringHeader(getRequest(), "SAB-Access-Code", null);
    	return new AccessCode<>(currentUser(), accessCode);
    }

    protected final AccessCode<User> getRequestAccessCode() {
        checkObsoleteAccessCodeHeader();
        String accessCode = ResourceUtil.stringHeader(getRequest(), "SAB-Access-Code", null);
        // Trimmed through ValueUtil.trimToEmpty before the access code is built, unlike the
        // optional variant.
        return new AccessCode<>(currentUser(), ValueUtil.trimToEmpty(accessCode));
    }

    protected final AccessCode<User> getRequestAccessCode(Representation entity) {
        // Reads the code from the request body's form parameters instead of a header, with the
        // same obsolete-name check first.
        Form form = new Form(entity);
        checkObsoleteAccessCodeParam(form);
        String accessCode = ResourceUtil.stringParam(form,"SAB-Access-Code", null);
        return new AccessCode<>(currentUser(), ValueUtil.trimToEmpty(accessCode));
    }

    private void checkObsoleteAccessCodeHeader() {
        // A non-blank value under the old name raises ObsoleteApiAttrException before the current
        // name is read, so such clients get an error instead of being treated as sending no code.
        if(ValueUtil.isNotBlank(ResourceUtil.stringHeader(getRequest(), "SWB-Access-Code", null))) {
            throw new ObsoleteApiAttrException("SWB-Access-Code");
        }
    }

    private void checkObsoleteAccessCodeParam(Form form) {
        if(ValueUtil.isNotBlank(ResourceUtil.stringParam(form, "SWB-Access-Code", null))) {
            throw new ObsoleteApiAttrException("SWB-Access-Code");
        }
    }

    /**
     * The user's roles are those of the session (see Session), which the enroler fills at login.
     */
    @Override
    public boolean isInRole(String roleName) {
        // Same Session role check as MenuEntry.isVisible, so menu visibility and resource role
        // checks read one source.
        return Session.getCurrent().hasRole(roleName);
    }
}
