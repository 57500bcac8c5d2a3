/*
 * Describes an alias-keyed container of certificates, some held as private-key entries with a
 * chain and a key password. It also carries its id and name through CertificateStoreInfo. Reads
 * return a certificate, a chain, a key or a certificate with its key. Writes set, rename, delete
 * or re-password an entry, and a reverse lookup finds the alias for a given certificate.
 */
package cz.drabevex.securewinbox.cert;

import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidParamException;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

public interface CertificateStore extends CertificateStoreInfo {
	
	/**
	 * Needs the entry's key password. A wrong password comes back as UnrecoverableKeyException.
	 */
	CertificateWithPrivateKey loadWithKey(String alias, char[] keyPassword) throws UnrecoverableKeyException, NoSuchAlgorithmException, InvalidParamException;
	Key loadKey(String alias, char[] keyPassword) throws UnrecoverableKeyException, NoSuchAlgorithmException;
	List<CertificateInfo> getCertificates(boolean listWithKeyOnly, KeyUsageFilter bBasicConstraintFilter);
	X509Certificate load(String alias) throws InvalidParamException;
	/**
	 * The overwrite flag decides whether an existing alias may be replaced.
	 */
	void set(String alias, X509Certificate cert, boolean overwrite) throws AppException;
	void set(String alias, X509Certificate certificate, PrivateKey privateKey) throws AppException;

	void set(String alias, X509Certificate certificate, PrivateKey privateKey, Certificate[] chain) throws AppException;
	void set(String alias, X509Certificate newCert, PrivateKey privateKey, Certificate[] chain,
			 char[] password) throws AppException;

	boolean isPrivateKeyEntry(String alias);
	String getPath();

	String getPassword();

	Certificate[] loadChain(String alias) throws InvalidParamException;
	boolean exists(String alias);
	void delete(String alias) throws AppException;
	/**
	 * Takes the entry password, so key entries can be moved to the new alias.
	 */
	void rename(String alias, String newAlias, char[] password) throws InvalidParamException, AppException;
	void chpass(String alias, char[] oldPassword, char[] newPassword) throws InvalidParamException, AppException;
	boolean chkpass(String alias, char[] password) throws InvalidParamException, AppException;
	/**
	 * Reverse of load: finds the alias under which this certificate is held.
	 */
	String getAlias(X509Certificate cert);
}
