/*
 * Base form for safe records. The constructor builds one section with two fieldsets:
 * identification fields (stealth id, parent, owner and template, required name, then server,
 * login, description, tags, pattern, note and launcher) and a secure fieldset that the shown
 * subclasses fill before calling init(). bindAccount copies the form into a SafeAccount, populate
 * copies an account and its tags back, and populateAttributes sets template-specific extras.
 * hideEncryptedFields turns the form into a view without secret values.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.FileProvider;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.ValidatorChain;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.config.validators.FormFieldLengthValidator;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.types.LauncherType;
import cz.drabevex.securewinbox.utils.FormUtil;

import java.util.Collection;
import java.util.Map;

import static cz.drabevex.securewinbox.forms.AccountForm.DESCRIPTION;
import static cz.drabevex.securewinbox.forms.AccountForm.ID;
import static cz.drabevex.securewinbox.forms.AccountForm.LAUNCHER_TYPE;
import static cz.drabevex.securewinbox.forms.AccountForm.LOGIN_NAME;
import static cz.drabevex.securewinbox.forms.AccountForm.NAME;
import static cz.drabevex.securewinbox.forms.AccountForm.NOTE;
import static cz.drabevex.securewinbox.forms.AccountForm.OWNER_ID;
import static cz.drabevex.securewinbox.forms.AccountForm.PARENT_ID;
import static cz.drabevex.securewinbox.forms.AccountForm.PASSWORD_PATTERN;
import static cz.drabevex.securewinbox.forms.AccountForm.SERVER_ADDRESS;
import static cz.drabevex.securewinbox.forms.AccountForm.TAGS;
import static cz.drabevex.securewinbox.forms.AccountForm.TEMPLATE;

public class BaseRecord extends Config {
    public static final String SECTION_NAME = "default";

    /**
     * Initialized after super(key) but before the constructor body, so the steps below and in
     * subclasses can use it.
     */
    protected final ConfigSection section = newSection(SECTION_NAME);

    public BaseRecord(String key) {
        super(key);

        section.addFieldSet("m:safe.rec.ident");
        // Defaults to 0, which bindAccount reads as a new record.
        section.add(ID, 0).setOptional().setFieldClass("stealth");
        section.add(PARENT_ID, 0).setOptional().setFieldClass("stealth");
        section.add(OWNER_ID, 0).setOptional().setFieldClass("stealth");
        section.add(TEMPLATE).setOptional().setFieldClass("stealth");
        section.addValidator(new FormFieldLengthValidator(TEMPLATE, 0, 64));

        // The chain below rejects empty text and limits length to 1..255.
        section.add(NAME).setRequired();
        section.addValidator(new ValidatorChain(new ConfigValidator[]{
            new NonEmptyStringValidator(NAME, "m:field.is.required"),
            new FormFieldLengthValidator(NAME, 1, 255)}));

        // Hidden by default; AccountRecord displays it, CertificateRecord and CreditCardRecord
        // leave it hidden.
        section.add(SERVER_ADDRESS, "").setHidden().setOptional();
        section.addValidator(new FormFieldLengthValidator(SERVER_ADDRESS, 0, 1000));

        section.add(LOGIN_NAME, "").setHidden().setOptional();
        section.addValidator(new FormFieldLengthValidator(LOGIN_NAME, 0, 255));

        section.add(DESCRIPTION, "");
        section.addValidator(new FormFieldLengthValidator(DESCRIPTION, 0, 2000));

        section.add(TAGS, "").setEditorType("AutoCompleteText")
            .set("url", "../safe/tags?term=").set("field", "tags")
            .setExample("m:account.tags.field.placeholder");

        section.add(PASSWORD_PATTERN).setHidden().setOptional().setDescription("m:cfg.pattern.desc");
        section.addValidator(new FormFieldLengthValidator(PASSWORD_PATTERN, 0, 255));

        section.add(NOTE, "").setEditorType("TextArea").setEditorAttrs(FormUtil.DEFAULT_TEXT_AREA_ATTRS);
        section.addValidator(new FormFieldLengthValidator(NOTE, 0, 2000));

        // Defaults to NONE, the same fallback bindAccount uses when reading it.
        section.add(LAUNCHER_TYPE, LauncherType.NONE).setHidden().setOptional();

        // Opened last so fields that subclasses add after super(...) fall under it;
        // hideEncryptedFields removes it as fieldset index 1.
        section.addFieldSet("m:safe.rec.secure");
    }

    /**
     * For id 0 the parent and owner come from the form and no id is set; for any other id only the
     * id is set, so parent and owner stay as they were.
     */
    public void bindAccount(SafeAccount account) {
        Integer id = getInt(ID);
        if (ValueUtil.isZero(id)) {
            account.setParentId(getInt(PARENT_ID));
            account.setOwnerUserId(getInt(OWNER_ID));
        } else {
            account.setId(id);
        }

        account.setTemplate(get(TEMPLATE));
        account.setName(get(NAME));
        account.setServerAddress(get(SERVER_ADDRESS));
        account.setLogin(get(LOGIN_NAME));
        account.setLauncher(getEnum(LAUNCHER_TYPE, LauncherType.NONE));
        account.setDescription(get(DESCRIPTION));
        String tags = get(TAGS);
        account.parseTags(tags);
        // Blank patterns are stored as null, e.g. "  " becomes null rather than an empty string.
        String pattern = ValueUtil.trimToNull(get(PASSWORD_PATTERN));
        account.setPasswordPattern(pattern);
        account.setNote(get(NOTE));
    }

    /**
     * getId() must be non-null because its toString() is called; tags are joined with ',' into one
     * value, and parent and owner are not written.
     */
    public void populate(SafeAccount account, Collection<String> tags)
            throws ConfigValueException {
        set(ID, account.getId().toString());
        set(TEMPLATE, account.getTemplate());
        set(NAME, account.getName());
        set(SERVER_ADDRESS, account.getServerAddress());
        set(LOGIN_NAME, account.getLogin());
        set(LAUNCHER_TYPE, account.getLauncher());
        set(DESCRIPTION, account.getDescription());
        set(TAGS, Multivalue.make(tags, ','));
        set(PASSWORD_PATTERN, account.getPasswordPattern());
        set(NOTE, account.getNote());
    }

    /**
     * Use this method to initialize the value of a new record.
     */
    public void initNewForm() {
        // use this method to initialize the value of a new record
    }

    /**
     * this method can be override when some parameters need special parsing
     */
    public void populateAttributes(Map<String,String> attributes) throws ConfigValueException {
        // Each entry is written by its key, in the map's iteration order.
        for (Map.Entry<String,String> entry: attributes.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Removes fieldset 1, the secure one from the constructor, hides each value flagged
     * "encrypted", and then lets the subclass add the access-code request.
     */
    public void hideEncryptedFields() {
        section.getFieldSets().remove(1);
        for (ConfigValue val: section.getValues()) {
            if (val.is("encrypted")) {
                val.setHidden();
            }
        }
        addAcessCodeRequest();
    }

    /**
     * Appends a fieldset of type AccessCodeRequest; subclasses override this to change or skip the
     * step, as AccountRecord does.
     */
    protected void addAcessCodeRequest() {
        section.addFieldSet("accesscoderequest").setType("AccessCodeRequest");
    }

    /**
     * Shared provider for attachment fields; its exists check always returns true, so any file
     * name passes.
     */
    static final FileProvider ATTACHEMENT_FILE_PROVIDER = new AttachementFileProvider();

    private static final class AttachementFileProvider implements FileProvider {
        @Override
        public boolean exists(ConfigSection cs, String string) {
            return true;
        }
    }
}
