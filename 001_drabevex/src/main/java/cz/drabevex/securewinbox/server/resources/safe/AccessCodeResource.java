/*
 * Sets up, changes or resets the current user's access code through the shared form workflow. The
 * "op" request attribute is read twice: once in createForm, to build the form for that operation,
 * and again in doProcessForm, to pick the user service call. createBean copies the old code, when
 * the form has that field, and the new code into AccessCodeData. Each operation that succeeds
 * writes its own audit event and success message; any other op value is rejected.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.config.Config;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.forms.AccessCodeForm;
import cz.drabevex.securewinbox.server.resources.AbstractFormResource;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class AccessCodeResource extends AbstractFormResource<AccessCodeResource.AccessCodeData> {

    @Resource
    private Config config;

    @Resource
    private AuditService auditService;

    @Override
    protected void doProcessForm(Config form, AccessCodeData accessCode) throws AppException {
        // This has to match the op used in createForm, because the form built for one operation is
        // validated and then handled by the matching branch below.
        String op = ResourceUtil.stringAttr(getRequest(), "op");
        User cu = currentUser();
        switch (op) {
            case "reset":
                // A reset uses only the new code, and the old one is not checked.
                userService.resetAccessCode(cu, accessCode.getNewValue());
                auditService.audit(AuditEventSafe.RESET_ACCESS_CODE);
                messages.addSuccess("m:safe.accesscode.reseted");
                // After a reset, a user in the white admin role also has the white boxes' status
                // updated.
                if (SwbRole.isWhiteAdmin(currentUser())) {
                    updateWhiteBoxesStatus();
                }
                break;
            case "change":
                // A change sends both the old and the new code, so the user service can check the
                // old one.
                userService.updateAccessCode(cu, accessCode.getOriginal(), accessCode.getNewValue());
                auditService.audit(AuditEventSafe.CHANGE_ACCESS_CODE);
                messages.addSuccess("m:safe.accesscode.changed");
                break;
            case "new":
                userService.setAccessCode(cu, accessCode.getNewValue());
                auditService.audit(AuditEventSafe.INIT_ACCESS_CODE);
                messages.addSuccess("m:safe.accesscode.initialized");
                break;
            default:
                throw new InvalidAttributeException("Invalid access code action, must be one of ('new','change','reset')", "type");
        }
    }

    @Override
    protected AccessCodeData createBean(Config form) {
        AccessCodeData accessCode = new AccessCodeData();
        // The "accesscode" field is present only on some form variants, so without this check the
        // original stays null.
        if (form.getValue("accesscode") != null) {
            accessCode.setOriginal(form.get("accesscode"));
        }
        accessCode.setNewValue(form.get("accesscode_new"));
        return accessCode;
    }

    @Override
    protected Config createForm(Map<String, Object> data) throws AppException {
        String op = ResourceUtil.stringAttr(getRequest(), "op");
        return new AccessCodeForm(config, op);
    }

    /**
     * Holds the values between createBean and doProcessForm for one request; original stays null
     * when the form has no old-code field.
     */
    protected static class AccessCodeData {

        private String original;

        private String newValue;

        public String getOriginal() {
            return original;
        }

        public void setOriginal(String accessCode) {
            this.original = accessCode;
        }

        public String getNewValue() {
            return newValue;
        }

        public void setNewValue(String newAccessCode) {
            this.newValue = newAccessCode;
        }

    }

}
