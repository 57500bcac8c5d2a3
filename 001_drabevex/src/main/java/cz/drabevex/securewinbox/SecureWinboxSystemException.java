/*
 * Checked exception that holds one of the four error categories declared below. It can also hold
 * the result code of a wrapped LDAPException and a set of subjects added afterwards.
 */
package cz.drabevex.securewinbox;

import com.novell.ldap.LDAPException;

import java.util.Set;

public class SecureWinboxSystemException extends Exception {

  public static final int IO_ERROR = 1;
  public static final int BIND_ERROR = 2;
  public static final int LDAP_ERROR = 3;
  public static final int LDAP_NO_SUCH_OBJECT = 4;
  private int errorCode;
  /**
   * Stays 0 unless the LDAPException constructor was used. An LDAPException passed as a plain
   * Exception reaches the other constructor, so its code is not recorded.
   */
  private int ldapResultCode = 0;

  private Set<String> subjects;

  public SecureWinboxSystemException(int errorCode, Exception e) {
    super(e);
    this.errorCode = errorCode;
  }

  public SecureWinboxSystemException(int errorCode) {
    this.errorCode = errorCode; 
  }

  public SecureWinboxSystemException(int errorCode, LDAPException e) {
    super(e);
    this.errorCode = errorCode;
    ldapResultCode = e.getResultCode();
  }

  public int getErrorCode() {
    return errorCode;
  }
  
  public int getLDAPResultCode()
  {
    return ldapResultCode;
  }

  public Set<String> getSubjects() {
    return subjects;
  }

  /**
   * Returns this so the call can be chained inside a throw expression.
   */
  public SecureWinboxSystemException setSubjects(Set<String> subjects) {
    this.subjects = subjects;
    return this;
  }

}
