/*
 * Adjusts Logback at runtime and reads back dated log files for display. The constructor takes the
 * file name pattern from the time-based rolling policy of the LOGFILE appender, and
 * getLogFilePath, getLogFilename and readLog all depend on that pattern. configure clears the
 * client address list, removes the syslog_ appenders, adds new ones from the config sections, and
 * then applies the diagnostic mode. Applying a mode sets logger levels and clears every turbo
 * filter. So any API or client filter has to be added after each call to configure or
 * setDiagnosticLogMode.
 */
package cz.drabevex.securewinbox.services;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.net.SyslogAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.TurboFilterList;
import ch.qos.logback.classic.turbo.DynamicThresholdFilter;
import ch.qos.logback.classic.turbo.MDCValueLevelPair;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.rolling.helper.FileNamePattern;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.status.Status;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.logging.LogLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Service managing logging operations.
 */
public class LoggingService {
	
	/**
	 * Log types for log system configuration.
	 *
	 */
	public enum DiagnosticLogMode {
		/**
		 * Handled by the final else branch of setDiagnosticLogMode, which also turns org.apache
		 * logging off.
		 */
		DEFAULT,
		DETAILED,
		DEBUG
	}
	
	/**
	 * Reports this service's own configuration problems, as opposed to the loggers that it
	 * reconfigures.
	 */
	private static final org.slf4j.Logger log = LoggerFactory.getLogger(LoggingService.class);
	
	// loggers
	Logger logger = (Logger) LoggerFactory.getLogger("ROOT");
	/**
	 * Explicit levels on these loggers override ROOT for their subtrees, and cz.drabevex.libs, as
	 * a child of cz.drabevex, overrides its parent.
	 */
	Logger apacheLogger = (Logger) LoggerFactory.getLogger("org.apache"); 
	Logger tdpLogger = (Logger) LoggerFactory.getLogger("cz.drabevex");
	Logger tdpLibsLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.libs");
	Logger clusterLogger = (Logger)LoggerFactory.getLogger("com.hazelcast");
	
	/**
	 * Values matched against the clientIP MDC key. When the list is non-empty, the client filter
	 * defers to a second filter keyed on these addresses.
	 */
	List<String> clientAddressFilter = new ArrayList<String>();
	/**
	 * Stays null if the LOGFILE appender or its rolling policy is missing, and getLogFilePath then
	 * throws NullPointerException.
	 */
	private FileNamePattern fileNamePattern;
	/**
	 * Replaced by configure with the diagnosticLogDisplayLines setting.
	 */
	private int displayLines = 50000;
	
	/**
	 * Constructor.
	 */
	public LoggingService() {
	      Logger root = (Logger)LoggerFactory.getLogger("ROOT");
	      // The casts assume LOGFILE is a RollingFileAppender with a TimeBasedRollingPolicy; any
	      // other type throws ClassCastException.
	      RollingFileAppender<?> rollingAppender = (RollingFileAppender<?>)root.getAppender("LOGFILE");
	      if (rollingAppender != null) {
	    	  TimeBasedRollingPolicy<?> policy = (TimeBasedRollingPolicy<?>)rollingAppender.getRollingPolicy();
	    	  if (policy != null)
	    		  fileNamePattern = new	FileNamePattern(policy.getFileNamePattern(), policy.getContext());
	    	  else
	    		  log.error("No rolling policy defined under appender LOGFILE in logback.xml");
	      } else
	    	  log.error("No 'LOGFILE' appender defined in logback.xml");
	}
	
