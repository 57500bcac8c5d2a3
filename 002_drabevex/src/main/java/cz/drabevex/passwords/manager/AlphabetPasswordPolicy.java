/*
 * Accepts a password only when it reaches a minimum length and minimum counts of upper-case
 * letters, lower-case letters, digits and other characters. All of these thresholds are copied
 * from a PasswordRequirements object when the policy is built, and the getters return the same
 * values.
 */
package cz.drabevex.passwords.manager;

import cz.drabevex.libs.crypto.PasswordRequirements;
import cz.drabevex.passwords.core.PasswordPolicy;

public class AlphabetPasswordPolicy implements PasswordPolicy {
	private final int minUpperCaseLetters;
	private final int minLowerCaseLetters;
	private final int minDigits;
	private final int minLength;
	private final int minSpecial;

	public AlphabetPasswordPolicy(PasswordRequirements passwordRequirements) {
		this.minUpperCaseLetters = passwordRequirements.getMinUpper();
		this.minLowerCaseLetters = passwordRequirements.getMinLower();
		this.minDigits = passwordRequirements.getMinDigits();
		this.minLength = passwordRequirements.getMinLength();
		this.minSpecial = passwordRequirements.getMinSpecial();
	}

	@Override
	public boolean accept(char[] password) {
		final boolean result;
		// Length is checked first, so a password that is too short is rejected without counting
		// any characters.
		if (password.length >= minLength) {
			int upperCaseLetters = 0, lowerCaseLetters = 0, numbers = 0, special = 0;
			for (int i = 0; i < password.length; i++) {
				final char chr = password[i];
				// A letter that is neither upper- nor lower-case counts in no class at all. Only
				// characters that are neither letters nor digits, whitespace included, count as
				// special.
				if (Character.isLetter(chr)) {
					if (Character.isUpperCase(chr)) {
						upperCaseLetters++;
					} else if (Character.isLowerCase(chr)) {
						lowerCaseLetters++;
					}
				} else if (Character.isDigit(chr)) {
					numbers++;
				} else {
					special++;
				}
			}
			// Example: with minimums of length 8 and 1 of each class, "Abcdef1!" counts 1 upper, 5
			// lower, 1 digit and 1 special, so it passes. "abcdef1!" fails on the upper-case
			// count.
			result = numbers >= minDigits && lowerCaseLetters >= minLowerCaseLetters && upperCaseLetters >= minUpperCaseLetters && special >= minSpecial;
		} else {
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

	public int getMinSpecial() {
		return minSpecial;
	}
}
