/*
 * Declares the contract for a certificate service that keeps several certificate stores, each
 * looked up by a string id, and exposes the application's certificate authority. Almost every
 * operation takes a store id plus an alias inside that store, and throws InvalidParamException
 * when either cannot be resolved. Certificates can be read alone, with their private key, or with
 * their chain. Entries can be written, renamed, deleted and re-passworded. Overloads without a
 * password leave the choice of key password to the implementation.
 */
package cz.drabevex.securewinbox.cert;

import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidParamException;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

public interface CertificateService {

	/**
	 * Store ids. CertificateServiceImpl registers its keystore under CA_STORE_ID and returns that
	 * id from getDefaultStoreId.
	 */
	String CA_STORE_ID = "ca";
	String ACME_STORE_ID = "acme";
	/**
	 * CertificateServiceImpl.isCaCert treats exactly this alias in the CA_STORE_ID store as the CA
	 * certificate.
	 */
	String ROOT_CERT_ALIAS = "ca-root-cert";
	String ACME_USER_ALIAS = "acme-user-cert";

	public static String DEFAULT_ROOTCERT_PASSWORD="changeit";

	/**
	 * Certificate authority for this application
	 *
	 * @return Certificate Authority instance
	 */
	CertificateAuthority getCA();

	Collection<CertificateStoreInfo> getStores();

	List<CertificateInfo> getCertificates(String storeId) throws InvalidParamException;
	/**
	 * When listWithKeyOnly is true, the listing is meant to be limited to private-key entries. The
	 * filter is passed straight to CertificateStore.getCertificates.
	 */
	List<CertificateInfo> getCertificates(String storeId, boolean listWithKeyOnly, KeyUsageFilter bBasicConstraintFilter)
			throws InvalidParamException;
	CertificateInfo getCertificateInfo(String storeId, String alias) throws InvalidParamException;
	X509Certificate getCertificate(String storeId, String alias) throws InvalidParamException;
	/**
	 * Takes no key password. CertificateServiceImpl uses its own store password here.
	 */
	CertificateWithPrivateKey getCertificateWithPrivateKey(String storeId, String alias) throws InvalidParamException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException;
	CertificateWithPrivateKey getCertificateWithPrivateKey(String storeId, String alias, char[] password) throws InvalidParamException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException;

	/**
	 * The four store overloads add, in turn, a private key, a certificate chain and an explicit
	 * key password.
	 */
	void store(String storeId, String alias, X509Certificate newCert) throws AppException;
	void store(String storeId, String alias, X509Certificate newCert, PrivateKey privateKey) throws InvalidParamException, AppException;
	void store(String storeId, String alias, X509Certificate newCert, PrivateKey privateKey, Certificate[] chain)
			throws InvalidParamException, AppException;
	void store(String storeId, String alias, X509Certificate newCert, PrivateKey privateKey, Certificate[] chain,
			   char[] keyPassword) throws InvalidParamException, AppException;

	void rename(String storeId,String alias, String newAlias) throws InvalidParamException, AppException;
	void rename(String storeId,String alias, String newAlias, char[] password) throws InvalidParamException, AppException;

	/**
	 * chkpass only reports whether the password opens the entry. chpass re-protects the entry,
	 * moving it from the old password to the new one.
	 */
	boolean chkpass(String storeId, String alias, char[] password) throws InvalidParamException, AppException;
	void chpass(String storeId, String alias, char[] oldPassword, char[] newPassword) throws InvalidParamException, AppException;

	String getStorePath(String storeId) throws InvalidParamException;
	String getStorePassword(String storeId) throws InvalidParamException;

	String getDefaultStoreId();
	CertificateStore getStore(String storeId) throws InvalidParamException;
	Certificate[] getCertificateChain(String storeId, String alias) throws InvalidParamException;
	boolean exists(String storeId, String alias) throws InvalidParamException;
	void delete(String storeId, String alias) throws InvalidParamException, AppException;
	boolean isCaCert(String storeId, String alias);

	/**
	 * Each chain element is returned as a CertificateInfo whose alias is its position in the
	 * chain.
	 */
	CertificateInfo[] getCertificateChainInfo(String storeId, String alias) throws InvalidParamException;
	String getAlias(String storeId, X509Certificate cert) throws InvalidParamException;
}
