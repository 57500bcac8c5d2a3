package cz.drabevex.securewinbox.utils;

import cz.drabevex.securewinbox.cert.CertificateWithPrivateKey;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.ex.InvalidParamException;
import cz.drabevex.securewinbox.ex.InvalidParameterException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/**
 * Utilita pro praci se soubory typu certifikát nebo klíč apod.
 */
public final class CertificateFileUtils {

	private static final int MAX_PEM_FILE_SIZE = 64000;
	
	public static KeyPair generateRSAKeyPair(int keySize) throws NoSuchAlgorithmException {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(keySize);
		KeyPair pair = keyGen.genKeyPair();
		
		return pair;
	}
	
	private CertificateFileUtils() {}

	/**
	 * Spocita otisk certifikatu jako SHA1.
	 * @param cert certifikat k otisknuti
	 * @return otisk (fingerprint)
	 * @throws CertificateEncodingException nepodarilo se kodovat (DER) certifikat
	 * @throws NoSuchAlgorithmException nepodarilo se inicializovat hash
	 */
	public static byte[] computeFingerprint(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
		final MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		sha1.update(cert.getEncoded());

		return sha1.digest();
	}

	/**
	 * Nacte z losky PKCS#12 ulozeny privatni klic a k nemu prislusny certifikat.
	 * @param filePath diskova cesta k loske PKCS#12
	 * @param password ochrana PBE
	 * @return vraci nacteny certifikat s privatnim klicem nebo null, pokud loska neobsahuje klic
	 * @throws KeyStoreException neplatna nebo poskozena loska
	 * @throws NoSuchAlgorithmException neimplementovany hash nebo sifra algoritmus
	 * @throws CertificateException nepodarilo se nacist certifikaty
	 * @throws FileNotFoundException neplatna cesta k loske
	 * @throws IOException nepodarilo se cist soubor (nedostatecna prava?)
	 * @throws UnrecoverableKeyException chybne heslo k privatnimu klici
	 */
	public static CertificateWithPrivateKey loadPKCS12(String filePath, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException {
		try (InputStream is = new FileInputStream(filePath)) {
			return loadPKCS12(is, password);
		}
	}

	/**
	 * Nacte z losky PKCS#12 ulozeny privatni klic a k nemu prislusny certifikat.
	 * @param is stream s loskou PKCS#12
	 * @param password ochrana PBE
	 * @return vraci nacteny certifikat s privatnim klicem nebo null, pokud loska neobsahuje klic
	 * @throws KeyStoreException neplatna nebo poskozena loska
	 * @throws NoSuchAlgorithmException neimplementovany hash nebo sifra algoritmus
	 * @throws CertificateException nepodarilo se nacist certifikaty
	 * @throws FileNotFoundException neplatna cesta k loske
	 * @throws IOException nepodarilo se cist soubor (nedostatecna prava?)
	 * @throws UnrecoverableKeyException chybne heslo k privatnimu klici
	 */
	public static CertificateWithPrivateKey loadPKCS12(InputStream is, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(is, password);

		Enumeration<String> e = ks.aliases();
		while (e.hasMoreElements()) {
			String alias = e.nextElement();
			if (ks.isKeyEntry(alias))
				return new CertificateWithPrivateKey((X509Certificate)ks.getCertificate(alias), (PrivateKey)ks.getKey(alias, password), ks.getCertificateChain(alias));
		}

		return null;
	}

	/**
	 * Ulozi do losky PKCS#12 privatni klic a k nemu prislusny certifikaty.
	 * @param storeName nazev / cesta k loske
	 * @param alias identifikacni nazev privatniho klice
	 * @param password ochrana PBE (password based encryption)
	 * @param privateKey soukromy (privatni) klic
	 * @param certChain retezec certifikatu (prvni musi byt X certifikat klice)
	 * @throws KeyStoreException neplatna nebo poskozena loska
	 * @throws NoSuchAlgorithmException neimplementovany hash nebo sifra algoritmus
	 * @throws CertificateException nepodarilo se zapisat certifikaty
	 * @throws FileNotFoundException neplatna cesta k loske
	 * @throws IOException nepodarilo se zapisat soubor (nedostatecna prava?)
	 */
	public static void writePKCS12(String storeName, String alias, String password, PrivateKey privateKey, Certificate[] certChain)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, FileNotFoundException {
		try (OutputStream outputStream = new FileOutputStream(storeName)) {
			writePKCS12(outputStream, alias, password, privateKey, certChain);
		}
	}

	/**
	 * Zapise do losky PKCS#12 privatni klic a k nemu prislusny certifikaty.
	 * @param outputStream stream kam zapisovat (nakonci se zavře)
	 * @param alias identifikacni nazev privatniho klice
	 * @param password ochrana PBE (password based encryption)
	 * @param privateKey soukromy (privatni) klic
	 * @param certChain retezec certifikatu (prvni musi byt X certifikat klice)
	 * @throws KeyStoreException neplatna nebo poskozena loska
	 * @throws NoSuchAlgorithmException neimplementovany hash nebo sifra algoritmus
	 * @throws CertificateException nepodarilo se zapisat certifikaty
	 * @throws FileNotFoundException neplatna cesta k loske
	 * @throws IOException nepodarilo se zapisat soubor (nedostatecna prava?)
	 */
	public static void writePKCS12(OutputStream outputStream, String alias, String password, PrivateKey privateKey, Certificate[] certChain)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, FileNotFoundException {
		KeyStore outStore = KeyStore.getInstance("PKCS12");
		outStore.load(null, password.toCharArray());
		outStore.setKeyEntry(alias, privateKey, password.toCharArray(), certChain);
		outStore.store(outputStream, password.toCharArray());

		outputStream.flush();
		outputStream.close();
	}

	/**
	 * Nacte X certifikat v PEM / DER kodovani.
	 * @param inputStream stream X certifikatem typu (.crt, .bin)
	 * @return nacteny certifikat
	 * @throws CertificateException soubor neobsahuje korektni X certifikat
	 * @throws IOException nepodarilo se cist zdrojovy soubor
	 */
	public static X509Certificate loadX509Certificate(InputStream inputStream) throws CertificateException, IOException {
		byte[] buffer = new byte[MAX_PEM_FILE_SIZE];
		int bufferBytes;
		bufferBytes = IOUtils.read(inputStream, buffer, 0, buffer.length); // zde se velikost streamu ztrati
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		try {
			return readCertificateFromPEM(buffer, bufferBytes);
		} catch (IOException e) {
			// neni PEM, zkus nacist jako DER
			return (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(buffer, 0, bufferBytes));
		} catch (NoSuchProviderException e) {
			throw new CertificateException("Cryptographic provider not found!", e);
		}
	}

	private static X509Certificate readCertificateFromPEM(byte[] buffer, int bufferBytes)
			throws IOException, CertificateException, NoSuchProviderException {

		try (PEMParser pem = new PEMParser(new InputStreamReader(new ByteArrayInputStream(buffer, 0, bufferBytes), StandardCharsets.UTF_8))) {
			Object obj = pem.readObject();
			if (obj instanceof X509CertificateHolder) {
				X509CertificateHolder holder = (X509CertificateHolder)obj;

				// TODO: optimalizovat, soubor jsem již jednou parsoval ...
				InputStream is = new ByteArrayInputStream(holder.getEncoded());

				CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
				return (X509Certificate)cf.generateCertificate(is);
			}

			if (obj != null)
				throw new CertificateException("Not a valid X509 certificate!");
			else
				throw new IOException("Probably not a PEM file!");
		}
	}

	/**
	 * Nacte privatni klic z PEM souboru, necha dekriptovat servisou Bouncy Castle.
	 * @param inputStream PEM soubor (nazev klice, Key, Enc Key info ...)
	 * @param password heslo k privatnimu klici
	 * @return dekodovany klic
	 * @throws InvalidKeyException klic je poskozen, vadny nebo by to vyhodil Bouncy Castle
	 * @throws InvalidParamException klic je neznameho formatu
	 * @throws IOException soubor je neplatny nebo nelze nacist
	 */
	public static PrivateKey loadPrivateKey(InputStream inputStream, char[] password) throws InvalidKeyException, InvalidParamException, IOException {
		byte[] buffer = new byte[MAX_PEM_FILE_SIZE];
		int bufferBytes = IOUtils.read(inputStream, buffer, 0, buffer.length); // zde se velikost streamu ztrati
		
		return readPrivateKeyFromPEM(buffer, bufferBytes, password);
	}

	private static PrivateKey readPrivateKeyFromPEM(byte[] buffer, int bufferBytes, char[] password)
			throws InvalidParamException, IOException, InvalidKeyException {

		try (PEMParser pem = new PEMParser(new InputStreamReader(new ByteArrayInputStream(buffer, 0, bufferBytes), StandardCharsets.UTF_8))) {
			Object obj = pem.readObject();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

			if (obj instanceof PKCS8EncryptedPrivateKeyInfo) {
				return converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) obj).
						decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password)));
			}
			else if (obj instanceof PrivateKeyInfo) {
				return converter.getPrivateKey((PrivateKeyInfo) obj);
			}
			else if (obj instanceof PEMEncryptedKeyPair) {
				PEMEncryptedKeyPair encryptedKeyPair = (PEMEncryptedKeyPair) obj;
				PEMDecryptorProvider keyDecryptorProvider = new JcePEMDecryptorProviderBuilder().setProvider("BC").build(password);
				try {
					PEMKeyPair keyPair = encryptedKeyPair.decryptKeyPair(keyDecryptorProvider);
					return converter.getKeyPair(keyPair).getPrivate();
				} catch (IOException ioe) {
					// korenova pricina muze byt InvalidKeyException, ta se preda dal
					final Throwable cause = ExceptionUtils.getRootCause(ioe);
					if (cause instanceof InvalidKeyException)
						throw (InvalidKeyException)cause;

					throw new InvalidParameterException("Failed to read private key (invalid password?)!");
				}
			}
			else if (obj instanceof PEMKeyPair) {
				PEMKeyPair ukp = (PEMKeyPair)obj;
				return converter.getKeyPair(ukp).getPrivate();
			}

			throw new IOException("Failed to decode PEM encoded private key!");
		} catch (PKCSException | OperatorCreationException e) {
			throw new IOException("Failed to decode PEM encoded private key! (" + e.getMessage() + ")", e);
		}
	}

	/**
	 * Overi, zda je (X509) certifikat podepsan sam sebou.
	 * @param cert certifikat
	 * @return true, pokud certifikat je self-signed
	 * @throws CertificateException chyba verifikace podpisu provedena overeni 
	 * @throws NoSuchAlgorithmException neimplementovany daný algoritmus
	 * @throws NoSuchProviderException poskozena instalace (ne-nastaveni BC v security)
	 */
	public static boolean isSelfSigned(X509Certificate cert) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
		try {
			PublicKey key = cert.getPublicKey();
			cert.verify(key);
			return true;
		} catch (SignatureException sigEx) {
			return false;
		} catch (InvalidKeyException keyEx) {
			return false;
		}
	}

    /**
     * Poskleda OtherName GeneralName potrebne pro rozsireni X509 certifikatu.
     * @param typeOID OID typu
     * @param value hodnota
     * @return otherName sekvence
     */
    public static DERSequence otherName(final ASN1ObjectIdentifier typeOID, final String value) {
        return new DERSequence(new ASN1Encodable[] {
                typeOID,
                new DERTaggedObject(true, 0, new DERUTF8String(value))
        });
    }
    
    public static GeneralNames generalNameToGeneralNames(GeneralName name) {
    	return new GeneralNames(new GeneralName[] {name});
    }
    
    public static GeneralNames x500nameToGeneralNames(X500Principal name) {
    	X500Name n = x500PrincipalToX500Name(name); 
    	return generalNameToGeneralNames(new GeneralName(n));
    }

    public static X500Name x500PrincipalToX500Name(X500Principal name) {
    	return X500Name.getInstance(name.getEncoded());
    }

	public static String getIssuer(X509Certificate certificate) {
		return x500PrincipalToX500Name(certificate.getIssuerX500Principal()).toString();
	}

	public static String getSubject(X509Certificate certificate) {
		return x500PrincipalToX500Name(certificate.getSubjectX500Principal()).toString();
	}

	public static PKCS10CertificationRequest convertPemToPKCS10CertificationRequest(InputStream is) throws IOException {
	    PKCS10CertificationRequest csr = null;
	    Reader pemReader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
	    
	    try (PEMParser pemParser = new PEMParser(pemReader)) {
	        Object parsedObj = pemParser.readObject();

	        if (parsedObj instanceof PKCS10CertificationRequest) {
	            csr = (PKCS10CertificationRequest) parsedObj;
	        }
	    }
	    
	    return csr;
	}

	public static boolean isKeyPair(PublicKey publicKey, PrivateKey privateKey) {
		BigInteger privmod = ((RSAKey) privateKey).getModulus();
		BigInteger pubmod = ((RSAKey) publicKey).getModulus();

		return privmod.equals(pubmod);
	}

	public static PublicKey parsePublicKey(byte[] encoded) throws InvalidKeySpecException, NoSuchAlgorithmException {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
	}
	
	public static void writePrivateKeyPEM(OutputStream out, CertificateWithPrivateKey certWithKey, String password) throws IOException {
		try (JcaPEMWriter pemWriter = new JcaPEMWriter(new OutputStreamWriter(out))) {
			final JceOpenSSLPKCS8EncryptorBuilder builder = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC);
			builder.setPasssword(password.toCharArray());
			
			final PrivateKeyInfo pki = PrivateKeyInfo.getInstance(certWithKey.getPrivateKey().getEncoded());
			final OutputEncryptor outputEncryptor = builder.build();
			final PKCS8Generator encryptorBuilder = new PKCS8Generator(pki, outputEncryptor);
			
			pemWriter.writeObject(encryptorBuilder.generate());
			pemWriter.flush();
		} catch (OperatorCreationException e) {
			throw new AppRuntimeException(e.getLocalizedMessage(), e.getMessage(), e);
		}
    }
}