	/**
	 * Set mode for diagnostic log.
	 * @param logType
	 */
	public void setDiagnosticLogMode(DiagnosticLogMode logType) {
		// Explicit levels on cz.drabevex, cz.drabevex.libs, org.apache and com.hazelcast override ROOT for
		// their subtrees. In DETAILED mode, for example, the application logs at DEBUG while ROOT
		// stays at WARN.
		if (logType.equals(DiagnosticLogMode.DETAILED)) {
			logger.setLevel(Level.WARN);
			apacheLogger.setLevel(Level.WARN);
			tdpLogger.setLevel(Level.DEBUG);
			tdpLibsLogger.setLevel(Level.INFO);
			clusterLogger.setLevel(Level.DEBUG);
		} else if (logType.equals(DiagnosticLogMode.DEBUG)) {
			logger.setLevel(Level.DEBUG);
			apacheLogger.setLevel(Level.WARN);
			tdpLogger.setLevel(Level.DEBUG);
			tdpLibsLogger.setLevel(Level.DEBUG);
			clusterLogger.setLevel(Level.DEBUG);
		} else {
			logger.setLevel(Level.WARN);
			tdpLogger.setLevel(Level.INFO);
			apacheLogger.setLevel(Level.OFF);
			tdpLibsLogger.setLevel(Level.WARN);
			clusterLogger.setLevel(Level.WARN);
		}
		
		// Removes the API and client turbo filters along with everything else, so callers must add
		// them again after changing the mode.
		TurboFilterList turboFilters = logger.getLoggerContext().getTurboFilterList();
		turboFilters.clear();
	}
	
	/**
	 * Configure log filter for messages originating out of API calls.
	 * @param turboFilters
	 */
	public void configureAPITurboFilter(TurboFilterList turboFilters) {
		// An event whose app-context MDC value is "api" passes from DEBUG up, and every other
		// event needs ERROR. A DEBUG API event is ACCEPTed, while an INFO event without that value
		// is DENIED. Logback uses the first non-NEUTRAL turbo reply and skips the logger level
		// check on ACCEPT, so the order of filters matters.
		DynamicThresholdFilter apiFilter = new DynamicThresholdFilter();
		apiFilter.setContext(logger.getLoggerContext());
		apiFilter.setKey("app-context");
		apiFilter.setDefaultThreshold(Level.ERROR);
		apiFilter.setOnHigherOrEqual(FilterReply.ACCEPT);
		apiFilter.setOnLower(FilterReply.DENY);
		MDCValueLevelPair api = new MDCValueLevelPair();
		api.setValue("api");
		api.setLevel(Level.DEBUG);
		apiFilter.addMDCValueLevelPair(api);
		apiFilter.start();
		turboFilters.add(apiFilter);
	}
	
	/**
	 * Configure log filter for messages originating out of client agent app calls; this can be limited to individual IP addresses.
	 * @param turboFilters
	 */
	public void configureClientTurboFilter(TurboFilterList turboFilters) {
		DynamicThresholdFilter commFilter = new DynamicThresholdFilter();
		commFilter.setContext(logger.getLoggerContext());
		commFilter.setKey("app-context");
		commFilter.setDefaultThreshold(Level.ERROR);
		// With no addresses, matching events are ACCEPTed here. Otherwise NEUTRAL passes them to
		// the clientIP filter added below.
		if (clientAddressFilter.isEmpty())
			commFilter.setOnHigherOrEqual(FilterReply.ACCEPT);
		else
			commFilter.setOnHigherOrEqual(FilterReply.NEUTRAL);
		// Events below the threshold are denied outright and never reach the clientIP filter.
		// Example: an INFO event without app-context "client" is compared with the default ERROR
		// and DENIED.
		commFilter.setOnLower(FilterReply.DENY);
		MDCValueLevelPair client = new MDCValueLevelPair();
		client.setValue("client");
		client.setLevel(Level.DEBUG);
		commFilter.addMDCValueLevelPair(client);
		commFilter.start();
		turboFilters.add(commFilter);
		
		if (!clientAddressFilter.isEmpty()) {
			DynamicThresholdFilter ipFilter = new DynamicThresholdFilter();
			ipFilter.setContext(logger.getLoggerContext());
			ipFilter.setKey("clientIP");
			ipFilter.setDefaultThreshold(Level.ERROR);
			ipFilter.setOnHigherOrEqual(FilterReply.ACCEPT);
			ipFilter.setOnLower(FilterReply.DENY);
			// Each listed address allows DEBUG for its events. An event from an address not in the
			// list needs ERROR, otherwise it is DENIED.
			for (String ip : clientAddressFilter) {
				MDCValueLevelPair cond = new MDCValueLevelPair();
				cond.setValue(ip);
				cond.setLevel(Level.DEBUG);
				ipFilter.addMDCValueLevelPair(cond);
			}
			ipFilter.start();
			turboFilters.add(ipFilter);
		}
	}
	
