/*
 * Names two key algorithm families, RSA and elliptic curve.
 */
package cz.drabevex.securewinbox.cert;

public enum KeyAlgorithm
{
	RSA,
	EC
}
