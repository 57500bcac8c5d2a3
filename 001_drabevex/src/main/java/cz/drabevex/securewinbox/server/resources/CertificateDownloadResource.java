/*
 * Serves, on GET or POST, the certificate of the key entry in a PKCS12 keystore chosen by request
 * parameters, as a downloadable attachment. getCert reads the keystore file name and password from
 * a config section and builds a relative path under keys/. It checks that path with
 * isInsideKeysDir, loads the keystore and passes the key-entry certificate to downloadCert, which
 * encodes it and names the file. The class is prototype-scoped, so Spring creates a new instance
 * for each lookup.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.KeyStoreValidator;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppGenericException;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.annotation.Resource;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CertificateDownloadResource extends APIResourceBase
{
  @Resource private Config         config;
  @Resource private FilePathProvider pathProvider;


  @Get @Post
  public Representation getCert(Representation entity) throws AppException
  {
    ResourceUtil.addAcceptedMedia(getRequest(), MediaType.APPLICATION_OCTET_STREAM);

    // formId picks the config section. keystore is the config key whose value is the file name,
    // and the same key with Password appended holds the keystore password.
    String sectionId    = ResourceUtil.stringParam(getReference(), "formId");
    String keystoreKey  = ResourceUtil.stringParam(getReference(), "keystore");
    ConfigSection section = config.getSection(sectionId);
    String keystoreName = section.get(keystoreKey);
    String keystorePass = section.get(keystoreKey + "Password");

    String keystorePath = "keys/"+keystoreKey+"/"+keystoreName;
    // A rejected path gets the same message as a missing certificate.
    if (!isInsideKeysDir(keystorePath))
      throw new AppException("Cannot find certificate");

    try ( FileInputStream fis = new FileInputStream(pathProvider.getPath(keystorePath)) )
    {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(fis, keystorePass.toCharArray());

      X509Certificate cert = KeyStoreValidator.getKeyEntryCertificate(ks);
      if (cert == null)
        throw new AppException("Cannot find certificate");

      return downloadCert(cert, keystoreName);
    }
    catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e)
    {
      throw new AppGenericException("Error reading certificate!", e);
    }
  }


  /**
   * Normalizes away . and .. segments, then requires a relative path of at least two names whose
   * first is keys. For example, keys/../etc/x becomes etc/x and fails, while keys/swb/a.p12
   * passes. A runtime error while parsing the path counts as outside.
   */
  private static boolean isInsideKeysDir(String relativePath)
  {
    try
    {
      Path normalized = Paths.get(relativePath).normalize();
      return !normalized.isAbsolute() && normalized.getNameCount() > 1 && normalized.startsWith("keys");
    }
    catch (RuntimeException e)
    {
      return false;
    }
  }


  private Representation downloadCert(X509Certificate cert, String keystoreName) throws CertificateEncodingException
  {
    byte[] data = cert.getEncoded();
    Representation ret = new ByteArrayRepresentation(data, MediaType.APPLICATION_OCTET_STREAM, data.length);

    Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);

    // Only the last extension is replaced: agent.p12 becomes agent.cer, a.b.p12 becomes a.b.cer,
    // and a name without a dot just gets .cer appended.
    String fileName = keystoreName;
    int dot = fileName.lastIndexOf('.');
    if (dot != -1)
      fileName = fileName.substring(0, dot);

    disposition.setFilename(fileName + ".cer");
    disposition.setSize(data.length);
    ret.setDisposition(disposition);
    return ret;
  }
}
