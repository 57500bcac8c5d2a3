/*
 * Holds the minimum length, character counts and entropy a password must meet. The values are
 * fixed at construction and read back through getters; the class performs no checking itself.
 */
package cz.drabevex.libs.crypto;

/**
 * Minimum length, character counts and entropy that a password must reach; 0 means no minimum.
 */
public class PasswordRequirements {

	private final int minLength;
	private final int minUpper;
	private final int minLower;
	private final int minDigits;
	private final int minSpecial;
	/**
	 * An integer threshold, while PasswordEntropy reports entropy as a Double.
	 */
	private final int minEntropy;

	/**
	 * Values are stored as given, with no range check.
	 */
	public PasswordRequirements(int minLength, int minUpper, int minLower, int minDigits, int minSpecial, int minEntropy) {
		this.minLength = minLength;
		this.minUpper = minUpper;
		this.minLower = minLower;
		this.minDigits = minDigits;
		this.minSpecial = minSpecial;
		this.minEntropy = minEntropy;
	}

	public int getMinLength() {
		return minLength;
	}

	public int getMinUpper() {
		return minUpper;
	}

	public int getMinLower() {
		return minLower;
	}

	public int getMinDigits() {
		return minDigits;
	}

	public int getMinSpecial() {
		return minSpecial;
	}

	public int getMinEntropy() {
		return minEntropy;
	}
}