	/**
	 * Configure logging according to supplied config section.
	 * @param section
	 * @param syslogInstances 
	 */
	public void configure(ConfigSection section, List<ConfigSection> syslogInstances) {
		// Mode and line count are read before the try, so failures there propagate. An unknown or
		// null mode makes valueOf throw inside the try, which keeps the previous levels.
		String mode = section.get("diagnosticLogMode");
		displayLines = section.getInt("diagnosticLogDisplayLines");
      
		try {
			clientAddressFilter.clear();
			
			// remove previously configured syslog appenders
			Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders();
			// Only appenders carrying the prefix that addSyslogTarget gives its appenders are
			// removed, and each is stopped after detaching so it no longer runs.
			while (it.hasNext()) {
				Appender<?> appender = it.next();
				if (appender.getName().startsWith("syslog_")) {
					logger.detachAppender(appender.getName());
					appender.stop();
				}
			}
			
			// Disabled instances add nothing, so an instance switched off is simply gone after the
			// removal above.
			for (ConfigSection syslogInstance : syslogInstances)
				addSyslogTarget(syslogInstance);

			// Applied last and clears all turbo filters, as noted in setDiagnosticLogMode.
			setDiagnosticLogMode(DiagnosticLogMode.valueOf(mode));
			
		} catch (Exception e) {
			log.error("Error setting logging configuration: "+e.getMessage(), e);
			// use default configuration from logback.xml
		}
	}

	/**
	 * Configure log to write to a syslog target.
	 * @param section
	 */
	private void addSyslogTarget(ConfigSection section) {
		// All settings are read even when the target is disabled.
		boolean enabled = section.getBoolean("syslogEnabled");
		String syslogHost = section.get("syslogHost");
		int syslogPort = section.getInt("syslogPort");
		String facility = section.get("syslogFacility");
		String level = section.get("syslogLevelThreshold");
		
		if (enabled) {
			SyslogAppender sla = new SyslogAppender();
			// The syslog_ prefix is what configure matches on removal, and the instance ID keeps
			// names distinct between targets.
			sla.setName("syslog_"+section.getInstanceID());
			sla.setContext(logger.getLoggerContext());
			sla.setSyslogHost(syslogHost);
			sla.setPort(syslogPort);
			sla.setFacility(facility);
			
			ThresholdFilter tsf = new ThresholdFilter();
			tsf.setName("thresholdFilter");
			// Drops events below the configured level. A WARN threshold, for example, lets WARN
			// and ERROR through.
			tsf.setLevel(level);
			tsf.start();
			sla.addFilter(tsf);
			sla.setSuffixPattern("[SecureWinBox] %logger{0} %level %msg %ex{short}");
			
			// Clears the context's status list so that only statuses from this start attempt are
			// examined below.
			sla.getStatusManager().clear();
			sla.start();
			// A failed start logs each status of WARN or above and leaves the appender unattached.
			if (!sla.isStarted()) {
				List<Status> statusList = sla.getStatusManager().getCopyOfStatusList();
				for (Status status : statusList) {
					if (status.getLevel() >= Status.WARN)
						logStatusMessage(section.getInstanceID(), status);
				}
				return;
			}
			logger.addAppender(sla);
		}
	}

