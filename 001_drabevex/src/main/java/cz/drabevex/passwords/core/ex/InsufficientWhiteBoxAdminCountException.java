/*
 * Passwords error with a fixed key and text for too few security officers. WhiteAdminRepository
 * declares it on public-info lookups and on checkWhiteBoxes.
 */
package cz.drabevex.passwords.core.ex;

public class InsufficientWhiteBoxAdminCountException extends PasswordsException {
	private static final long serialVersionUID = 1702788161912803602L;
	private final static String MESSAGE_LOC = "m:errors.insufficient.white.admin.count";
	private final static String MESSAGE = "Insufficient Security Officers count";

	
	public InsufficientWhiteBoxAdminCountException() {
		super(MESSAGE_LOC, MESSAGE);
	}
}
