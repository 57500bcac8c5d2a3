/*
 * Exception for an empty or missing access code, treated as one kind of
 * InvalidAccessCodeException.
 */
package cz.drabevex.passwords.core.ex;

/**
 * Empty user access code exception
 * 
 */
public class EmptyAccessCodeException extends InvalidAccessCodeException {

  private static final long serialVersionUID = 2809535556052298927L;

  private final static String MESSAGE_LOC = "m:AccessCodeValidator.missing";
  private final static String MESSAGE = "empty or missing access code";
  
  /**
   * Takes no arguments and always passes the same message key and text to the parent.
   */
  public EmptyAccessCodeException (){
    super(MESSAGE_LOC, MESSAGE);
  }
}
