/*
 * Accepts a password only if its char array meets a minimum length and holds at least the given
 * counts of uppercase letters, lowercase letters and digits; the four limits are fixed at
 * construction and the getters return them.
 */
package cz.drabevex.passwords.manager;

import cz.drabevex.passwords.core.PasswordPolicy;

public class AlphabetPasswordPolicy implements PasswordPolicy {
	private final int minUpperCaseLetters;
	private final int minLowerCaseLetters;
	private final int minDigits;
	private final int minLength;

	/**
	 * The parameter order is length, upper, lower, digits, which differs from the field order.
	 */
	public AlphabetPasswordPolicy(int minLen, int minUpper, int minLower, int minDig) {
		this.minUpperCaseLetters = minUpper;
		this.minLowerCaseLetters = minLower;
		this.minDigits = minDig;
		this.minLength = minLen;
	}

	@Override
	public boolean accept(char[] password) {
		boolean result;
		if (password.length >= minLength) {
			int upperCaseLetters = 0;
			int lowerCaseLetters = 0;
			int numbers = 0;
			for (int i = 0; i < password.length; i++) {
				char chr = password[i];
				// Symbols and letters without case count toward the length only.
				if (Character.isLetter(chr)) {
					if (Character.isUpperCase(chr)) {
						upperCaseLetters++;
					}
					else if (Character.isLowerCase(chr)) {
						lowerCaseLetters++;
					}
				}
				else if (Character.isDigit(chr)) {
					numbers++;
				}
			}
			// Example with limits 3,1,1,1: for "Ab1", the length is 3, with one uppercase letter,
			// one lowercase letter and one digit, so it is accepted.
			result = ((numbers >= minDigits)
					&& (lowerCaseLetters >= minLowerCaseLetters)
					&& (upperCaseLetters >= minUpperCaseLetters));
		}
		else {
			result = false;
		}
		return result;
	}

	public int getMinLen() {
		return minLength;
	}

	public int getMinUpper() {
		return minUpperCaseLetters;
	}

	public int getMinLower() {
		return minLowerCaseLetters;
	}

	public int getMinDigits() {
		return minDigits;
	}
}
