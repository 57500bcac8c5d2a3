package cz.drabevex.securewinbox.cert;

import cz.drabevex.securewinbox.ex.InvalidParamException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keeps an in-memory map of revoked serial numbers built from the CRL files in one directory. A
 * CRL contributes entries only if its signature verifies against the CA certificate.
 */
public class CertificateRevocationServiceImpl implements CertificateRevocationService {

	/**
	 * Keyed by serial number alone, so the issuer is ignored. If a serial appears in several CRLs,
	 * the entry from the last file loaded wins.
	 */
	private final Map<BigInteger, X509CRLEntry> revoked = new HashMap<>();
	private final CertificateAuthorityImpl certificateAuthority;

	/**
	 * Initializes the certificate revocation list
	 * @param certificateAuthority
	 * @param crlPath
	 */
	public CertificateRevocationServiceImpl(CertificateAuthorityImpl certificateAuthority, String crlPath) {
		this.certificateAuthority = certificateAuthority;
		// Every file in the directory is treated as a CRL, in the unspecified order of Files.list.
		// If the directory is missing or unreadable, the map stays empty and construction still
		// succeeds.
		try (Stream<Path> crlFiles = Files.list(Paths.get(crlPath))) {
			// Load CRLs from selected path
			crlFiles.forEach(crlFile -> loadCRL(crlFile));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a CRL file from specified filepath, verifies its signature with the CA certificate
	 * and adds the CRL entries to revoked list.
	 * @param crlFile
	 */
	public void loadCRL(Path crlFile)  {
		try ( InputStream crlStream = new FileInputStream(crlFile.toString())){

			// A file that is not a CRL fails here. loadCRL catches every exception, so one bad
			// file does not stop the remaining files from loading.
			X509CRLHolder crlHolder = new X509CRLHolder(crlStream);
			// Validate the CRL signature against the CA's certificate

			ContentVerifierProvider verifier =
			new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder())
				.build(new X509CertificateHolder(this.certificateAuthority.getCertificate().getEncoded()));

			// Entries are added only after verification, so a CRL with a bad signature leaves the
			// map unchanged.
			if (crlHolder.isSignatureValid(verifier)) {
			// CRL is valid and can be used
			// Add serial numbers of revoked certificates to the map
				Collection<? extends X509CRLEntry> entries = toX509CRL(crlHolder).getRevokedCertificates();
				if (entries != null)
				for (X509CRLEntry entry : entries) {
					revoked.put(entry.getSerialNumber(), entry);
				}
			} else throw new Exception("CRL signature is invalid");

		}catch(FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		} catch (OperatorCreationException e) {
			e.printStackTrace();
		} catch (InvalidParamException e) {
			e.printStackTrace();
		} catch (CertException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new X509CRL which will contain a single revoked certificate.
	 * @param caCert
	 * @param caPrivateKey
	 * @param revokedSerialNumber
	 * @return the signed CRL
	 * @throws Exception
	 */
	public X509CRL createCRL(X509Certificate caCert, PrivateKey caPrivateKey,
			BigInteger revokedSerialNumber) throws Exception {

		// The same instant serves as both the CRL's thisUpdate and the revocation date of its
		// single entry.
		Date now = new Date();
		X500Principal issuer = caCert.getSubjectX500Principal();

		// Create the CRL builder
		X509v2CRLBuilder crlBuilder = new JcaX509v2CRLBuilder(issuer, now);

		// Add the revoked certificate to the CRL
		Calendar nextUpdate = Calendar.getInstance();
        // nextUpdate is exactly one calendar year after the current local time.
        nextUpdate.add(Calendar.YEAR, 1);
        crlBuilder.setNextUpdate(nextUpdate.getTime());
        // Every CRL created here gives the reason privilegeWithdrawn, whatever the cause of
        // revocation.
        crlBuilder.addCRLEntry(revokedSerialNumber, now, CRLReason.privilegeWithdrawn);

        // Sign the CRL
        ContentSigner signer = new JcaContentSignerBuilder("SHA256WithRSAEncryption")
                                .setProvider("BC")
                                .build(caPrivateKey);
        // Building the signer needs the "BC" provider registered and an RSA private key. Otherwise
        // the build above throws before any CRL is produced.
        X509CRLHolder crlHolder = crlBuilder.build(signer);

        return toX509CRL(crlHolder);

	}

	/**
	 * The encoded bytes are parsed again so the caller gets the standard JCA X509CRL type rather
	 * than the Bouncy Castle holder.
	 */
	private static X509CRL toX509CRL(X509CRLHolder crlHolder) throws IOException, GeneralSecurityException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509CRL) cf.generateCRL(new ByteArrayInputStream(crlHolder.getEncoded()));
	}

	@Override
	public void revoke(X509Certificate certificate) {
		this.getCertificateYear(certificate);

	}

	@Override
	public void unrevoke(X509Certificate certificate) {

	}

	@Override
	public boolean isRevoked(X509Certificate certificate) {
		// Only the serial number is compared, so a certificate from another issuer with the same
		// serial also counts as revoked.
		return revoked.containsKey(certificate.getSerialNumber());
	}

	/**
     * Retrieves the year when the certificate is valid from
     * @param certificate
     * @return year of the certificate's notBefore date in GMT
     */
    public int getCertificateYear(X509Certificate certificate) {
    	// The year is taken in GMT so it does not depend on the default time zone. A notBefore of
    	// 23:30 GMT on 31 December gives that year, even on a machine at GMT+1.
    	Instant instant = certificate.getNotBefore().toInstant();
    	 ZonedDateTime zdt = instant.atZone(ZoneId.of("GMT"));
    	 return zdt.getYear();

    }
    
    
}
