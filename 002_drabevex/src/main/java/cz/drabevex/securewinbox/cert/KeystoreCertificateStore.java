/*
 * Backs a CertificateStore with a JKS keystore file. The constructor loads the file or creates an
 * empty one; after that, reads go to the in-memory KeyStore, and every mutation (set, delete,
 * rename, chpass) writes the whole keystore back through save. save writes to a .new file, reloads
 * it as a check, moves the current file to .old and renames .new into place. tryBuildChain
 * completes chains by running a PKIX path build over the keystore's certificates with the
 * self-signed ones as anchors, then appends the anchor to the result. keystorePassword protects
 * the file and, unless another is given, each private key.
 */
package cz.drabevex.securewinbox.cert;

import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.ex.InvalidParamException;
import cz.drabevex.securewinbox.ex.MissingUnlimitedJCEPolicyException;
import cz.drabevex.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeystoreCertificateStore implements CertificateStore {

	private static final Logger log = LoggerFactory.getLogger(KeystoreCertificateStore.class);

	private final String id;
	private final String name;
	private final String filePath;
	/**
	 * Loaded once in the constructor and acts as the live copy; the file on disk changes only
	 * through save.
	 */
	private KeyStore keystore;
	/**
	 * Protects the keystore file and is also the key password used by the set overloads that take
	 * none.
	 */
	private char[] keystorePassword;

	public KeystoreCertificateStore(String id, String name, String filePath, char[] password) throws AppException {
		this.id = id;
		this.name = name;
		this.filePath = filePath;
		try {
			this.keystore = KeyStore.getInstance("JKS");
			this.keystorePassword = password;
			// Creates missing parent directories so that a new keystore file can be created below.
			FileUtils.tryMkdirs(new File(filePath).getParentFile());
			try (InputStream is = new FileInputStream(filePath)) {
				this.keystore.load(is, this.keystorePassword);
			} catch (FileNotFoundException e) {
				// neexistuje keystore -> vytvorit novy
				try (OutputStream os = new FileOutputStream(filePath)) {
					// Loading from null initialises an empty keystore, which is stored at once so
					// that the file exists for later loads and saves.
					this.keystore.load(null, this.keystorePassword);
					this.keystore.store(os, this.keystorePassword);
				} catch (NoSuchAlgorithmException | CertificateException | IOException ex) {
					throw new AppException("Error creating new keystore '" + id + "' at '" + filePath + "'!", ex);
				}
			} catch (NoSuchAlgorithmException | CertificateException | IOException e) {
				throw new AppException("Error loading keystore '" + id + "' at '" + filePath + "'!", e);
			}
		} catch (KeyStoreException e) {
			// getInstance failing means no JKS implementation is available; this is raised
			// unchecked, unlike load errors, which are AppException.
			throw new AppRuntimeException("Error initializing keystore '" + id + "'!", e);
		}
	}

	@Override
	public CertificateWithPrivateKey loadWithKey(String alias, char[] keyPassword) throws UnrecoverableKeyException,
			NoSuchAlgorithmException, InvalidParamException {
		try {
			// Only key entries qualify; a trusted-certificate entry under this alias is rejected
			// just like a missing one.
			if (!this.keystore.isKeyEntry(alias)) {
				throw new InvalidParamException("no certificate with alias '" + alias + "' found!");
			}
			final X509Certificate cert = (X509Certificate)this.keystore.getCertificate(alias);
			// loadChain may return a longer chain than the one stored; see tryBuildChain.
			final Certificate[] chain = loadChain(alias);
			// The key is read with keyPassword, and a wrong password surfaces as
			// UnrecoverableKeyException from loadKey.
			return new CertificateWithPrivateKey(cert, (PrivateKey)loadKey(alias, keyPassword), chain);
		} catch (KeyStoreException e) {
			throw new AppRuntimeException("Error listing certificates for keystore '" + this.id + "'!", e);
		}
	}

	@Override
	public Key loadKey(String alias, char[] keyPassword) throws UnrecoverableKeyException, NoSuchAlgorithmException {
		try {
			// Returns null for an unknown alias; a wrong password throws
			// UnrecoverableKeyException, which chkpass turns into false.
			return this.keystore.getKey(alias, keyPassword);
		} catch (KeyStoreException e) {
			throw new AppRuntimeException("Error listing certificates for keystore '" + this.id + "'!", e);
		}
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public List<CertificateInfo> getCertificates(final boolean onlyKeyEntry, final KeyUsageFilter keyUsage) {
		try {
			// The keystore size is only a capacity hint, since filtering can leave fewer entries.
			final List<CertificateInfo> certs = new ArrayList<>(this.keystore.size());
			for (Enumeration<String> e = this.keystore.aliases(); e.hasMoreElements();) {
				final String alias = e.nextElement();
				// Key entries are always listed; trusted-certificate entries are listed only when
				// onlyKeyEntry is false.
				if (this.keystore.isKeyEntry(alias) || (!onlyKeyEntry && this.keystore.isCertificateEntry(alias))) {
					final Certificate cert = this.keystore.getCertificate(alias);
					final CertificateInfo certInfo = new CertificateInfo(alias, (X509Certificate)cert,
							this.keystore.isKeyEntry(alias));
					// Only entries whose CertificateInfo reports the requested key usage are kept.
					if (cert instanceof X509Certificate && hasKeyUsage(certInfo, keyUsage)) {
						certs.add(certInfo);
					}
				}

			}
			return certs;
		} catch (KeyStoreException e) {
			throw new AppRuntimeException("Error listing certificates for keystore '" + this.id + "'!", e);
		}
	}

	private boolean hasKeyUsage(CertificateInfo certInfo, KeyUsageFilter keyUsage) {
		return certInfo.hasKeyUsage(keyUsage);
	}

	@Override
	public X509Certificate load(String alias) throws InvalidParamException {
		try {
			final Certificate cert = this.keystore.getCertificate(alias);
			// Also covers a missing alias, because getCertificate then returns null and null fails
			// instanceof.
			if (!(cert instanceof X509Certificate)) {
				throw new InvalidParamException("alias");
			}
			return (X509Certificate)cert;
		} catch (KeyStoreException e) {
			throw new AppRuntimeException("Error loading certificate '" + alias + "' from keystore '" + this.id + "'!",
					e);
		}
	}

	@Override
	public Certificate[] loadChain(String alias) throws InvalidParamException {
		try {
			final X509Certificate cert = load(alias);
			Certificate[] chain = this.keystore.getCertificateChain(alias);
			// A stored chain of none or one certificate is completed from the keystore contents,
			// e.g. a server certificate stored alone becomes [server, intermediate, root] if a
			// path is found; longer chains are returned as stored.
			if (chain == null || chain.length == 1) {
				chain = tryBuildChain(cert, chain);
			}
			return chain;
		} catch (KeyStoreException | CertificateException e) {
			throw new AppRuntimeException(
					"Error loading certificate chain '" + alias + "' from keystore '" + this.id + "'!", e);
		}
	}

	@Override
	public void set(String alias, X509Certificate newCert, boolean trusted) throws AppException {
		try {
			// The change is made in memory first; if save then fails, the in-memory keystore
			// already holds the new entry while the file does not.
			if (trusted) {
				this.keystore.setEntry(alias, new KeyStore.TrustedCertificateEntry(newCert), null);
			} else {
				this.keystore.setCertificateEntry(alias, newCert);
			}
			save();
		} catch (KeyStoreException e) {
			throw new AppRuntimeException("Error loading certificate '" + alias + "' from keystore '" + this.id + "'!",
					e);
		}
	}

	/**
	 * Stores under keystorePassword, with the chain built by tryBuildChain.
	 */
	@Override
	public void set(String alias, X509Certificate newCert, PrivateKey privateKey) throws AppException {
		set(alias, newCert, privateKey, null, this.keystorePassword);
	}

	/**
	 * Uses keystorePassword as the key password; the given chain is stored as is.
	 */
	@Override
	public void set(String alias, X509Certificate newCert, PrivateKey privateKey, Certificate[] chain)
			throws AppException {
		set(alias, newCert, privateKey, chain, this.keystorePassword);
	}

	@Override
	public void set(String alias, X509Certificate newCert, PrivateKey privateKey, Certificate[] chain,
			final char[] password) throws AppException {
		try {
			Certificate[] newChain;
			// Only a null chain triggers building, and tryBuildChain then returns at least
			// [newCert] even when no path is found.
			if (chain == null) {
				newChain = tryBuildChain(newCert, chain);
			} else {
				newChain = chain;
			}
			newCert.getPublicKey().getAlgorithm();
			// PrivateKeyEntry throws IllegalArgumentException if the private key's algorithm
			// differs from that of chain[0]'s public key; password may differ from the file
			// password.
			this.keystore.setEntry(alias, new KeyStore.PrivateKeyEntry(privateKey, newChain),
					new KeyStore.PasswordProtection(password));
			save();
		} catch (KeyStoreException | CertificateException e) {
			throw new AppRuntimeException("Error loading certificate '" + alias + "' from keystore '" + this.id + "'!",
					e);
		}
	}

	private Certificate[] tryBuildChain(X509Certificate cert, Certificate[] chain)
			throws KeyStoreException, CertificateException {
		try {
			// A self-signed certificate is its own complete chain, so no path is built.
			if (CertificateUtils.isSelfSigned(cert)) {
				return new Certificate[] { cert };
			}
			CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");

			final TemporaryKeystore allCerts = new TemporaryKeystore();
			final TemporaryKeystore trustAnchors = new TemporaryKeystore();
			trustAnchors.exclude(cert);
			// Candidate pool: every entry and chain certificate in this keystore, plus the
			// caller's chain.
			KeyStoreUtils.forEachCert(this.keystore, KeyStoreUtils.SEARCH_SCOPE.ENTRIES_AND_CHAINS,
					(alias, crt) -> allCerts.add(alias, crt));
			allCerts.addAll(chain);
			// Self-signed certificates from the pool become the PKIX trust anchors.
			KeyStoreUtils.findTrustAnachors(allCerts, trustAnchors);

			// vyber root keys
			allCerts.add("ca-root-cert", this.keystore.getCertificate("ca-root-cert"));

			// pridej server cert
			allCerts.add("", cert);

			// vytvor certstore jen s intermezo certifikaty
			final List<Certificate> intermediateCerts = allCerts.toList();

			final X509CertSelector selector = new X509CertSelector();
			// The built path must end at exactly this certificate.
			selector.setCertificate(cert);

			// PKIXBuilderParameters throws InvalidAlgorithmParameterException when trustAnchors
			// holds no trusted certificate, which lands in the fallback below.
			final PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors.getKeystore(), selector);
			// Collection store from the BC provider; if that provider is missing,
			// NoSuchProviderException aborts with an unchecked exception instead of falling back.
			final CertStore intermediateCertStore = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(intermediateCerts), "BC");
			params.addCertStore(intermediateCertStore);
			// Reports forward checking as supported, so the builder may call check during its
			// search; check rejects nothing.
			params.addCertPathChecker(new PKIXCertPathChecker() {

				@Override
				public void init(boolean forward) throws CertPathValidatorException {
				}

				@Override
				public boolean isForwardCheckingSupported() {
					return true;
				}

				@Override
				public Set<String> getSupportedExtensions() {
					return Collections.EMPTY_SET;
				}

				@Override
				public void check(Certificate cert, Collection<String> unresolvedCritExts)
						throws CertPathValidatorException {
					int i = 0;
					i++;
				}
			});
			// vypne odesilani http requestu pro overovani revokace certifikatu
			// pres
			// OCSP
			params.setRevocationEnabled(false);
			// Limits a built path to at most 16 non-self-issued intermediate certificates.
			params.setMaxPathLength(16);
			final PKIXCertPathBuilderResult cpbr = (PKIXCertPathBuilderResult)cpb.build(params);
			final List<? extends Certificate> certs = cpbr.getCertPath().getCertificates();
			// pridej root cert podpisy serveroveho certifikatu aby mel klient
			// vse
			// potrebne pro overeni
			final Certificate[] newChain = certs.toArray(new Certificate[certs.size() + 1]);
			final TrustAnchor anchor = cpbr.getTrustAnchor();
			newChain[newChain.length - 1] = anchor.getTrustedCert();
			return newChain;
		} catch (NoSuchAlgorithmException e) {
			// Build failures are only logged at debug level and then fall through to the fallback
			// below.
			if (log.isDebugEnabled()) {
				log.debug("unable to build certificate chain for certificate '"
						+ cert.getSubjectDN().getName() + "' - no Unlimited JCE Policy Installed ? - "
						+ e.getMessage(), e);
			}
		} catch (InvalidAlgorithmParameterException e) {
			if (log.isDebugEnabled()) {
				log.debug("unable to build certificate chain for certificate '"
						+ cert.getSubjectDN().getName() + "' - no Unlimited JCE Policy Installed ? - "
						+ e.getMessage(), e);
			}
		} catch (CertPathBuilderException e) {
			if (log.isDebugEnabled()) {
				log.debug("unable to build certificate chain for certificate '" + cert.getSubjectDN().getName() + "' - "
						+ e.getMessage(), e);
			}
		} catch (NoSuchProviderException e) {
			throw new AppRuntimeException("No such cryptographic provider :" + e.getMessage(), e);
		}
		// Fallback: the caller's chain if there is one, otherwise a one-element chain holding just
		// cert.
		if (chain != null) {
			return chain;
		} else {
			return new Certificate[] { cert };
		}
	}

	private void save() throws AppException {
		// Writing to filePath + ".new" first leaves the current file untouched if the write fails.
		try (OutputStream os = new FileOutputStream(this.filePath + ".new")) {
			keystore.store(os, this.keystorePassword);
			// Closed before the reload so that every byte is on disk when the check reads it; the
			// later try-with-resources close is then a no-op.
			os.close();

			// Reloading with the same password confirms the written file is a readable keystore
			// before it replaces the current one.
			KeyStore validateKS = KeyStore.getInstance("JKS");
			try (InputStream is = new FileInputStream(this.filePath + ".new")) {
				validateKS.load(is, this.keystorePassword);
			} catch (NoSuchAlgorithmException | CertificateException | IOException ex) {
				throw new AppException(
						"Error validating updated keystore '" + this.id + "' at '" + this.filePath + ".new'!", ex);
			}
		} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
			throw new AppException("Error updating keystore '" + this.id + "' at '" + this.filePath + "'!", e);
		}
		File keystoreFile = new File(this.filePath);
		// Keeps a single backup: the previous file becomes .old, replacing any older backup.
		File keystoreOld = new File(this.filePath + ".old");
		if (keystoreOld.exists()) {
			FileUtils.tryDelete(keystoreOld);
		}
		if (keystoreFile.exists()) {
			FileUtils.tryRename(keystoreFile, keystoreOld);
		}
		// If this rename fails, an AppException is raised and the new contents stay in the .new
		// file.
		boolean success = FileUtils.tryRename(new File(this.filePath + ".new"), keystoreFile);
		if (!success) {
			throw new AppException("Error updating keystore '" + this.id + "' at '" + this.filePath + "'!");
		}
	}

	@Override
	public boolean isPrivateKeyEntry(String alias) {
		try {
			return this.keystore.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			throw new AppRuntimeException("Error loading certificate '" + alias + "' from keystore '" + this.id + "'!",
					e);
		}
	}

	@Override
	public boolean exists(String alias) {
		try {
			return this.keystore.containsAlias(alias);
		} catch (KeyStoreException e) {
			throw new AppRuntimeException("Error checking certificate '" + alias + "' in keystore '" + this.id + "'!",
					e);
		}
	}

	@Override
	public String getPath() {
		return this.filePath;
	}

	@Override
	public String getPassword() {
		return new String(keystorePassword);
	}

	/**
	 * Same check as exists, offered outside the interface.
	 */
	public boolean contains(String alias) {
		try {
			return this.keystore.containsAlias(alias);
		} catch (KeyStoreException e) {
			throw new AppRuntimeException("Error checking certificate '" + alias + "' in keystore '" + this.id + "'!",
					e);
		}
	}

	@Override
	public void delete(String alias) throws AppException {
		try {
			// Removal happens in memory first; save then persists it.
			this.keystore.deleteEntry(alias);
			save();
		} catch (KeyStoreException e) {
			throw new AppRuntimeException("Error loading certificate '" + alias + "' from keystore '" + this.id + "'!",
					e);
		}
	}

	/**
	 * Keeps the key password unchanged by passing it as both the old and the new password.
	 */
	@Override
	public void rename(String alias, String newAlias, final char[] keyPassword) throws AppException {
		move(alias, newAlias, keyPassword, keyPassword);
	}

	/**
	 * Copies the entry under alias to newAlias, re-protecting a private key with newPassword, then
	 * deletes the old alias only when the names differ and the copy is present. With equal names
	 * it just overwrites the entry, which is what chpass relies on. Aliases that are neither key
	 * nor trusted-certificate entries are left alone.
	 */
	private void move(String alias, String newAlias, final char[] oldPassword, char[] newPassword) throws AppException,
			InvalidParamException {
		try {
			if (this.keystore.isKeyEntry(alias)) {
				// Each set and delete call saves, so a real rename writes the file twice.
				final CertificateWithPrivateKey certWithKey = loadWithKey(alias, oldPassword);
				set(newAlias, certWithKey.getCertificate(), certWithKey.getPrivateKey(), certWithKey.getChain(),
						newPassword);
				if (!alias.equals(newAlias) && this.keystore.isKeyEntry(newAlias)) {
					delete(alias);
				}
			} else if (this.keystore.isCertificateEntry(alias)) {
				// Certificate entries are recreated as trusted entries.
				final X509Certificate cert = load(alias);
				set(newAlias, cert, true);
				if (!alias.equals(newAlias) && this.keystore.isCertificateEntry(newAlias)) {
					delete(alias);
				}
			}
		} catch (KeyStoreException e) {
			throw new AppRuntimeException("Error loading certificate '" + alias + "' from keystore '" + this.id + "'!",
					e);
		} catch (UnrecoverableKeyException e) {
			// A wrong old password is reported as an invalid parameter.
			throw new InvalidParamException("m:cfg.err.invalidpass", "password_ca");
		} catch (NoSuchAlgorithmException e) {
			throw new MissingUnlimitedJCEPolicyException();
		}
	}

	/**
	 * Stores the same alias again with the key re-encrypted under newPassword.
	 */
	@Override
	public void chpass(String alias, char[] oldPassword, char[] newPassword)
			throws InvalidParamException, AppException {
		move(alias, alias, oldPassword, newPassword);
	}

	/**
	 * Only UnrecoverableKeyException maps to false; a missing algorithm becomes
	 * MissingUnlimitedJCEPolicyException.
	 */
	@Override
	public boolean chkpass(String alias, char[] keyPassword) throws InvalidParamException, AppException {
		try {
			loadKey(alias, keyPassword);
		} catch (UnrecoverableKeyException e) {
			return false;
		} catch (NoSuchAlgorithmException e) {
			throw new MissingUnlimitedJCEPolicyException();
		}
		return true;
	}

	@Override
	public String getAlias(X509Certificate cert) {
		try {
			// Returns the first alias whose stored certificate has an identical encoding, or null
			// if there is none.
			return KeyStoreUtils.getAlias(keystore, cert);
		} catch (KeyStoreException e) {
			throw new AppRuntimeException("Error finding alias of certificate " + cert.getSubjectDN().getName()
					+ " in keystore '" + this.id + "'!", e);
		}
	}
}
