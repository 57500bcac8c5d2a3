/*
 * Lists the daily log files of the last 30 days for a logs page. The constructor looks up the root
 * logger's "LOGFILE" rolling appender once and keeps its time-based file name pattern. For each
 * day from today backwards, provide turns that pattern into a file name and keeps the names of
 * files that exist. It also publishes the ldap instance IDs from the server config. If the
 * appender or its policy is missing, the pattern stays null and the log list is empty.
 */
package cz.drabevex.securewinbox.freemarker;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.rolling.helper.FileNamePattern;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.securewinbox.api.ServerConfigProvider;

import freemarker.template.SimpleHash;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogsModelProvider implements FreemarkerModelProvider {
	
	private static final Logger log = LoggerFactory.getLogger(LogsModelProvider.class);
	
	/**
	 * Stays null when the appender or rolling policy is missing; the loop in provide checks this
	 * before every pass.
	 */
	private FileNamePattern fileNamePattern;
	private final ServerConfigProvider configProvider;
	
	public LogsModelProvider(ServerConfigProvider configProvider) {
		this.configProvider = configProvider;
		
		// These casts only succeed when logback backs SLF4J and the appender and policy have
		// exactly these types.
		ch.qos.logback.classic.Logger rootLog = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
		@SuppressWarnings("unchecked")
		RollingFileAppender<ILoggingEvent> appender = (RollingFileAppender<ILoggingEvent>)rootLog.getAppender("LOGFILE");
		if (appender != null) {
			TimeBasedRollingPolicy<?> policy = (TimeBasedRollingPolicy<?>)appender.getRollingPolicy();
			if (policy != null) {
				fileNamePattern = new FileNamePattern(policy.getFileNamePattern(), policy.getContext());
			} else {
				log.error("No rolling policy defined under appender LOGFILE in logback.xml");
			}
		} else {
			log.error("No 'LOGFILE' appender defined in logback.xml");
		}
	}
	
	@Override
	public void provide(Request request, Response response, SimpleHash model) {
		int days = 30;
		Calendar cal = Calendar.getInstance();
		List<String> logs = new ArrayList<>(days);
		
		// The post-decrement test sees 30 down to 1, so the body runs 30 times: the first pass
		// converts today's date, the last the date 29 days back.
		while (fileNamePattern != null && days-- > 0) {
			String fileName = fileNamePattern.convert(cal.getTime());
			File file = new File(fileName);
			if (!file.exists() && fileName.endsWith(".zip")) {
				// No zipped file, fall back to the name without the ".zip" extension
				fileName = fileName.substring(0, fileName.length() - 4);
				file = new File(fileName);
			}
			if (file.exists()) {
				// Only the bare file name goes into the model, not its directory.
				logs.add(file.getName());
			}
			// Steps the calendar back one day for the next pass.
			cal.add(Calendar.DATE, -1);
		}
		model.put("logs", logs);
		model.put("connectors", configProvider.getServerConfig().getInstanceIDs("ldap"));
	}
}
