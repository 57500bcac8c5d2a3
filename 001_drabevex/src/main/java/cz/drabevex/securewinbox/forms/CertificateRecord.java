/*
 * Certificate form under prefix "cert.", adding alias, file, file password and a secure note after
 * BaseRecord's secure fieldset. Each is flagged "encrypted", so hideEncryptedFields hides all
 * four; alias and password are limited to 255 characters and the note to 2000.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.securewinbox.config.validators.FormFieldLengthValidator;
import cz.drabevex.securewinbox.utils.FormUtil;

public class CertificateRecord extends BaseRecord {
    public static final String SEC_ALIAS = "alias";
    public static final String SEC_FILE = "file";
    public static final String SEC_FILE_PASSWD = "filePassword";
    public static final String SEC_NOTE = "sec-note";

    public CertificateRecord() {
        super("cert.");

        section.add(SEC_ALIAS, "").set("encrypted", true);
        section.addValidator(new FormFieldLengthValidator(SEC_ALIAS, 0, 255));

        // Uses the shared provider, whose exists check always passes; no length validator applies
        // to this field.
        section.add(SEC_FILE, ATTACHEMENT_FILE_PROVIDER).set("encrypted", true)
                .set("uri", "../safe/records/{{id}}/upload/file")
                .set("downloadUri", "../safe/records/{{id}}/download/file")
                .set("downloadLabel", "m:file.download.label");

        section.add(SEC_FILE_PASSWD, "").setSecret().set("encrypted", true);
        section.addValidator(new FormFieldLengthValidator(SEC_FILE_PASSWD, 0, 255));

        section.add(SEC_NOTE, "").set("encrypted", true).setEditorType("TextArea").setEditorAttrs(FormUtil.DEFAULT_TEXT_AREA_ATTRS);
        section.addValidator(new FormFieldLengthValidator(SEC_NOTE, 0, 2000));

        init();
    }
}
