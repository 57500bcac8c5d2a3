/*
 * Answers GET and HEAD for one fixed file on disk, looked up afresh on each request, so a file
 * that appears or changes later is served without a restart; other methods get 405, and a missing
 * path or a directory gets 404.
 */
package cz.drabevex.libs.restlet;

import java.io.File;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.FileRepresentation;

/**
 * Serves one file; with a download name it is sent as an attachment of that name.
 */
public class FileResource extends Restlet {

	private final String filePath;
	private final String downloadName;
	private final MediaType mediaType;

	public FileResource(String filePath, String downloadName, MediaType mediaType) {
		this.filePath = filePath;
		this.downloadName = downloadName;
		this.mediaType = mediaType;
	}

	@Override
	public void handle(Request request, Response response) {
		super.handle(request, response);
		if (!Method.GET.equals(request.getMethod()) && !Method.HEAD.equals(request.getMethod())) {
			response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return;
		}
		File file = new File(filePath);
		// isFile is false both for a missing path and for a directory.
		if (!file.isFile()) {
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}
		FileRepresentation rep = new FileRepresentation(file, mediaType);
		// Without a download name no disposition is attached, and the client decides how to show
		// the file.
		if (downloadName != null) {
			Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
			disposition.setFilename(downloadName);
			rep.setDisposition(disposition);
		}
		response.setEntity(rep);
		response.setStatus(Status.SUCCESS_OK);
	}
}
