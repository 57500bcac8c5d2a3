/*
 * Serves audit log lines filtered by source and text, either as JSON or as a plain-text file
 * download. The default line count comes from the "diagnosticLogDisplayLines" setting, and the
 * current user's auditor role is passed to the audit service.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.logging.AuditLogLine;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.restlet.data.Disposition;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AuditLogResource extends APIResourceBase {

	@Resource
	private Config config;
	
	@Resource
	private AuditService auditService;

	@Get
	public Representation getLogLines() throws AppException {
		Form query = getReference().getQueryAsForm();

		String src = ResourceUtil.stringParam(query, "src", "");
		String filter = ResourceUtil.stringParam(query, "filter", "");
		
		int displayLines = config.getInt("diagnosticLogDisplayLines");
		
		int size = ResourceUtil.intParam(query, "size", displayLines);
		boolean download = ResourceUtil.boolParam(query, "download", false);
		
		// The source "SWB" is widened to "SWB,TICKET", which createLogLines splits on commas into
		// two sources.
		List<AuditLogLine> lines = createLogLines("SWB".equals(src) ? "SWB,TICKET" : src, filter, size);
		if (download) {
			return downloadLogLines(lines);
		} else {
			putResult("data", lines);
			putResult("size", lines.size());
			// "totalRecords" holds the requested limit, not the number of lines found, while
			// "size" may be one larger because of the warning line.
			putResult("totalRecords", size);
			return jsonResult();
		}
	}

	private Representation downloadLogLines(final List<AuditLogLine> lines) {
		// The lines are written only when the representation is sent, each line through its own
		// write method.
		Representation ret = new OutputRepresentation(MediaType.TEXT_PLAIN) {

			@Override
			public void write(OutputStream out) throws IOException {
				for (AuditLogLine line: lines) {
					line.write(out);
				}
			}
		};
		Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
		// The file name carries the current ISO date.
		String fileName = String.format("sab-audit-%s.log", DateUtil.printISODate(DateUtil.now()));
		disposition.setFilename(fileName);
		ret.setDisposition(disposition );
		return ret;
	}

	private List<AuditLogLine> createLogLines(String src, String filter, int size) {
		List<AuditLogLine> lines = new ArrayList<AuditLogLine>();
		auditService.loadLines(lines, filter, size, currentUser(), SwbRole.isAuditor(currentUser()), null, null, null, src.split("[,]"));
		// Reaching the limit appends a WARN line saying that only the last lines are shown; for
		// example, with size 500, 500 loaded lines become 501 entries.
		if (lines.size() >= size) {
			lines.add(new AuditLogLine("WARN", "log too long => showing last "+ size +" lines"));
		}
		return lines;
	}

}
