/*
 * Serves the stored certificate file of one account as an attachment download. The account id
 * comes from the formId query parameter, the account must exist, and the caller needs READ on its
 * parent safe box. The file is looked up in the attachments directory as "<id>.out" and sent under
 * the name "out". Any exception, including a missing or non-numeric formId that makes parseLong
 * throw, yields a 400 response with a plain error message.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;

import java.io.File;

import org.restlet.data.Disposition;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;

public class AccountCertDownloadResource extends AbstractSafeResource
{

    @Get
    public Representation getCert()
    {
        try
        {
            Form queryParams = getReference().getQueryAsForm();
            long accountId = Long.parseLong(queryParams.getFirstValue("formId", ""));
            // Zero and negative ids are rejected before the account service is queried.
            if(accountId<=0){
                requestFailed("invalidId");
                return null;
            }

            Account account = accountService().get(accountId);
            if (account == null)
            {
                requestFailed("account not exists");
                return null;
            }

            if (!checkSafeBoxACL(account.getParentBox(), ObjectPermissions.READ))
            {
                accessDenied();
                return null;
            }
            
           String fileName = "out";
            // For example, id 42 resolves to the file 42.out inside the attachments path.
            File file = new File(SecureWinboxServiceLocator.getInstance().getServer().getFilePathProvider().getPath("attachments"), accountId+"."+fileName);
            Representation ret = new FileRepresentation(file, MediaType.APPLICATION_OCTET_STREAM);
            Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
            disposition.setFilename(fileName);
            ret.setDisposition(disposition);
            return ret;
        } catch (Exception e)
        {
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            return new StringRepresentation("Error reading certificate!");
        }
    }
}
