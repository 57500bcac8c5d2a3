/*
 * Declares the safe box edit form: hidden id and parent id, the required name, a private flag, a
 * password generator pattern and the box type. Each field's validators are added next to it and
 * init() is called last. The name is checked twice through a validator chain: first for an empty
 * value, then for a length of 1 to 50.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.EnumValidator;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.PasswordGeneratorPatternValidator;
import cz.drabevex.libs.config.ValidatorChain;
import cz.drabevex.securewinbox.config.validators.FormFieldLengthValidator;
import cz.drabevex.securewinbox.db.types.BoxType;

public class SafeBoxForm extends Config {
  
  public static final String ID = "id";
  
  public static final String PARENT_ID = "parentId";
  
  public static final String NAME = "name";
  
  public static final String PRIVATE_BOX = "privateBox";
  
  public static final String PASSWORD_PATTERN = "passwordPattern";
  
  public static final String TYPE = "type";

  public SafeBoxForm() {
    ConfigSection sc = newSection("edit.form");
    // Id and parent id default to 0 and are optional, so a new top-level box can be submitted
    // without either.
    sc.add(ID, 0).setOptional().setFieldClass("stealth");
    sc.add(PARENT_ID, 0).setOptional().setFieldClass("stealth");
    sc.add(NAME).setRequired();
    sc.add(PRIVATE_BOX, false);
    sc.add(PASSWORD_PATTERN);
    sc.addValidator(new PasswordGeneratorPatternValidator(PASSWORD_PATTERN));
    sc.addValidator(new FormFieldLengthValidator(PASSWORD_PATTERN, 0, 255).unescape());
    sc.add(TYPE, BoxType.SAFEBOX);
    // The type defaults to BoxType.SAFEBOX and is checked against the BoxType enum.
    sc.addValidator(new EnumValidator(TYPE, BoxType.class));
    // Non-empty goes first so a blank name reports "m:field.is.required" rather than a length
    // error; names over 50 characters then fail the length check.
    sc.addValidator(new ValidatorChain(new ConfigValidator[] {
      new NonEmptyStringValidator(NAME, "m:field.is.required")
    , new FormFieldLengthValidator(NAME, 1, 50)}));
    init();
  }
  
}
