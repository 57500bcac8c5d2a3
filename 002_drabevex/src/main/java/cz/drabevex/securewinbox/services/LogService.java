/*
 * Applies the logging section of the server configuration to the running Logback setup: per-area
 * logger levels, filters on the rolling LOGFILE appender, the context turbo filters, and one
 * syslog appender per enabled syslog instance. start reads the config and calls configure, which
 * sets the display line count, replaces every syslog_ appender on the root logger, then sets the
 * levels and filters; stop only clears the running flag and leaves this setup in place. The
 * constructor captures the LOGFILE rolling file name pattern so getLogFilePath and getLogFilename
 * can map a date to a log file name. Audit syslog targets use a nested appender with extra pattern
 * converters and a nested source filter.
 */
package cz.drabevex.securewinbox.services;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.boolex.OnMarkerEvaluator;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.net.SyslogAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.TurboFilterList;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.boolex.EventEvaluatorBase;
import ch.qos.logback.core.filter.EvaluatorFilter;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.rolling.helper.FileNamePattern;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.status.Status;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditLogFormat;
import cz.drabevex.logging.LogInterceptor;
import cz.drabevex.logging.UserSyncEvaluator;
import cz.drabevex.securewinbox.api.ServerLifeCycle;
import cz.drabevex.securewinbox.config.enums.DiagnosticLogMode;
import cz.drabevex.securewinbox.server.resources.KShieldNotifyResource;
import cz.drabevex.securewinbox.server.resources.KShieldPollResource;

import java.io.File;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

public class LogService implements ServerLifeCycle {
	private final static org.slf4j.Logger log = LoggerFactory.getLogger(LogService.class);

	/**
	 * Root logger; its appenders and level are changed here, so the Logback classic Logger type is
	 * needed rather than the SLF4J interface.
	 */
	private final Logger logger = (Logger) LoggerFactory
			.getLogger(Logger.ROOT_LOGGER_NAME);
	private final Logger auditLogger = (Logger) LoggerFactory.getLogger("AUDIT");
	private final Logger httpApacheLogger = (Logger) LoggerFactory.getLogger("org.apache");
	private final Logger springLogger = (Logger) LoggerFactory.getLogger("org.springframework");
	private final Logger jettyLogger = (Logger) LoggerFactory.getLogger("org.eclipse.jetty");
	private final Logger restletLogger = (Logger) LoggerFactory.getLogger("org.restlet");
	private final Logger jooqLogger = (Logger) LoggerFactory.getLogger("org.jooq");
	private final Logger servicesLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.securewinbox.services");
	/**
	 * Ancestor of every cz.drabevex logger below; a logger whose level is set to null inherits
	 * from the nearest ancestor with a level, often this one.
	 */
	private final Logger tdpLogger = (Logger) LoggerFactory.getLogger("cz.drabevex");
	private final Logger tdpLibsLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.libs");
    private final Logger passwordsLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.passwords");	
	private final Logger sabApiLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.securewinbox.server.resources");
	private final Logger sabApiFiltersLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.securewinbox.server.filter");
	private final Logger sabAuthLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.securewinbox.server.auth");
	private final Logger sabSecurityLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.securewinbox.server.security");
	private final Logger sabKshieldLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.securewinbox.kshield");
	private final Logger sabKshieldPollLogger = (Logger) LoggerFactory.getLogger(KShieldPollResource.class);
	private final Logger sabKshieldNotifyLogger = (Logger) LoggerFactory.getLogger(KShieldNotifyResource.class);
	private final Logger tdpKshieldLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.kshield");

	private final LogInterceptor logInterceptor;

	/**
	 * Built from the LOGFILE appender's rolling policy in the constructor; stays null when that
	 * appender or its policy is absent.
	 */
	private FileNamePattern fileNamePattern;

	/**
	 * The 50000 default holds until configure reads diagnosticLogDisplayLines.
	 */
	private int displayLines = 50000;

	@Resource
	private Config config;

