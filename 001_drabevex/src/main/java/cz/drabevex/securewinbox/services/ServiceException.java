package cz.drabevex.securewinbox.services;

import com.novell.ldap.LDAPException;

import java.util.Set;

/**
 * Exceptions thrown by managers.
 */
public class ServiceException extends Exception {
	public static final int		IO_ERROR = 1;
	public static final int		BIND_ERROR = 2;
	public static final int		LDAP_ERROR = 3;
	public static final int		LDAP_NO_SUCH_OBJECT = 4;
	public static final int		LDAP_NOT_CONFIGURED = 5;
	
	private int errorCode;
	/**
	 * Stays 0 unless the LDAPException constructor is used.
	 */
	private int ldapResultCode = 0;

	/**
	 * Null unless setSubjects is called.
	 */
	private Set<String> subjects;
	
	/**
	 * Constructor.
	 * @param errorCode type of the error
	 * @param e
	 */
	public ServiceException(int errorCode, Exception e) {
		super(e);
		this.errorCode = errorCode;
	}
	
	/**
	 * Constructor.
	 * @param errorCode
	 */
	public ServiceException(int errorCode) {
		this.errorCode = errorCode;
	}
	
	/**
	 * Constructor keeping the LDAP result code.
	 * @param errorCode
	 * @param e
	 */
	public ServiceException(int errorCode, LDAPException e) {
		super(e);
		this.errorCode = errorCode;
		this.ldapResultCode = e.getResultCode(); 
	}
	
	/**
	 * Get type of the error.
	 * @return
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Get result code from LDAP.
	 * @return
	 */
	public int getLDAPResultCode() {
		return ldapResultCode;
	}
	
	/**
	 * Get subjects the error refers to.
	 * @return
	 */
	public Set<String> getSubjects() {
		return subjects;
	}

	/**
	 * @param subjects
	 */
	public ServiceException setSubjects(Set<String> subjects) {
		// Returns this so it can be chained onto the constructor in a throw statement.
		this.subjects = subjects;
		return this;
	}
}
