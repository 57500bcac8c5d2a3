/*
 * Defines the file record form on top of BaseRecord's shared section: an encrypted file attachment
 * field with upload and download URIs, and an encrypted free-text note. init() runs once both
 * fields and the note length check are registered.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.securewinbox.config.validators.FormFieldLengthValidator;
import cz.drabevex.securewinbox.utils.FormUtil;

public class FileRecord extends BaseRecord {
  
  public static final String SEC_FILE = "file";
  public static final String SEC_NOTE = "sec-note";
  
  public FileRecord() {
    super("file.");
    
    section.add(SEC_FILE, ATTACHEMENT_FILE_PROVIDER)
      .set("encrypted", true)
      .set("uri", "../safe/records/{{id}}/upload/file")
      .set("downloadUri", "../safe/records/{{id}}/download/file")
      .set("downloadLabel", "m:file.download.label");
    
    section.add(SEC_NOTE, "").set("encrypted", true).setEditorType("TextArea").setEditorAttrs(FormUtil.DEFAULT_TEXT_AREA_ATTRS);
    // Notes here may run to 2000 characters.
    section.addValidator(new FormFieldLengthValidator(SEC_NOTE, 0, 2000));
    
    init();
  }
}