	/**
	 * Set true after start has run configure and false on stop; only isRunning reads it.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * Name of the rolling file appender expected on the root logger; the constructor and the
	 * user-sync filter both look it up.
	 */
	private static final String APPENDER_NAME = "LOGFILE";

	/**
	 * Constructor
	 */
	public LogService() {
		// No interceptor, so setDiagnosticLogMode installs no turbo filter.
		this(null);
	}

	/**
	 * Constructor
	 * 
	 * @param logInterceptor
	 *            log interceptor
	 */
	public LogService(LogInterceptor logInterceptor) {
		this.logInterceptor = logInterceptor;
		// Read at construction from the appender the Logback configuration file set up, so the
		// file name pattern comes from that file, not from the config sections applied later.
		RollingFileAppender<?> appender = (RollingFileAppender<?>) logger.getAppender(APPENDER_NAME);
		if (appender != null) {
			TimeBasedRollingPolicy<?> policy = (TimeBasedRollingPolicy<?>) appender.getRollingPolicy();
			if (policy != null) {
				// Re-created against the policy's context so it can be converted into a path for
				// any date.
				fileNamePattern = new FileNamePattern(policy.getFileNamePattern(), policy.getContext());
			} 
			else {
				log.error("No rolling policy defined under appender '{}' in logback.xml", APPENDER_NAME);
			}
		}
		else {
			log.error("No '{}' appender defined in logback.xml", APPENDER_NAME);
		}
	}

	/**
	 * Configures Log service
	 * 
	 * @param loggingSection
	 *            Logging section
	 * @param syslogInstances
	 *            Syslog instances
	 */
	private void configure(ConfigSection loggingSection, List<ConfigSection> syslogInstances) {
		// Steps run in order and one exception ends the rest: if reading diagnosticLogDisplayLines
		// throws, syslog targets and levels stay as they were, and a bad mode name stops partway
		// through the level settings.
		try {
			this.displayLines = loggingSection.getInt("diagnosticLogDisplayLines");
			addSyslogTargets(syslogInstances);
			setDiagnosticLogMode(loggingSection);
		}
		catch (Exception e) {
			log.error("Error setting logging configuration: " + e.getMessage(), e);
		}
	}

	private void addSyslogTargets(List<ConfigSection> syslogInstances) {

		// All syslog targets must be reconfigured according new setting,
		// so we simply remove old ones
		Iterator<Appender<ILoggingEvent>> it = this.logger.iteratorForAppenders();
		while (it.hasNext()) {
			Appender<ILoggingEvent> appender = it.next();
			if (appender.getName().startsWith("syslog_")) {
				this.logger.detachAppender(appender.getName());
				appender.stop();
			}
		}

		// addSyslogTarget skips disabled instances, so an empty or all-disabled list leaves no
		// syslog appender at all.
		for (ConfigSection syslogInstance : syslogInstances) {
			addSyslogTarget(syslogInstance);
		}

	}

	/*
	 * Returns the configured log mode, or null when none is set.
	 */
	private DiagnosticLogMode logLevel(ConfigSection section, String diagnosticLogModeKey) {
		String modeStr = section.get(diagnosticLogModeKey);
		// A blank or missing value gives null, which each set*LogMode method handles as its own
		// fallback; a non-blank value must match a DiagnosticLogMode constant exactly, case
		// included, or valueOf throws IllegalArgumentException.
		if (ValueUtil.isNotBlank(modeStr)) {
			return DiagnosticLogMode.valueOf(modeStr);
		}

		return null;
	}

	public void start() {
        // configure catches its own exceptions, so running becomes true even when part of the
        // configuration failed and was only logged.
        configure(config.getSection("logging"), config.getInstances("syslog"));
		running.set(true);
	}

	@Override
	public boolean isRunning() {
		return running.get();
	}

	@Override
	public int getPhase() {
		// The second-lowest possible int value.
		return Integer.MIN_VALUE + 1;
	}

	@Override
	public void stop() {
		// Leaves appenders, filters and levels exactly as configure set them.
		running.set(false);
	}

