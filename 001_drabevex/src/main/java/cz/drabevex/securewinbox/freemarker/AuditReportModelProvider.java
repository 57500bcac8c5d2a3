/*
 * Fills a template model with an audit log report for the request's logQuery parameter, covering
 * the last reportDays days, and adds a not-found message key when the report text comes back
 * empty.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.securewinbox.audit.LogReportService;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;

import freemarker.template.SimpleHash;

import org.restlet.Request;
import org.restlet.Response;

public class AuditReportModelProvider implements FreemarkerModelProvider {
	public static final int reportDays = 90;

	@Override
	public void provide(Request request, Response response, SimpleHash model) {
		// A missing parameter yields the empty string, which is still passed on to the query.
		String logQuery = request.getResourceRef().getQueryAsForm().getFirstValue("logQuery", "").toString();
		if (logQuery != null) {
			LogReportService logReportService = SecureWinboxServiceLocator.getInstance().getLogReportService();
			String logReport = logReportService.query(logQuery, reportDays, false);
			if (logReport.isEmpty()) {
				model.put("logMessage", "m:auditReport.notfound");
			}
			model.put("logQuery", logQuery);
			model.put("logReport", logReport);
		}
		model.put("reportDays", "" + reportDays);
	}

}
