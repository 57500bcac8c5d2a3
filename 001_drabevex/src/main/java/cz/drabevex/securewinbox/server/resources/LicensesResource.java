package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.securewinbox.api.ServerControlProvider;
import cz.drabevex.securewinbox.services.LicenseService;
import cz.drabevex.securewinbox.utils.FileUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class LicensesResource extends APIResourceBase {

	@Resource
	private ServerControlProvider server;
	@Resource
	private LicenseService licenseService;

	@Post
	public Representation accept(Representation entity) throws Exception {
		Representation rep = null;
		if (entity != null) {
			if (MediaType.MULTIPART_FORM_DATA.equals(entity.getMediaType(), true)) {
				// 1/ Create a factory for disk-based file items
				final DiskFileItemFactory factory = new DiskFileItemFactory();
				// Set factory constraints
				factory.setSizeThreshold(1000240);
				// 2/ Create a new file upload handler based on the Restlet
				// FileUpload extension that will parse Restlet requests and
				// generates FileItems.
				final RestletFileUpload upload = new RestletFileUpload(factory);
				List<FileItem> items;
				// 3/ Request is parsed by the handler which generates a
				// list of FileItems
				items = upload.parseRequest(getRequest());
				boolean found = false;
				Iterator<FileItem> it = items.iterator();
				while (it.hasNext() && !found) {
					FileItem fi = it.next();
					if ("fileToUpload".equals(fi.getFieldName())) {
						found = true;
						// clean up license path
						FileUtil.removeFiles(licenseService.getLicensePath());
						String filePath = fi.getName();
						filePath = FileUtil.stripPath(filePath);
						File file = new File(licenseService.getLicensePath(), filePath);
						fi.write(file);
					}
				}
				if (found) {
					server.restart();
					rep = new StringRepresentation("");
				} else {
					rep = new StringRepresentation("no file uploaded");
				}
			}
		} else {
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		}
		return rep;
	}

}