    private void setSecureAnyBoxLogMode(DiagnosticLogMode mode) {
        // The audit logger accepts every level whatever the mode.
        auditLogger.setLevel(Level.ALL);
        
        // A missing mode gives the same levels as DEFAULT; this is the one area where the root
        // logger gets a concrete level.
        if (mode == null) {
            logger.setLevel(Level.WARN);
            tdpLogger.setLevel(Level.INFO);
            tdpLibsLogger.setLevel(Level.WARN);
            return;
        }
        
        switch (mode) {
            case DEFAULT:
                logger.setLevel(Level.WARN);
                tdpLogger.setLevel(Level.INFO);
                tdpLibsLogger.setLevel(Level.WARN);
                break;
            case DETAILED:
                logger.setLevel(Level.WARN);
                // DETAILED raises only the cz.drabevex loggers; the root stays at WARN, so
                // libraries without a level of their own stay quiet.
                tdpLogger.setLevel(Level.DEBUG);
                tdpLibsLogger.setLevel(Level.INFO);
                break;
            case DEBUG:
                logger.setLevel(Level.DEBUG);
                tdpLogger.setLevel(Level.DEBUG);
                tdpLibsLogger.setLevel(Level.DEBUG);
                break;
            default:
                break;
        }
    }

    private void setEngineLogMode(DiagnosticLogMode mode) {
        if (mode == null) {
			// A null level makes each logger inherit its effective level, here from the root set
			// by setSecureAnyBoxLogMode.
			this.restletLogger.setLevel(null);
			this.jettyLogger.setLevel(null);
			this.springLogger.setLevel(null);
            return;
        }
        
        switch (mode) {
            case DEFAULT:
				this.restletLogger.setLevel(Level.WARN);
				this.jettyLogger.setLevel(Level.WARN);
				this.springLogger.setLevel(Level.WARN);
                break;
            case DETAILED:
				this.restletLogger.setLevel(Level.INFO);
				this.jettyLogger.setLevel(Level.INFO);
				this.springLogger.setLevel(Level.INFO);
                break;
            case DEBUG:
				this.restletLogger.setLevel(Level.DEBUG);
				// Jetty stays at INFO even in DEBUG mode.
				this.jettyLogger.setLevel(Level.INFO);
				this.springLogger.setLevel(Level.DEBUG);
                break;
            default:
                break;
        }
    }

    private void setServicesLogMode(DiagnosticLogMode mode) {
        if (mode == null) {
            // With null, jOOQ falls back to the root level, while the passwords and services
            // loggers fall back to cz.drabevex as set by diagnosticLogMode.
            this.jooqLogger.setLevel(null);
            this.passwordsLogger.setLevel(null);
            this.servicesLogger.setLevel(null);
            return;
        }
        
        switch (mode) {
            case DEFAULT:
                this.jooqLogger.setLevel(Level.WARN);
                this.passwordsLogger.setLevel(Level.WARN);
                this.servicesLogger.setLevel(Level.WARN);
                break;
            case DETAILED:
                this.jooqLogger.setLevel(Level.INFO);
                this.passwordsLogger.setLevel(Level.INFO);
                this.servicesLogger.setLevel(Level.INFO);
                break;
            case DEBUG:
                this.jooqLogger.setLevel(Level.DEBUG);
                this.passwordsLogger.setLevel(Level.DEBUG);
                this.servicesLogger.setLevel(Level.DEBUG);
                break;
            default:
                break;
        }
    }

    private void setResourcesLogMode(DiagnosticLogMode mode) {
        if (mode == null) {
            // Both loggers sit under cz.drabevex, so null hands them the level chosen by
            // diagnosticLogMode.
            this.sabApiLogger.setLevel(null);
            this.sabApiFiltersLogger.setLevel(null);
            return;
        }
        
        switch (mode) {
            // Resource and filter loggers run one step finer than the engine and services areas:
            // INFO, DEBUG and TRACE for DEFAULT, DETAILED and DEBUG.
            case DEFAULT:
                this.sabApiLogger.setLevel(Level.INFO);
                this.sabApiFiltersLogger.setLevel(Level.INFO);
                break;
            case DETAILED:
                this.sabApiLogger.setLevel(Level.DEBUG);
                this.sabApiFiltersLogger.setLevel(Level.DEBUG);
                break;
            case DEBUG:
                this.sabApiLogger.setLevel(Level.TRACE);
                this.sabApiFiltersLogger.setLevel(Level.TRACE);
                break;
            default:
                break;
        }
    }

