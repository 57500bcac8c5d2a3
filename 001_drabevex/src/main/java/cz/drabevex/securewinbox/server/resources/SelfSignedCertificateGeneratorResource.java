/*
 * Generates a self-signed certificate and keystore from a web form, inside a per-certificate
 * directory under the "keys" path. createForm builds the form definition with defaults, validators
 * and the values restored from that directory's last_vals.json. After the form is submitted,
 * createBean derives the keystore name and password, and doProcessForm creates the directory, runs
 * the generator and then saves the submitted values for next time. Every path is resolved from the
 * "certId" request attribute.
 */
package cz.drabevex.securewinbox.server.resources;

import com.fasterxml.jackson.core.JsonGenerator;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.ISOCountries;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.libs.config.NewFileValidator;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.crypto.RSAKeySize;
import cz.drabevex.libs.crypto.SelfSignedCert;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppGenericException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.operator.OperatorCreationException;
import org.restlet.data.Form;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Resource for self-signed certificate generator
 */
@Component
@Scope("prototype")
public class SelfSignedCertificateGeneratorResource extends AbstractFormResource<SelfSignedCertificateGeneratorResource.SelfSignedCertificateData> {
	private static final Logger log = LoggerFactory.getLogger(SelfSignedCertificateGeneratorResource.class);

	/**
	 * Name of the single form section; createForm, restoreValues and storeValues all look the
	 * section up by this name.
	 */
	private static final String CERTGEN_FORM = "certgen.form";


	/**
	 * Root directory for certificate folders, resolved once per instance from the path provider's
	 * "keys" entry.
	 */
	private final String basePath;

	@Autowired
	public SelfSignedCertificateGeneratorResource(final FilePathProvider pathProvider) {
		basePath = pathProvider.getPath("keys");
	}

	@Override
	protected void doProcessForm(final Config form, final SelfSignedCertificateData certData) throws AppException {
		String certId = ResourceUtil.stringAttr(getRequest(), "certId");
		File certPath = certDirectory(certId);
		if (!certPath.exists() && !certPath.mkdirs()) {
			throw new AppException("Error creating path: "+certPath.getAbsolutePath());
		}
		try {
			generate(certPath, form);
			storeValues(form);
			putResult("keystoreName", certData.getHttpsKeystore());
			putResult("keystorePassword", form.get("password_new"));
		} catch (NoSuchAlgorithmException e) {
			throw new AppRuntimeException(e);
		} catch (IOException | OperatorCreationException | GeneralSecurityException e) {
			throw new AppGenericException("Error generating self-signed certificate", e);
		}
	}

	private void generate(final File certPath, final Config form) throws OperatorCreationException, IOException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, KeyStoreException {
		// The "ca" and "noext" flags come from the URL query string, not the form, and both
		// default to false when absent.
		Form queryParams = getReference().getQueryAsForm();
		boolean ca = ResourceUtil.boolParam(queryParams, "ca", false);
		boolean noext = ResourceUtil.boolParam(queryParams, "noext", false);
		SelfSignedCert.generate(certPath.getAbsolutePath(), form, ca, noext);
	}

	@Override
	protected SelfSignedCertificateData createBean(final Config form) throws ConfigValueException, AppException {
		SelfSignedCertificateData certData = new SelfSignedCertificateData();
		certData.setHttpsKeystore(form.get("alias")+".p12");
		certData.setHttpsKeystorePassword(form.get("password_new"));

		return certData;
	}
	
	@Override
	protected Config createForm(final Map<String, Object> data) throws AppException {
		Config formDef = new Config("certgen.");
		ConfigSection cs = formDef.newSection(CERTGEN_FORM);
		// Validation stops at the first error.
		cs.setExitValidationAfterFirstError(true);

		cs.add("alias", "selfsigned").setRequired();
		cs.add("subject").setRequired();
		cs.add("validity", 10);
		cs.add("keySize", RSAKeySize.class, RSAKeySize.RSA_2048);
		cs.add("ou");
		cs.add("org");
		cs.add("country", new ISOCountries());
		cs.add("altSubject").setMultivalue().setOptional();
		
		//validator
		cs.addValidator(new IntValueValidator("validity", 1, 10));
		cs.add("password_new", "").setOptional().setSecret().set("showPasswordStructure", true).setHidden();
		cs.add("password_repeat", "").setOptional().setSecret().setHidden();
		cs.addValidator(new PasswordChangeValidator("password_new", "password_repeat").errorMessage("m:cfg.err.passmatch"));
		
		String certId = ResourceUtil.stringAttr(getRequest(), "certId");
		File certPath = certDirectory(certId);
		// This validator gets the same alias field, ".p12" suffix and directory that createBean
		// and doProcessForm use for the keystore file.
		cs.addValidator(new NewFileValidator("alias", ".p12", certPath.getAbsolutePath(), "cfg.err.certfilealreadyexists"));

		// Init runs before restoring, so values saved from an earlier submission are set on top of
		// the declared defaults.
		formDef.init();
		restoreValues(formDef, certId);

		return formDef;
	}
	
