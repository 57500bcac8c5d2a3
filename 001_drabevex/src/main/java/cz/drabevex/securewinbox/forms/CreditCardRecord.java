/*
 * Credit card form under prefix "ccard.": number, expiration, CVV, PIN and a secure note, all
 * flagged "encrypted" so hideEncryptedFields hides them. CVV and PIN are also secret; number, CVV
 * and PIN are limited to 64 characters and the note to 2000.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.securewinbox.config.validators.FormFieldLengthValidator;
import cz.drabevex.securewinbox.utils.FormUtil;

public class CreditCardRecord extends BaseRecord {
    public static final String NUMBER = "number";
    public static final String EXPIRATION = "expiration";
    public static final String CVV = "cvv";
    public static final String PIN = "pin";
    public static final String SEC_NOTE = "sec-note";

    public CreditCardRecord() {
        super("ccard.");

        section.add(NUMBER, "").set("encrypted", true);
        section.addValidator(new FormFieldLengthValidator(NUMBER, 0, 64));

        // Uses a Date editor and has no length validator, unlike the other fields here.
        section.add(EXPIRATION, "").set("encrypted", true).setEditorType("Date");

        section.add(CVV, "").setSecret().set("encrypted", true);
        section.addValidator(new FormFieldLengthValidator(CVV, 0, 64));

        section.add(PIN, "").setSecret().set("encrypted", true);
        section.addValidator(new FormFieldLengthValidator(PIN, 0, 64));

        section.add(SEC_NOTE, "").set("encrypted", true).setEditorType("TextArea").setEditorAttrs(FormUtil.DEFAULT_TEXT_AREA_ATTRS);
        section.addValidator(new FormFieldLengthValidator(SEC_NOTE, 0, 2000));

        init();
    }
}