    private void setAuthLogMode(DiagnosticLogMode mode) {
        if (mode == null) {
            this.sabAuthLogger.setLevel(null);
            this.sabSecurityLogger.setLevel(null);
            return;
        }
        
        switch (mode) {
                // Same INFO, DEBUG, TRACE ladder as the resource loggers.
                case DEFAULT:
                        this.sabAuthLogger.setLevel(Level.INFO);
                        this.sabSecurityLogger.setLevel(Level.INFO);
                        break;
                case DETAILED:
                        this.sabAuthLogger.setLevel(Level.DEBUG);
                        this.sabSecurityLogger.setLevel(Level.DEBUG);
                        break;
                case DEBUG:
                        this.sabAuthLogger.setLevel(Level.TRACE);
                        this.sabSecurityLogger.setLevel(Level.TRACE);
                        break;
                default:
                        break;
        }
    }

    private void setKShieldLogMode(DiagnosticLogMode mode) {
        if (mode == null) {
            // Null lets org.apache fall back to the root level and the cz.drabevex loggers to
            // their nearest ancestor with a level.
            this.sabKshieldLogger.setLevel(null);
            this.sabKshieldPollLogger.setLevel(null);
            this.sabKshieldNotifyLogger.setLevel(null);
            this.tdpKshieldLogger.setLevel(null);
            this.httpApacheLogger.setLevel(null);
            return;
        }

        switch (mode) {
            case DEFAULT:
                // Each step keeps the library loggers coarser: cz.drabevex.kshield one level above
                // the server-side loggers and org.apache two, e.g. DETAILED gives DEBUG, INFO and
                // WARN.
                this.sabKshieldLogger.setLevel(Level.INFO);
                this.sabKshieldPollLogger.setLevel(Level.INFO);
                this.sabKshieldNotifyLogger.setLevel(Level.INFO);
                this.tdpKshieldLogger.setLevel(Level.WARN);
                this.httpApacheLogger.setLevel(Level.ERROR);
                break;
            case DETAILED:
                this.sabKshieldLogger.setLevel(Level.DEBUG);
                this.sabKshieldPollLogger.setLevel(Level.DEBUG);
                this.sabKshieldNotifyLogger.setLevel(Level.DEBUG);
                this.tdpKshieldLogger.setLevel(Level.INFO);
                this.httpApacheLogger.setLevel(Level.WARN);
                break;
            case DEBUG:
                this.sabKshieldLogger.setLevel(Level.TRACE);
                this.sabKshieldPollLogger.setLevel(Level.TRACE);
                this.sabKshieldNotifyLogger.setLevel(Level.TRACE);
                this.tdpKshieldLogger.setLevel(Level.DEBUG);
                this.httpApacheLogger.setLevel(Level.INFO);
                break;
            default:
                break;
        }
    }

