/*
 * Exposes only a store's id and display name, not its entries.
 */
package cz.drabevex.securewinbox.cert;

public interface CertificateStoreInfo {

	String getId();
	String getName();
}
