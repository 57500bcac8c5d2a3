/*
 * Streams an export of the safe database as a JSON file download named export.json. The work runs
 * lazily inside the OutputRepresentation's write method. Services are looked up, and ExportTask
 * writes straight into the response stream, only when the body is written. LDAP failures during
 * the export are rethrown as IOException, the only checked exception type write declares.
 */
package cz.drabevex.securewinbox.server.resources;

import com.novell.ldap.LDAPException;

import cz.drabevex.libs.config.Config;
import cz.drabevex.safe.service.SafeServiceLocator;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;
import cz.drabevex.securewinbox.services.ExportTask;

import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class DbExportResource extends ServerResource
{

    @Get
    public Representation exportDb()
    {
        // Nothing is computed at this point; returning the representation defers all the work to
        // write.
        OutputRepresentation ret = new OutputRepresentation(MediaType.APPLICATION_JSON){
            @Override
            public void write(OutputStream out) throws IOException
            {
                SecureWinboxServiceLocator swbLocator = SecureWinboxServiceLocator.getInstance();
                Config config = swbLocator.getConfig();
                SafeServiceLocator locator = SafeServiceLocator.getInstance();
                // ExportTask receives the DAO, the safe box, account and tag services, and the
                // LDAP connection provider.
                ExportTask exportTask = new ExportTask(locator.getDao(), locator.getSafeBoxService(),locator.getAccountService(), locator.getTagService(), swbLocator.getLdapConnectionProvider());
                try
                {
                    exportTask.export(config, out);
                } catch (LDAPException e)
                {
                    // TODO: nejak zachytit chybu v JSONu
                    throw new IOException(e);
                }
            }

        };
        // The attachment disposition with a fixed filename makes clients save the body as
        // export.json.
        Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
        String fileName = "export.json";
        disposition.setFilename(fileName);
        ret.setDisposition(disposition);
        return ret;
    }
}