    private void setDiagnosticLogMode(ConfigSection section) {
        // --- TDP LOGS ---
        setSecureAnyBoxLogMode(logLevel(section, "diagnosticLogMode"));
        setEngineLogMode(logLevel(section, "engineLogMode"));
        setServicesLogMode(logLevel(section, "servicesLogMode"));
        setResourcesLogMode(logLevel(section, "resourcesLogMode"));
        setAuthLogMode(logLevel(section, "authLogMode"));
        setKShieldLogMode(logLevel(section, "kshieldLogMode"));

		// Logback's own messages only from WARN up
		Logger logbackLogger = (Logger) LoggerFactory.getLogger("ch.qos.logback");
		logbackLogger.setLevel(Level.WARN);
		
		// Jetty thread scheduler messages only from ERROR up
		Logger schedullerIgnore = (Logger) LoggerFactory.getLogger("org.eclipse.jetty.util.thread");
		schedullerIgnore.setLevel(Level.ERROR);
                
                
        // --- USER SYNC FILTER, KEEPS USER SYNC LOGS OUT OF THE LOG FILE ---
        RollingFileAppender<ILoggingEvent> ap = (RollingFileAppender<ILoggingEvent>) logger.getAppender(APPENDER_NAME);
        if (ap != null) {
            EventEvaluatorBase<ILoggingEvent> eval = new UserSyncEvaluator("user-sync-");
            eval.setContext(ap.getContext());
            // Both evaluator and filter are started here because Logback's EvaluatorFilter stays
            // neutral unless both are started.
            eval.start();
            
            EvaluatorFilter<ILoggingEvent> evalFilter = new EvaluatorFilter<>();
            // Matching events are denied for this appender only; other events get the default
            // onMismatch reply, neutral. A new filter is added on every run of this method.
            evalFilter.setOnMatch(FilterReply.DENY);
            evalFilter.setEvaluator(eval);
            evalFilter.setContext(ap.getContext());
            evalFilter.start();
            
            ap.addFilter(evalFilter);
        }



        // --- LOG INTERCEPTOR ---
        clearTurbofilters(this.logger);
        clearTurbofilters(this.tdpLogger);
        // The interceptor is added back after the clear, so it keeps applying across repeated
        // configuration.
        if (this.logInterceptor != null) {
            addTurbofilter(this.tdpLogger, this.logInterceptor);
        }        
	}

	/**
	 * Empties the whole turbo filter list of the logger's context, including filters added by any
	 * other code.
	 */
	private void clearTurbofilters(Logger _logger) {
		TurboFilterList filters = _logger.getLoggerContext().getTurboFilterList();
		filters.clear();
	}

	/**
	 * The logger only selects the context; the added filter sees events from every logger in it.
	 */
	private void addTurbofilter(Logger _logger, TurboFilter filter) {
		TurboFilterList filters = _logger.getLoggerContext().getTurboFilterList();
		filters.add(filter);
	}

	/**
	 * Builds one syslog appender from an instance section; a disabled instance is skipped before
	 * any other key is read. Audit targets take only AUDIT_LOG-marked events with an audit
	 * formatter, other targets take events at or above a level threshold.
	 */
	private void addSyslogTarget(ConfigSection section) {

		String syslogID = section.getInstanceID();
		boolean enabled = section.getBoolean("syslogEnabled");

		if (enabled) {
			log.debug("adding syslog target '{}'", syslogID);

			String syslogHost = section.get("syslogHost");
			int syslogPort = section.getInt("syslogPort");
			String facility = section.get("syslogFacility");
			boolean auditLog = section.getBoolean("syslogAuditLog");

			// Create appender
			SyslogAppender sla = createSyslogAppender(syslogID, syslogHost, syslogPort, facility, auditLog);

			if (auditLog) {

				// Set marker filter
				boolean logAll = section.getBoolean("syslogAuditLogSrcAll");
				// The marker filter is added first: unmarked events are denied, marked ones are
				// accepted outright when every source is wanted, otherwise left neutral for the
				// source filter.
				addMarkerFilter(sla, DiagnosticLogMode.AUDIT_LOG, logAll);

				if (!logAll) {
					// Set appropriate source filters for audit log
					boolean swb = section.getBoolean("syslogAuditLogSrcSWB");
					boolean ticket = section.getBoolean("syslogAuditLogSrcTICKET");
					boolean safe = section.getBoolean("syslogAuditLogSrcSAFE");
					boolean auth = section.getBoolean("syslogAuditLogSrcAUTH");
					boolean userManagement = section.getBoolean("syslogAuditLogSrcUSER_MANAGEMENT");
					addSyslogSrcFilter(sla, swb, ticket, safe, auth, userManagement);
				}

				// Set audit record formatter
				AuditLogFormat auditLogFormat = AuditLogFormat.valueOf(section.get("syslogAuditLogFormat"));
				log.debug("setting '{}' audit record formatter", auditLogFormat);
				// This conversion word resolves only through the converters SABSyslogAppender adds
				// to its layout.
				sla.setSuffixPattern("[SecureAnyBox-audit] %" + auditLogFormat.formatterName());
			}

			else {

				// Set threshold filter
				String level = section.get("syslogLevelThreshold");
				// Events below the given level are denied by this appender.
				addThresholdFilter(sla, level);

				// Set diagnostic log record formatter
				log.debug("setting diagnostic syslog record formatter");
				// %logger{0} prints the logger name without its package and %ex{short} only the
				// first line of any stack trace.
				sla.setSuffixPattern("[SecureAnyBox] %logger{0} %level %msg %ex{short}");
			}

			// Start appender
			startAppender(sla, syslogID);
		}
	}

