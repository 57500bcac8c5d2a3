/*
 * Holds one subject alternative name as a type, an optional object identifier and a string value,
 * in a bean shape that maps to JSON through its getters and setters, and converts it into a Bouncy
 * Castle GeneralName. SubjectType ties each type to its GeneralName tag, and fromTag maps tags
 * back. In JSON, type appears as the enum name string, while getSubjectType and setSubjectType are
 * hidden.
 */
package cz.drabevex.securewinbox.cert;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.securewinbox.utils.CertificateFileUtils;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;

public class SubjectAlternativeName {

	private SubjectType type;
	private ASN1ObjectIdentifier oid;
	private String value;

	@Override
	public String toString() {
		return JsonUtils.toString(this);
	}

	public static enum SubjectType {
		DNS(GeneralName.dNSName),
		IP(GeneralName.iPAddress),
		EMAIL(GeneralName.rfc822Name),
		URI(GeneralName.uniformResourceIdentifier),
		DS(GeneralName.directoryName),
		OTHER(GeneralName.otherName);
		
		private int tag;

		SubjectType(int tag) {
			this.tag = tag;
		}

		int getTag() {
			return this.tag;
		}

		/**
		 * Tags not listed, such as x400Address, ediPartyName or registeredID, fall back to DNS.
		 */
		public static SubjectType fromTag(int type) {
			switch (type) {
				case GeneralName.otherName:
					return OTHER;
				case GeneralName.rfc822Name:
					return EMAIL;
				case GeneralName.dNSName:
					return DNS;
				case GeneralName.directoryName:
					return DS;
				case GeneralName.uniformResourceIdentifier:
					return URI;
				case GeneralName.iPAddress:
					return IP;
			}
			// default
			return DNS;
		}
	}

	public SubjectAlternativeName() {
	}

	public SubjectAlternativeName(SubjectType type, String value) {
		this.type = type;
        // Only the OTHER type uses oid.
        this.oid = null;
		this.value = value;
	}

    public SubjectAlternativeName(SubjectType type, ASN1ObjectIdentifier oid, String value) {
        this.type = type;
        this.oid = oid;
        this.value = value;
    }

	@JsonIgnore
	public SubjectType getSubjectType() {
		return this.type;
	}

    public ASN1ObjectIdentifier getOid() {
        return this.oid;
    }

    public String getValue() {
		return this.value;
	}

	/**
	 * Throws NullPointerException while type is unset, e.g. on an instance made by the no-argument
	 * constructor.
	 */
	public String getType() {
		return this.type.name();
	}

	public void setType(String type) {
		// valueOf needs the exact enum name, such as "DNS"; any other string throws
		// IllegalArgumentException.
		this.type = SubjectType.valueOf(type);
	}

	@JsonIgnore
	public void setSubjectType(SubjectType type) {
		this.type = type;
	}

    public void setOid(String oid) {
	    // A blank or null value leaves the current oid unchanged rather than clearing it.
	    if (StringUtils.isNotBlank(oid)) {
            this.oid = new ASN1ObjectIdentifier(oid);
        }
    }

	public void setValue(String value) {
		this.value = value;
	}

	public GeneralName toGeneralName() {
		if (type == SubjectType.OTHER) {
			// OTHER is encoded by CertificateFileUtils.otherName from oid and value.
			return new GeneralName(GeneralName.otherName, CertificateFileUtils.otherName(this.oid, this.value));
		}
		final int tag = this.type.getTag();
		// The (int, String) GeneralName constructor converts value according to the tag, e.g. an
		// IP string into address bytes or a directory string into an X500 name.
		return new GeneralName(tag, this.value);
	}
}
