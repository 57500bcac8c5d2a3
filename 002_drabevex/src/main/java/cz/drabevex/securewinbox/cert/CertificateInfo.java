/*
 * Holds the descriptive data of an X.509 certificate or PKCS#10 request: names, public key,
 * validity, serial, key usage bits, extended usage OIDs, key identifiers, subject alternative
 * names and leftover request extensions. An instance is filled in one of three ways: from an
 * existing X509Certificate via parseFromCertificate, from a request via parseFromCSR (which checks
 * the request signature first), or through setters that return this for chaining. build() turns
 * the collected values back into extensions for a new certificate. Jackson serializes the getters,
 * omitting null values, and writes binary values as hex.
 */
package cz.drabevex.securewinbox.cert;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import cz.drabevex.libs.util.Escape;
import cz.drabevex.securewinbox.cert.SubjectAlternativeName.SubjectType;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.MissingUnlimitedJCEPolicyException;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class CertificateInfo {
	
	private static final Logger log = LoggerFactory.getLogger(CertificateInfo.class);
	
	/**
	 * Certificate-signing plus CRL-signing bits in BouncyCastle's KeyUsage layout; setCAKeyUsage
	 * applies it.
	 */
	public static final int CA_KEY_USAGE = KeyUsage.keyCertSign | KeyUsage.cRLSign;
	/**
	 * Digital signature, key encipherment, data encipherment and key agreement bits;
	 * setTLSKeyUsage applies it.
	 */
	public static final int TLS_KEY_USAGE = KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement;
	/**
	 * Zero key usage means build writes no key usage extension, and hasKeyUsage(int) accepts every
	 * mask.
	 */
	public static final int KSAPI_KEY_USAGE = 0;
	
	private String alias;
	private String issuer;
	private X500Name issuerX500;
	private String subject;
	private X500Name subjectX500;
	private BigInteger serial;
	private Date notBefore;
	private Date notAfter;
	private PublicKey publicKey;
	private boolean ca;
	/**
	 * Bits follow the BouncyCastle KeyUsage constants, where digitalSignature is 0x80; 0 means
	 * nothing was recorded.
	 */
	private int keyUsage;
	/**
	 * Copied from getBasicConstraints: -1 for a non-CA certificate, otherwise the allowed path
	 * length. build never writes it.
	 */
	int pathLenConstraint;
	/**
	 * Defaults to RSA and keeps its current value when setKeyAlg meets a key type it does not
	 * support.
	 */
	KeyAlgorithm keyAlg = KeyAlgorithm.RSA;
	private String sigAlg;
	private List<String> extendedKeyUsage;
	private byte[] fingerprint; 
	private byte[] authorityKeyIdentifier;
	private byte[] subjectKeyIdentifier;
	/**
	 * Kept in parse or insertion order, with duplicates kept; build encodes them in the same
	 * order.
	 */
	private final List<SubjectAlternativeName> altNames = new ArrayList<>();
	/**
	 * Request extensions that parseExtension did not absorb; build copies them into the new
	 * certificate.
	 */
	private final List<Extension> exts = new ArrayList<Extension>();
	
	boolean privateKeyEntry;
	private boolean selfSigned;
	/**
	 * When true, build leaves out key usage and extended key usage.
	 */
	private boolean noext;
	
	/**
	 * Kept out of JSON output.
	 */
	@JsonIgnore
	public boolean isNoext() {
		return noext;
	}
	
	public void setNoext(boolean noext) {
		this.noext = noext;
	}

	public CertificateInfo(String alias) {
		this.alias = alias;
	}
	
	/**
	 * The key type is derived at once; a null key falls into the warning branch of setKeyAlg and
	 * throws NullPointerException there.
	 */
	public CertificateInfo(String alias,String subject,PublicKey publicKey) {
		this.alias = alias;
		this.subject = subject;
		this.publicKey = publicKey;
		setKeyAlg(publicKey);
	}
	
	public void setKeyAlg(PublicKey publicKey) {
		if(publicKey instanceof RSAPublicKey) {
			keyAlg = KeyAlgorithm.RSA;
		}else if(publicKey instanceof ECPublicKey) {
			keyAlg = KeyAlgorithm.EC;
		}else {
			log.warn("Unsupported key type ("+publicKey.getClass().getSimpleName()+")!");
		}
	}
	
	/**
	 * Parsing runs before privateKeyEntry is set, so the flag only reflects the argument passed
	 * in.
	 */
	public CertificateInfo(String alias,X509Certificate cert,boolean privateKeyEntry) {
		this.alias = alias;
		parseFromCertificate(cert);
		setKeyAlg(cert.getPublicKey());
		this.privateKeyEntry = privateKeyEntry;
	}
	
	public CertificateInfo(String alias,PKCS10CertificationRequest csr) throws InvalidKeySpecException, IOException, AppException {
		this.alias = alias;
		// parseFromCSR must run first, because it is what sets publicKey before setKeyAlg reads
		// it.
		parseFromCSR(csr);
		setKeyAlg(publicKey);
	}
	
	/**
	 * Order matters: the subject and key are read first, then the request is rejected if it fails
	 * its own signature check, and only then are requested extensions taken in. Verification
	 * failures become AppException, and a missing algorithm becomes
	 * MissingUnlimitedJCEPolicyException.
	 */
	private void parseFromCSR(PKCS10CertificationRequest csr) throws InvalidKeySpecException, IOException, AppException {
		this.subject = csr.getSubject().toString();
		this.subjectX500 = csr.getSubject();
		
		try {
			this.publicKey = CertificateUtils.parsePublicKey(csr.getSubjectPublicKeyInfo().getEncoded());
			
			// The request is verified against the key it carries, which shows the requester holds
			// the matching private key.
			if(!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(csr.getSubjectPublicKeyInfo()))) {
				throw new AppException("Invalid CSR Signature!");
			}
			
			Attribute[] attrs = csr.getAttributes();
			for(Attribute attr : attrs) {
				if(attr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
					// Only the first value of the extensionRequest attribute is read.
					Extensions extensions = Extensions.getInstance(attr.getAttrValues().getObjectAt(0));
					Enumeration<ASN1ObjectIdentifier> e = extensions.oids();
					while(e.hasMoreElements()) {
						ASN1ObjectIdentifier oid = e.nextElement();
						Extension ext = extensions.getExtension(oid);
						// SAN, key usage and extended key usage land in dedicated fields; any
						// other extension is kept verbatim for build.
						if(!parseExtension(ext)) {
							exts.add(ext);
						}
					}
				}
			}
			
		} catch (OperatorCreationException | PKCSException e) {
			throw new AppException("Failed to verify CSR Signature ("+e.getMessage()+")!", e);
		} catch (NoSuchAlgorithmException e) {
			throw new MissingUnlimitedJCEPolicyException();
		}
		
	}

	/**
	 * Returns true only for the three extension types it stores, so the caller knows which ones to
	 * keep in exts.
	 */
	private boolean parseExtension(Extension ext) {
		boolean ret = true;
		ASN1ObjectIdentifier oid = ext.getExtnId();
		if(Extension.subjectAlternativeName.equals(oid)) {
			ASN1Encodable val = ext.getParsedValue();
			GeneralNames generalNames = GeneralNames.getInstance(val);
			parseAltSubjectNames(generalNames);
		}else if(Extension.keyUsage.equals(oid)) {
			keyUsage = parseKeyUsage(ext);
		}else if(Extension.extendedKeyUsage.equals(oid)) {
			extendedKeyUsage = parseExtendedKeyUsage(ext);
		}else {
			ret = false;
		}
		return ret;
	}

	private int parseKeyUsage(Extension ext) {
		ASN1Primitive ap = KeyUsage.getInstance(ext.getParsedValue()).toASN1Primitive();
		DERBitString bitString = (DERBitString)ap; 
		// The bit string's integer value uses the same layout as the KeyUsage constants, so it can
		// be compared directly with CA_KEY_USAGE and TLS_KEY_USAGE.
		return bitString.intValue();
	}

	private List<String> parseExtendedKeyUsage(Extension ext) {
		KeyPurposeId[] usages = ExtendedKeyUsage.getInstance(ext.getParsedValue()).getUsages();
		List<String> ret = new ArrayList<>(usages.length);
		for(KeyPurposeId usage : usages) {
			ret.add(usage.getId());
		}
		return ret;
	}

	/**
	 * Failures in computing the fingerprint, reading extended key usage or checking self-signature
	 * are only logged at debug level, and the affected field keeps its previous value.
	 */
	public void parseFromCertificate(X509Certificate cert) {
		this.issuer = cert.getIssuerDN().toString();
		this.subject = cert.getSubjectDN().toString();
		
		subjectX500 = JcaX500NameUtil.getSubject(cert);
		
		this.publicKey = cert.getPublicKey();
		this.serial = cert.getSerialNumber();
		this.notBefore = cert.getNotBefore();
		this.notAfter = cert.getNotAfter();
		try {
			this.fingerprint = CertificateUtils.computeFingerprint(cert);
		} catch (CertificateEncodingException | NoSuchAlgorithmException e) {
			log.debug("failed to compute fingerprint of certificate '"+alias+"'!", e);
		}
		this.sigAlg = cert.getSigAlgName();
		
		// getExtensionValue returns the extension value wrapped in a DER OCTET STRING, so it is
		// unwrapped once before the AuthorityKeyIdentifier is parsed.
		byte []extensionValue = cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
		if(extensionValue != null) {
			ASN1OctetString akiOc = ASN1OctetString.getInstance(extensionValue);
			AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(akiOc.getOctets());
			authorityKeyIdentifier= aki.getKeyIdentifier();
		}
		
		extensionValue = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
		if(extensionValue != null) {
			ASN1OctetString akiOc = ASN1OctetString.getInstance(extensionValue);
			SubjectKeyIdentifier ski = SubjectKeyIdentifier.getInstance(akiOc.getOctets());
			subjectKeyIdentifier = ski.getKeyIdentifier();
		}
		
		keyUsage = keyUsageToInt(cert.getKeyUsage());
		pathLenConstraint = cert.getBasicConstraints();
		// getBasicConstraints returns -1 exactly when the certificate is not a CA.
		this.ca = cert.getBasicConstraints() != -1;
		
		try {
			extendedKeyUsage = cert.getExtendedKeyUsage();
		}catch(CertificateParsingException e) {
			if(log.isDebugEnabled())
				log.debug("failed to parse extended key usage from certificate '"+alias+"'", e);
		}
		
		parseAltNames(cert);
		
		try {
			selfSigned = CertificateUtils.isSelfSigned(cert);
		} catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException e) {
			log.debug("failed to test if certificate '"+alias+"' is self-signed!", e);
		}
		
		// Marks certificates that carry none of the four usage or identifier extensions, so a
		// rebuild from this data adds no key usage either.
		if(keyUsage == 0 && extendedKeyUsage == null && subjectKeyIdentifier == null && authorityKeyIdentifier == null) {
			noext = true;
		}
	}

	public int getPathLenConstraint() {
		return pathLenConstraint;
	}

	/**
	 * A missing SAN extension leaves altNames unchanged; a malformed one surfaces as a
	 * RuntimeException.
	 */
	private void parseAltNames(X509Certificate cert) {
		byte[] extData = cert.getExtensionValue(Extension.subjectAlternativeName.getId());
		if(extData == null)
			return;
		
		GeneralNames generalNames;
		try {
			ASN1Primitive ext = DERTaggedObject.fromByteArray(extData);
			generalNames = GeneralNames.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext.getEncoded()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		parseAltSubjectNames(generalNames);
	}

	/**
	 * Appends to altNames without clearing it, so parsing the same names twice duplicates them.
	 */
	public void parseAltSubjectNames(GeneralNames generalNames) {
		for(GeneralName generalName : generalNames.getNames()) {
			SubjectAlternativeName san = parseAltName(generalName);
			addAltName(san);
		}
	}

	public SubjectAlternativeName parseAltName(GeneralName generalName) {
		SubjectAlternativeName san;
		// Tag 0 is otherName, which carries an OID plus a value and needs its own decoding.
		if(generalName.getTagNo() == 0) {
			san = parseOtherName(generalName);
		}else {
			String name = toString(generalName);
			san = new SubjectAlternativeName(SubjectType.fromTag(generalName.getTagNo()),name);
		}
		return san;
	}

	private String toString(GeneralName generalName) {
		switch(generalName.getTagNo()) {
		case GeneralName.iPAddress:
			try {
				return InetAddress.getByAddress(((ASN1OctetString)generalName.getName()).getOctets()).getHostAddress();
			}catch(UnknownHostException e) {
				throw new RuntimeException("Error parsing IP address alternative subject! ("+e.getMessage()+")",e);
			}
		default:
			return generalName.getName().toString();
		}
	}

	/**
	 * Expects the otherName sequence to hold the type OID followed by a tagged value. The value's
	 * text form becomes the name, and any other structure throws ClassCastException.
	 */
	public SubjectAlternativeName parseOtherName(GeneralName generalName) {
		DLSequence seq = (DLSequence) generalName.getName();
		ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
		DLTaggedObject value = (DLTaggedObject) seq.getObjectAt(1).toASN1Primitive();
		
		return new SubjectAlternativeName(SubjectType.OTHER,oid,value.getExplicitBaseObject().toString());
	}
	
	/**
	 * Alternative path through the JCA collection, where each entry is a list of an Integer tag
	 * and a value; parse errors are logged and ignored.
	 */
	private void parseAltNamesOld(X509Certificate cert) {
		try {
			Collection<List<?>> an = cert.getSubjectAlternativeNames();
			if(an != null) {
				for(List<?> gn : an) {
					int type = (int)gn.get(0);
					parseAltName(gn, type);
				}
			}
		} catch (CertificateParsingException e) {
			log.debug("failed to parse certificate '"+alias+"'!", e);
		}
	}

	/**
	 * For otherName, the JCA API supplies the value as DER bytes, so it goes through byte decoding
	 * instead of toString.
	 */
	public void parseAltName(List<?> gn, int type) {
		if(type == 0) {
			parseOtherName(type, gn);
		}else {
			SubjectAlternativeName san = new SubjectAlternativeName(SubjectType.fromTag(type),gn.get(1).toString());
			addAltName(san);
		}
	}

	/**
	 * Expects the name nested two explicit tags deep; on an IOException the entry is skipped.
	 */
	private void parseOtherName(int type, List<?> gn) {
		try {
			DLSequence seq = (DLSequence) DLSequence.fromByteArray((byte[])gn.get(1));
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seq.getObjectAt(0);
			DERTaggedObject othername = (DERTaggedObject) seq.getObjectAt(1);
			DERTaggedObject tname = (DERTaggedObject) othername.getExplicitBaseObject();
			String name = tname.getExplicitBaseObject().toString();
			SubjectAlternativeName san = new SubjectAlternativeName(SubjectType.OTHER,oid,name);
			addAltName(san);
		} catch (IOException e) {
			if(log.isDebugEnabled())
				log.debug("failed to parse SAN type "+type+" -> ignoring", e);
			return;
		}
	}
	
	@JsonSerialize(using=BinaryToHexSerializer.class)
	public byte[] getFingerprint() {
		return fingerprint;
	}
	
	@JsonSerialize(using=BinaryToHexSerializer.class)
	public byte[] getAuthorityKeyIdentifier() {
		return authorityKeyIdentifier;
	}
	
	@JsonSerialize(using=BinaryToHexSerializer.class)
	public byte[] getSubjectKeyIdentifier() {
		return subjectKeyIdentifier;
	}
	
	// Packs the JCA key usage flags into the bit layout used by BouncyCastle's KeyUsage
	static int keyUsageToInt(boolean[] kusg) {
		int n = 0;
		if(kusg != null) {
			for (int i = 0; i < kusg.length; i++) n = (n << 1) + (kusg[i] ? 1 : 0);
		}
		// decipherOnly ends up in bit 0 and would be lost by the shift, so it is first moved to
		// 0x10000; after the shift it becomes 0x8000, the BouncyCastle decipherOnly bit.
		if((n & 1) == 1) n |= 0x10000;
		return (n >> 1);
	}

	public CertificateInfo setValidityInSeconds(int validitySeconds,int skewSeconds) {
		setValidity(Calendar.SECOND,validitySeconds,skewSeconds);
		return this;
	}
	
	public CertificateInfo setValidityInDays(int validityDays,int skewSeconds) {
		setValidity(Calendar.DAY_OF_YEAR,validityDays,skewSeconds);
		return this;
	}
	
	public CertificateInfo setValidityInYears(int validityYears, int skewSeconds) {
		setValidity(Calendar.YEAR,validityYears,skewSeconds);
		return this;
	}
	
	/**
	 * Both ends are widened by the skew. With the time now 12:00:00, a skew of 60 and a validity
	 * of one day, notBefore is 11:59:00 today and notAfter is 12:01:00 tomorrow. The skew is added
	 * back before the validity so the period is counted from now.
	 */
	private void setValidity(int validityCalendarUnit,int validity,int skewSeconds) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, -skewSeconds);
		notBefore = cal.getTime();
		cal.add(Calendar.SECOND, skewSeconds);
		cal.add(validityCalendarUnit, validity);
		cal.add(Calendar.SECOND, skewSeconds);
		notAfter = cal.getTime();
	}
	
	public CertificateInfo setKeyUsage(int keyUsage) {
		this.keyUsage = keyUsage;
		return this;
	}
	
	public String getIssuerCn() {
		return getDNAttribute(issuer, BCStyle.CN);
	}
	
	public String getCn() {
		return getDNAttribute(subject, BCStyle.CN);
	}
	
	/**
	 * Takes the first RDN of the given type and its first value, converts it to IETF string form,
	 * then unescapes with backslash as the escape character. Returns null when the attribute is
	 * absent.
	 */
	private String getDNAttribute(String dn,ASN1ObjectIdentifier type)
	{
	    RDN[] rdns = new X500Name(dn).getRDNs(type);
	    if(rdns == null || rdns.length == 0) {
	    	return null;
	    }

	    
	    return Escape.unescape(IETFUtils.valueToString(rdns[0].getFirst().getValue()),'\\');
	}
	
	public String getOu() {
		return getDNAttribute(subject, BCStyle.OU);
	}
	
	public String getOrg() {
		return getDNAttribute(subject, BCStyle.O);
	}

	public String getLocality() {
		return getDNAttribute(subject, BCStyle.L);
	}
	
	public String getState() {
		return getDNAttribute(subject, BCStyle.ST);
	}

	public String getPostalCode() {
		return getDNAttribute(subject, BCStyle.POSTAL_CODE);
	}
	
	public String getCountry() {
		return getDNAttribute(subject, BCStyle.C);
	}
	
	public String getAlias() {
		return alias;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public X500Name getSubjectX500() {
		return subjectX500;
	}
	
	public CertificateInfo setSubject(String subject) {
		this.subject = subject;
		return this;
	}

	public CertificateInfo setCa(boolean ca) {
		this.ca = ca;
		return this;
	}
	
	public boolean isCa() {
		return ca;
	}

	public boolean isPrivateKeyEntry() {
		return privateKeyEntry;
	}
	
	/**
	 * Basic constraints is critical only for a CA. Key usage is written as critical, and extended
	 * key usage is always the fixed pair clientAuth plus serverAuth, regardless of the
	 * extendedKeyUsage field.
	 */
	public void build(CertificateExtensions extensions) throws IOException {
		if(ca) {
			extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}else {
			extensions.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
		}
		
		if(!noext && keyUsage != 0) {
			extensions.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
			extensions.addExtension(Extension.extendedKeyUsage, false,
					new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_clientAuth,KeyPurposeId.id_kp_serverAuth}));
		}
		
		if(!altNames.isEmpty()) {
			ArrayList<GeneralName> names = new ArrayList<>();
			for(SubjectAlternativeName altSubject : altNames) {
				names.add(altSubject.toGeneralName());
			}
			extensions.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[names.size()])));
		}
		
		for(Extension ext : exts) {
			// Basic constraints was already added above, so the carried-over copy is skipped to
			// avoid a duplicate.
			if(Extension.basicConstraints.equals(ext.getExtnId())) {
				continue;
			}
			extensions.addExtension(ext.getExtnId(), ext.isCritical(), ext.getParsedValue());
		}
		
		
	}
	
	@JsonIgnore
	public PublicKey getPublicKey() {
		return publicKey;
	}
	
	/**
	 * An RSA key reports its modulus length, e.g. 2048. An EC key reports its field size, e.g. 256
	 * for a 256-bit prime curve. Any other key type throws.
	 */
	public int getKeySize() {
		if(publicKey instanceof RSAPublicKey) {
			RSAPublicKey rsaPk = (RSAPublicKey)publicKey;
			return rsaPk.getModulus().bitLength();
		}else if(publicKey instanceof ECPublicKey) {
			ECPublicKey ecPk = (ECPublicKey)publicKey;
			// Measured as the bit size of the curve's underlying field.
			return ecPk.getParams().getCurve().getField().getFieldSize();
		}
		throw new RuntimeException("Unsupported key type!");
	}

	@JsonSerialize(using=PublicKeySerializer.class)
	public byte[] getPublicKeyBytes() {
		return publicKey.getEncoded();
	}
	
	public String getIssuer() {
		return issuer;
	}
	
	/**
	 * issuerX500 is derived only while it is still null, so a later setIssuer changes the string
	 * alone; setIssuerX500 mirrors this.
	 */
	public CertificateInfo setIssuer(String issuer) {
		this.issuer = issuer;
		if(issuerX500 == null) {
			issuerX500 = new X500Name(issuer);
		}
		return this;
	}

	public CertificateInfo setIssuerX500(X500Name x500Name) {
		this.issuerX500 = x500Name;
		if(issuer == null) {
			issuer = issuerX500.toString();
		}
		return this;
	}
	
	public Date getNotBefore() {
		return notBefore;
	}
	
	public CertificateInfo setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
		return this;
	}
	
	public Date getNotAfter() {
		return notAfter;
	}
	
	public CertificateInfo setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
		return this;
	}
	
	/**
	 * toByteArray is two's complement, so a serial with the top bit set gets a leading zero byte:
	 * 128 becomes "0080".
	 */
	public String getSerial() {
		return Hex.toHexString(serial.toByteArray());
	}
	
	public CertificateInfo setSerial(BigInteger serial) {
		this.serial = serial;
		return this;
	}

	public int getKeyUsage() {
		return keyUsage;
	}

	public List<String> getExtendedKeyUsage() {
		return extendedKeyUsage;
	}
	
	public CertificateInfo setExtendedKeyUsage(List<String> extendedKeyUsage) {
		this.extendedKeyUsage = extendedKeyUsage;
		return this;
	}

	public String getSigAlg() {
		return sigAlg;
	}
	
	public CertificateInfo addAltName(SubjectAlternativeName altName) {
		altNames.add(altName);
		return this;
	}

	/**
	 * Returns the live list, so changes made by callers affect what build writes.
	 */
	public List<SubjectAlternativeName> getAltNames() {
		return altNames;
	}
	
	public void clearAltNames() {
		altNames.clear();
	}

	public void setSelfSigned(boolean selfSigned) {
		this.selfSigned = selfSigned;
	}
	
	public boolean isSelfSigned() {
		return selfSigned;
	}

	public X500Name getIssuerX500() {
		return issuerX500;
	}

	public void setCAKeyUsage() {
		setCa(true);
		setKeyUsage(CertificateInfo.CA_KEY_USAGE);
	}
	
	public void setTLSKeyUsage() {
		setKeyUsage(CertificateInfo.TLS_KEY_USAGE);
	}
	
	/**
	 * Leaves keyUsage unchanged, but together with noext, build then writes only basic
	 * constraints, SANs and carried extensions.
	 */
	public void setKSAPIKeyUsage() {
		setCa(true);
		setNoext(true);
	}
	
	public KeyAlgorithm getKeyAlg() {
		return keyAlg;
	}

	/**
	 * Requires every bit of the mask; keyUsage 0 counts as unrestricted. With keyUsage 0x86, mask
	 * 0x80 passes but 0x88 fails.
	 */
	public boolean hasKeyUsage(int mask) {
		return ((keyUsage & mask) == mask) || keyUsage == 0;
	}
	
	public boolean hasExtendedKeyUsage(KeyPurposeId purpose) {
		// Compares dotted OID strings; a null list means no extended usage, so this returns false.
		return extendedKeyUsage != null && extendedKeyUsage.contains(purpose.getId()); 
	}

	/**
	 * ANY and CA always pass. SSL also needs the serverAuth OID, so a certificate without extended
	 * key usage fails it even when keyUsage is 0.
	 */
	public boolean hasKeyUsage(KeyUsageFilter keyUsageFilter) {
		switch(keyUsageFilter) {
		case ANY:
			return true;
		case API:
			return hasKeyUsage(KeyUsage.digitalSignature);	
		case CA:
			return true;
		case SSL:
			return hasKeyUsage(KeyUsage.digitalSignature) && hasExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth);
		}
		return true;
	}

}