	private void startAppender(SyslogAppender sla, String syslogID) {
		// The status manager belongs to the context, so clearing it first leaves only the messages
		// of this start to inspect.
		sla.getStatusManager().clear();
		sla.start();
		if (sla.isStarted()) {
			// Attached to the root only after a successful start; an appender that failed to start
			// is dropped and never receives events.
			this.logger.addAppender(sla);
		} 
		else {

			// Log startup status messages
			List<Status> statusList = sla.getStatusManager().getCopyOfStatusList();
			for (Status status : statusList) {
				// Only WARN and ERROR statuses are reported; INFO entries from a start are
				// ignored.
				if (status.getLevel() >= Status.WARN) {
					logStatusMessage(syslogID, status);
				}
			}
		}
	}

	private SyslogAppender createSyslogAppender(String syslogID, String syslogHost, int syslogPort, String facility, boolean audit) {
		// Audit targets get the subclass that excludes stack traces and knows the audit conversion
		// words.
		SyslogAppender sla = audit ? new SABSyslogAppender() : new SyslogAppender();
		LoggerContext context = audit ? this.auditLogger.getLoggerContext() : this.logger.getLoggerContext();
		// The syslog_ prefix is what addSyslogTargets uses to find and remove this appender on the
		// next configuration.
		sla.setName("syslog_" + syslogID);
		sla.setContext(context);
		sla.setSyslogHost(syslogHost);
		sla.setPort(syslogPort);
		sla.setFacility(facility);
		sla.setCharset(Charset.forName("UTF-8"));
		return sla;
	}

	private void addThresholdFilter(AppenderBase<ILoggingEvent> appender, String level) {
		ThresholdFilter filter = new ThresholdFilter();
		filter.setName("thresholdFilter");
		filter.setLevel(level);
		filter.start();
		appender.addFilter(filter);
	}

	private void addMarkerFilter(AppenderBase<ILoggingEvent> appender, Marker marker, boolean logAll) {
		EvaluatorFilter<ILoggingEvent> filter = new EvaluatorFilter<>();
		filter.setName("markerFilter-" + marker.getName());
		OnMarkerEvaluator evaluator = new OnMarkerEvaluator();
		evaluator.setContext(appender.getContext());
		evaluator.addMarker(marker.getName());
		evaluator.start();
		// ACCEPT ends filtering for marked events; NEUTRAL lets the source filter added after this
		// one decide.
		filter.setOnMatch(logAll ? FilterReply.ACCEPT : FilterReply.NEUTRAL);
		filter.setOnMismatch(FilterReply.DENY);
		filter.setEvaluator(evaluator);
		filter.start();
		appender.addFilter(filter);
	}

	private void addSyslogSrcFilter(
		AppenderBase<ILoggingEvent> appender, 
		boolean swb, 
		boolean ticket, 
		boolean safe,
		boolean auth, 
		boolean userManagement) {
		SyslogSrcFilter filter = new SyslogSrcFilter(swb, ticket, safe, auth, userManagement);
		filter.setName("syslogSrcFilter");
		filter.start();
		appender.addFilter(filter);
	}

