/*
 * Exports a safe box as a downloadable CSV file. The POST handler loads the box, requires read
 * permission for the caller, and obtains the rows from the account service using the access code
 * in the request body. It returns a plain-text representation that writes each row as a CSV line
 * when the response is streamed, with the box name plus .csv as the attachment filename.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class SafeBoxExportResource extends AbstractSafeResource {

    @Post
    public Representation exportSafeBox(Representation entity) throws AppException {
        Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId");
        Box safeBox = boxService.loadSafeBox(safeBoxId);
        if (permissionService.getPerms(currentUser(), safeBox).cannotRead())
            throw new AccessDeniedException("You do not have permissions to export Safe Box '" + safeBox.getName() + "'");

        AccessCode<User> accessCode = getRequestAccessCode(entity);
        // All rows are produced before the response is built, so any export failure surfaces here
        // as an exception rather than part-way through the stream.
        List<List<String>> lines = accountService.exportSafeBox(safeBox, accessCode);

        Representation ret = new OutputRepresentation(MediaType.TEXT_PLAIN) {

            @Override
            public void write(OutputStream out) throws IOException {
                // write runs when Restlet sends the body, after this method has returned; it only
                // iterates the prepared lines.
                for (List<String> line : lines)  ResourceUtil.writeCsvLine(out, line);
            }
        };
        Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
        // The box name is used as is for the filename, so a box named Finance downloads as
        // Finance.csv.
        disposition.setFilename(safeBox.getName() + ".csv");
        ret.setDisposition(disposition);
        return ret;
    }
}
