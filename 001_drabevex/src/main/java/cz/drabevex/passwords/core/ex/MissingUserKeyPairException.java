/*
 * Exception for a user whose key pair is missing.
 */
package cz.drabevex.passwords.core.ex;

/**
 * Missing user key pair
 * 
 */
public class MissingUserKeyPairException extends PasswordsException {

  private static final long serialVersionUID = 8646294286447956204L;

  private final static String MESSAGE_LOC = "m:AccessCodeValidator.invalid.user";
  private final static String MESSAGE = "missing user key pair";
  
  /**
   * Always passes fixed text, and a message key under the access code validator's invalid-user
   * entry, to PasswordsException.
   */
  public MissingUserKeyPairException (){
    super(MESSAGE_LOC, MESSAGE);
  }
}