	/**
	 * Builds one line such as "Failed to initialize syslog appender '<id>' - Unknown host: " plus
	 * the exception text; for an unknown host ex is cleared so no stack trace is logged, other
	 * throwables are passed on with the status message.
	 */
	private void logStatusMessage(String appenderName, Status status) {
		StringBuilder msg = new StringBuilder(300);
		msg.append("Failed to initialize syslog appender '");
		msg.append(appenderName);
		Throwable ex = status.getThrowable();
		if (ex instanceof UnknownHostException) {
			msg.append("' - Unknown host: ");
			msg.append(ex.getMessage());
			ex = null;
		} 
		else if (ex != null) {
			msg.append("' - ");
			msg.append(status.getMessage());
			msg.append(" : ");
			msg.append(ex.getMessage());
		} 
		else {
			msg.append("' - ");
			msg.append(status.getMessage());
		}
		log.error(msg.toString(), ex);
	}

	public String getLogFilePath(Calendar cal) {
		// Needs fileNamePattern, which is set only when the constructor found the LOGFILE appender
		// and its rolling policy; the calendar's time fills the pattern's date tokens.
		return this.fileNamePattern.convert(cal.getTime());
	}

	public String getLogFilename(Calendar cal) {
		// Keeps only the last path element, dropping directories.
		return new File(getLogFilePath(cal)).getName();
	}

	public int getDisplayLines() {
		return displayLines;
	}

	/**
	 * Audit syslog appender that leaves stack traces out and registers each AuditLogFormat's
	 * conversion word so suffix patterns using it resolve.
	 */
	private static class SABSyslogAppender extends SyslogAppender {

		SABSyslogAppender() {
			setThrowableExcluded(true);
		}

		@Override
		public Layout<ILoggingEvent> buildLayout() {
			Layout<ILoggingEvent> layout = super.buildLayout();
			// The inherited layout is already started, so it is stopped and restarted to parse the
			// pattern again with the added converters; without the restart the audit word would
			// not be recognised.
			layout.stop();
			for (AuditLogFormat format : AuditLogFormat.values()) {
				((PatternLayout) layout).getInstanceConverterMap().put(
						format.formatterName(), format.formatterClassName());
			}
			layout.start();
			return layout;
		}
	}

	/**
	 * Selects audit events by source: the first log argument, if a String, picks which flag
	 * decides.
	 */
	private static class SyslogSrcFilter extends Filter<ILoggingEvent> {

		final boolean swb;
		final boolean ticket;
		final boolean safe;
		final boolean auth;
		final boolean userManagement;

		SyslogSrcFilter(
			boolean swb, 
			boolean ticket, 
			boolean safe, 
			boolean auth, 
			boolean userManagement) {
			this.swb = swb;
			this.ticket = ticket;
			this.safe = safe;
			this.auth = auth;
			this.userManagement = userManagement;
		}

		@Override
		public FilterReply decide(ILoggingEvent event) {
			// An unstarted filter passes every event on unchanged.
			if (!isStarted()) {
				return FilterReply.NEUTRAL;
			}    
			// For example, an event logged with TICKET as its first argument is accepted only when
			// ticket is true and denied otherwise; events with no arguments, a non-String first
			// argument or any other string stay neutral and reach the appender.
			if (event.getArgumentArray() != null
					&& event.getArgumentArray().length > 0
					&& event.getArgumentArray()[0] instanceof String) {
				switch ((String) event.getArgumentArray()[0]) {
					case "SWB":
						return this.swb ? FilterReply.ACCEPT : FilterReply.DENY;
					case "TICKET":
						return this.ticket ? FilterReply.ACCEPT : FilterReply.DENY;
					case "SAFE":
						return this.safe ? FilterReply.ACCEPT : FilterReply.DENY;
					case "AUTH":
						return this.auth ? FilterReply.ACCEPT : FilterReply.DENY;
					case "USER_MANAGEMENT":
						return this.userManagement ? FilterReply.ACCEPT : FilterReply.DENY;
				}
			}
			return FilterReply.NEUTRAL; 
		}
	}

}
