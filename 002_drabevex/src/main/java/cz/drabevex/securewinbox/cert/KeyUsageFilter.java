/*
 * Categories of key usage that certificate listings are filtered by.
 */
package cz.drabevex.securewinbox.cert;

public enum KeyUsageFilter {
	SSL, API, CA, ANY
}
