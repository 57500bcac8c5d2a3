/*
 * Serves log files either as JSON lines for display or as a plain-text download. The file is
 * either an LDAP connector's sync log or the daily application log for a date. Lines pass through
 * LogReader and LogFilter into a buffer limited to "size" lines, and display requests keep only
 * exception lines. A "details" request instead streams LogInterceptor's output as
 * error-details.txt.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.logging.AppLogLineParser;
import cz.drabevex.logging.CircularBuffer;
import cz.drabevex.logging.ExceptionFilter;
import cz.drabevex.logging.LogFilter;
import cz.drabevex.logging.LogInterceptor;
import cz.drabevex.logging.LogLine;
import cz.drabevex.logging.LogReader;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ldap.LDAPService;
import cz.drabevex.securewinbox.services.LogService;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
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
public class LogViewResource extends APIResourceBase {

	@Resource
	private LogService logService;
	@Resource
	protected LogInterceptor logInterceptor;
	@Resource
	private LDAPService ldapService;

	@Get
	public Representation getLogLines() throws AppException {

		// Show log lines
		Form query = getReference().getQueryAsForm();
		final boolean details = ResourceUtil.boolParam(query, "details", false);
		// When details=true, everything else is skipped and no log file is read.
		if (details) {
			return downloadErrorDetail();
		}

		// indication of file/line download
		final String filter = ResourceUtil.stringParam(query, "filter", "");
		final boolean download = ResourceUtil.boolParam(query, "download", false);
		// The line limit defaults to LogService's display setting. The same number sizes the
		// buffer and is reported as totalRecords.
		int size = ResourceUtil.intParam(query, "size", logService.getDisplayLines());
		
		final String filePath;
		final String fileName;
		final boolean refresh;
		{
			final String connector = ResourceUtil.stringParam(query, "connector", null);
			// With a connector, its sync log is read and refresh is on while it is synchronizing.
			// Without one, "date" (today by default) picks the daily log and refresh stays off.
			if (connector != null) {
				File logFile = ldapService.getSyncLogFile(connector);
				filePath = logFile.getAbsolutePath();
				fileName = logFile.getName();
				refresh = ldapService.isSynchronizing(connector);
			} else {
				final Calendar cal = ResourceUtil.calendarParam(query, "date", DateUtil.dateFormatter(), DateUtil.calendar());
				filePath = logService.getLogFilePath(cal);
				fileName = logService.getLogFilename(cal);
				refresh = false;
			}
		}
		
		// read loglines into a list
		final List<LogLine> lines = createLogLines(filter, download, size, filePath);
		
		if (download) {
			return downloadLogLines(lines, fileName);
		}

		putResult("data", lines);
		// "size" counts the lines actually returned, while totalRecords echoes the requested
		// limit.
		putResult("size", lines.size());
		putResult("totalRecords", size);

		if (refresh) {
			putResult("refresh", Boolean.TRUE);
		}

		return jsonResult();
	}

	/**
	 * When the buffer holds exactly size lines after reading, a WARN line is added; with size 500
	 * it reads "log too long => showing last 500 lines".
	 */
	private List<LogLine> createLogLines(final String filter, final boolean download, int size, String filePath) {
		final List<LogLine> lines = new CircularBuffer<LogLine>(size);
		AppLogLineParser linesParser = new AppLogLineParser();
		LogFilter<LogLine> logFilter = new LogFilter<LogLine>(0, -1, filter, linesParser, lines);
		// Downloads skip the exception filter, so they carry every line that passes the text
		// filter.
		if (!download) {
			// only app exceptions
			logFilter.addLineFilter(new ExceptionFilter(8, "cz."));
		}
		LogReader logReader = new LogReader();
		logReader.read(filePath, logFilter);
		if (lines.size() == size) {
			lines.add(new LogLine("WARN", "log too long => showing last " + size + " lines"));
		}
		return lines;
	}

	private Representation downloadErrorDetail() {
		// Nothing is read from the interceptor until Restlet writes the response body to the
		// stream.
		Representation ret = new OutputRepresentation(MediaType.TEXT_PLAIN) {
			@Override
			public void write(OutputStream out) throws IOException {
				logInterceptor.writeLog(out);
			}
		};
		return createDownload("error-details.txt", ret);
	}

	private Representation downloadLogLines(final Iterable<LogLine> lines, String fileName) {
		Representation ret = new OutputRepresentation(MediaType.TEXT_PLAIN) {
			@Override
			public void write(OutputStream out) throws IOException {
				for (LogLine line : lines) {
					line.write(out);
				}
			}
		};
		return createDownload(fileName, ret);
	}

	/**
	 * Marks the body as an attachment and strips a trailing ".zip" from the name, so
	 * "server.log.zip" becomes "server.log"; other names pass unchanged.
	 */
	private Representation createDownload(String fileName, Representation ret) {
		Disposition disposition = new Disposition("attachment");
		String _fileName;
		if (fileName.endsWith(".zip")) {
			_fileName = fileName.substring(0, fileName.length() - 4);
		} else {
			_fileName = fileName;
		}
		disposition.setFilename(_fileName);
		ret.setDisposition(disposition);
		return ret;
	}

}
