/*
 * Exception for when no safebox can be found for an account.
 */
package cz.drabevex.passwords.core.ex;

/**
 * Safebox for account not found
 * 
 */
public class SafeBoxNotFoundException extends PasswordsException {

  private static final long serialVersionUID = 4215756616731652755L;

  private final static String MESSAGE_LOC = "m:errors.invalid.safebox";
  private final static String MESSAGE = "cannot find safebox for account";
  
  /**
   * Takes no arguments and always passes the same message key and English text to
   * PasswordsException.
   */
  public SafeBoxNotFoundException (){
    super(MESSAGE_LOC, MESSAGE);
  }

}