	/**
	 * Problems are only logged at debug level and never reach the caller. A missing file, a read
	 * error or stored values the form rejects all leave the form with its defaults.
	 */
	private void restoreValues(final Config form, final String certId) {
		ConfigSection cs = form.getSection(CERTGEN_FORM);
		File storedFile = getStoredValuesFilename(certId);
		try {
			String stored = FileUtils.readFileToString(storedFile);
			@SuppressWarnings("unchecked")
			Map<String, Object> storedValues = JsonUtils.parseObjectValue(stored);
			if (storedValues != null) {
				form.set(CERTGEN_FORM, new ConfigValues(form, cs, storedValues), messages);
			}
		} catch (ConfigValueException e) {
			log.debug("error setting stored values ({})", storedFile.getAbsolutePath(), e);
		} catch (FileNotFoundException e) {
			log.debug("no stored values for certificate '{}'", certId);
		} catch (IOException e) {
			log.debug("error reading stored values ({})", storedFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Serializes the section's current values as one JSON object into memory, then writes it to
	 * last_vals.json. FileNotFoundException is caught before its supertype IOException; no write
	 * failure fails the request.
	 */
	private void storeValues(final Config form) throws AppException {
		String certId = ResourceUtil.stringAttr(getRequest(), "certId");
		ConfigSection cs = form.getSection(CERTGEN_FORM);
		StringWriter out = new StringWriter(1000);
		File storedFile = getStoredValuesFilename(certId);
		try (JsonGenerator gen = JsonUtils.createGenerator(out)) {
			gen.writeStartObject();
			JsonUtils.writeValues(gen, cs.getValues(), false);
			gen.writeEndObject();
			gen.flush();
			
			FileUtils.writeStringToFile(storedFile, out.toString());
		} catch (FileNotFoundException e) {
			log.debug("error writing stored values for certificate '{}'", storedFile.getAbsolutePath());
		} catch (IOException e) {
			//ignore
		} catch (GeneralSecurityException e) {
			log.debug("error writing stored values ({})", storedFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Builds basePath/certId/last_vals.json directly and does not go through the containment check
	 * in certDirectory.
	 */
	private File getStoredValuesFilename(final String certId) {
		return new File(basePath, certId+"/last_vals.json");
	}

	/**
	 * Both paths are compared in canonical form, so ".." segments and symbolic links are resolved
	 * first. A certId of "../other" resolves to a sibling of basePath and is rejected with an
	 * AppException. An I/O error while resolving is wrapped as a generic error.
	 */
	private File certDirectory(final String certId) throws AppException {
		File certPath = new File(basePath, certId+"/");
		boolean inside;
		try {
			File base = new File(basePath, "").getCanonicalFile();
			inside = certPath.getCanonicalFile().toPath().startsWith(base.toPath());
		} catch (IOException e) {
			throw new AppGenericException("Error resolving path: "+certPath.getAbsolutePath(), e);
		}
		if (!inside) {
			throw new AppException("Invalid certificate path: "+certPath.getAbsolutePath());
		}
		return certPath;
	}

	/**
	 * Bean built by createBean from the submitted form and passed to doProcessForm, which reads
	 * only the keystore name from it.
	 */
	protected static final class SelfSignedCertificateData {
		private String httpsKeystore;
		private String httpsKeystorePassword;

		public String getHttpsKeystore() {
			return httpsKeystore;
		}
		public void setHttpsKeystore(final String httpsKeystore) {
			this.httpsKeystore = httpsKeystore;
		}
		public String getHttpsKeystorePassword() {
			return httpsKeystorePassword;
		}
		public void setHttpsKeystorePassword(final String httpsKeystorePassword) {
			this.httpsKeystorePassword = httpsKeystorePassword;
		}
	}
}