	/**
	 * Log a failed syslog server connection attempt.
	 * @param appenderName
	 * @param status
	 */
	private void logStatusMessage(String appenderName, Status status) {
		StringBuilder msg = new StringBuilder(300);
		msg.append("Failed to initialize syslog appender '"); 
		msg.append(appenderName);
		Throwable ex = status.getThrowable();
		// For an unknown host, only the host text is logged and the throwable is dropped, so no
		// stack trace is printed. The other cases keep the exception.
		if (ex instanceof UnknownHostException) {
			msg.append("' - Unknown host: "); msg.append(ex.getMessage());
			ex = null;
		} else if (ex != null) {
			msg.append("' - "); msg.append(status.getMessage()); msg.append(" : ");
			msg.append(ex.getMessage());
		} else {
			msg.append("' - "); msg.append(status.getMessage());
		}
		log.error(msg.toString(), ex);
	}
	
	/**
	 * Read lines from specific date from a log file.
	 * @param cal
	 * @param lines
	 * @param filter
	 * @param limit
	 * @return
	 */
	public long readLog(Calendar cal, Collection<LogLine> lines, String filter, int limit) {
		String filePath = getLogFilePath(cal);
		long totalLines = 0;
		List<LogLine> tmpLines = new ArrayList<LogLine>(1000);
		File file = new File(filePath);
		// try unzipped version of the log file
		if (!file.exists() && filePath.endsWith(".zip")) {
			filePath = filePath.substring(0, filePath.length()-4);
			file = new File(filePath);
		}
		
		// Keywords split on single spaces must all match, ignoring case, somewhere in the level,
		// source or message of a line.
		String[] filterKeywords = filter.toLowerCase().split(" ");
		
		// Reads UTF-8 with a 1 MB buffer, and try-with-resources closes the file on every path.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"), 1024*1024)) {
			String line;
			while ((line = br.readLine()) != null) {
				LogLine ll = new LogLine(line);
				boolean add = true;
				for (String word : filterKeywords) {
					add &= ll.getLevel().toLowerCase().contains(word) ||
							ll.getSrc().toLowerCase().contains(word) ||
							ll.getMsg().toLowerCase().contains(word);
				}
				if (add) tmpLines.add(ll);
				// Counts every line read, whether or not it matched the filter.
				++totalLines;
			}
			
		} catch (FileNotFoundException e) {
			// A missing or unreadable file becomes an ERROR entry in the output instead of an
			// exception.
			tmpLines.add(new LogLine("ERROR", "log file '"+file.getName()+"' not found!"));
		} catch (IOException e) {
			tmpLines.add(new LogLine("ERROR", "error reading log file '"+file.getName()+"' :"+e.getMessage()+"!"));
		}
		
		// The warning is appended before trimming, so the result keeps the last limit matches plus
		// the warning. Example: 120 matches with limit 100 become 121 entries, and subList(20,
		// 121) keeps 101.
		if (tmpLines.size() > limit) {
			tmpLines.add(new LogLine("WARN", "log too long => showing last "+ limit  + " lines"));
			tmpLines = tmpLines.subList(tmpLines.size()-limit-1, tmpLines.size());
		}
		lines.addAll(tmpLines);
			
		return totalLines;
	}

	/**
	 * Get path for a rotated log file from specific date.
	 * @param cal
	 * @return
	 */
	public String getLogFilePath(Calendar cal) {
		// Fills the date of the calendar into the rolling pattern of the LOGFILE appender.
		return fileNamePattern.convert(cal.getTime());
	}

	/**
	 * Get name of log file for a specific date.
	 * @param cal
	 * @return
	 */
	public String getLogFilename(Calendar cal) {
		// Strips the directory part and keeps only the final name component.
		return new File(getLogFilePath(cal)).getName();
	}

	/**
	 * Get number of lines of last log to output to client.
	 * @return
	 */
	public int getDisplayLines() {
		return displayLines;
	}

}
