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
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Logging service.
 */
public class LogService implements ServerLifeCycle {

  private static final org.slf4j.Logger log = LoggerFactory.getLogger(LogService.class);

  /**
   * In logback the name "ROOT" resolves to the root logger.
   */
  private final Logger logger = (Logger) LoggerFactory.getLogger("ROOT");
  private final Logger auditLogger = (Logger) LoggerFactory.getLogger("AUDIT");
  private final Logger httpApacheLogger = (Logger) LoggerFactory.getLogger("org.apache");
  private final Logger springLogger = (Logger) LoggerFactory.getLogger("org.springframework");
  private final Logger jettyLogger = (Logger) LoggerFactory.getLogger("org.eclipse.jetty");
  private final Logger restletLogger = (Logger) LoggerFactory.getLogger("org.restlet");
  private final Logger jooqLogger = (Logger) LoggerFactory.getLogger("org.jooq");
  private final Logger servicesLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.securewinbox.services");
  private final Logger tdpLogger = (Logger) LoggerFactory.getLogger("cz.drabevex");
  private final Logger tdpLibsLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.libs");
  private final Logger passwordsLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.passwords");
  private final Logger sabApiLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.securewinbox.server.resources");
  private final Logger sabApiFiltersLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.securewinbox.server.filter");
  private final Logger sabAuthLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.securewinbox.server.auth");
  private final Logger sabSecurityLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.securewinbox.server.security");
  private final Logger sabKshieldLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.securewinbox.kshield");
  /**
   * These class loggers are children of the resources package logger, so their own levels override
   * sabApiLogger's.
   */
  private final Logger sabKshieldPollLogger = (Logger) LoggerFactory.getLogger(KShieldPollResource.class);
  private final Logger sabKshieldNotifyLogger = (Logger) LoggerFactory.getLogger(KShieldNotifyResource.class);
  private final Logger tdpKshieldLogger = (Logger) LoggerFactory.getLogger("cz.drabevex.kshield");
  /**
   * Optional turbo filter, may be null. When present it is re-attached on every start.
   */
  private final LogInterceptor logInterceptor;

  private FileNamePattern fileNamePattern;
  private int displayLines = 50000;

  @Resource
  private Config config;

  /**
   * Atomic so a flag set by the lifecycle thread is visible to callers of isRunning on other
   * threads.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);

  /** The appender name. The name must match name of appender defined in {@code logback.xml}. */
  private static final String APPENDER_NAME = "LOGFILE";

  /**
   * Constructor with no log interceptor.
   */
  public LogService() {

    this(null);
  }

  /**
   * Constructor.
   *
   * @param logInterceptor the optional log interceptor &mdash;
   *          can be {@code null}
   */
  public LogService(LogInterceptor logInterceptor) {

    this.logInterceptor = logInterceptor;
    // LOGFILE must be a RollingFileAppender with a TimeBasedRollingPolicy. A different type fails
    // the cast here and throws from the constructor.
    RollingFileAppender<?> appender = (RollingFileAppender<?>) logger.getAppender(APPENDER_NAME);
    if (appender != null) {
      TimeBasedRollingPolicy<?> policy = (TimeBasedRollingPolicy<?>) appender.getRollingPolicy();
      if (policy != null) {
        // getLogFilePath depends on this pattern. It stays null when either lookup above fails.
        fileNamePattern = new FileNamePattern(policy.getFileNamePattern(), policy.getContext());
      } else {
        log.error("No rolling policy defined under appender '{}' in logback.xml", APPENDER_NAME);
      }
    } else {
      log.error("No '{}' appender defined in logback.xml", APPENDER_NAME);
    }
  }

  /**
   * Configures logging service.
   *
   * @param section the logging configuration section
   * @param syslogInstances the syslog instances configuration sections
   */
  private void configure(ConfigSection section, List<ConfigSection> syslogInstances) {

    try {
      // If this read fails, displayLines keeps its 50000 default.
      displayLines = section.getInt("diagnosticLogDisplayLines");

      // Syslog targets are set up before the levels, so a failing target leaves every level at its
      // logback.xml value.
      addSyslogTargets(syslogInstances);
      setDiagnosticLogMode(section);
    } catch (Exception e) {
      log.error("Error setting logging configuration: " + e.getMessage(), e);
    }
  }

  /**
   * Configures SYSLOG outputs.
   *
   * @param syslogInstances syslog configuration instances
   */
  private void addSyslogTargets(List<ConfigSection> syslogInstances) {

    // detach and stop all previously added syslog appenders if any present
    Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders();
    while (it.hasNext()) {
      Appender<ILoggingEvent> appender = it.next();
      // The prefix must match the name given in createSyslogAppender. Otherwise a restart leaves
      // the old appenders attached and every record is sent twice.
      if (appender.getName().startsWith("syslog_")) {
        logger.detachAppender(appender.getName());
        appender.stop();
      }
    }
    // now add selected syslog appenders
    for (ConfigSection syslogInstance : syslogInstances) {
      addSyslogTarget(syslogInstance);
    }
  }

  /**
   * Gets diagnostic log level.
   *
   * @param section
   * @param diagnosticLogModeKey configuration key of the diagnostic log mode
   *          (e.g. diagnosticLogMode)
   * @return diagnostic log mode, or {@code null} if not set
   */
  private DiagnosticLogMode logLevel(ConfigSection section, String diagnosticLogModeKey) {

    String modeStr = section.get(diagnosticLogModeKey);
    if (ValueUtil.isNotBlank(modeStr)) {
      // Blank means unset and yields null. Unknown text throws, which aborts the rest of
      // configure.
      return DiagnosticLogMode.valueOf(modeStr);
    }
    return null;
  }

  @Override
  public void start() {

    configure(config.getSection("logging"), config.getInstances("syslog"));
    // Set even when configure failed, since configure catches its own errors.
    running.set(true);
  }

  @Override
  public boolean isRunning() {

    return running.get();
  }

  @Override
  public int getPhase() {

    // Puts this service one step above the lowest possible phase, ahead of every service with a
    // higher phase value.
    return Integer.MIN_VALUE + 1;
  }

  @Override
  public void stop() {

    // Only the flag is cleared. Syslog appenders, filters and levels stay in place.
    running.set(false);
  }

  /**
   * Sets log level for SecureAnyBox (diagnostic log mode).
   *
   * @param mode a diagnostic log mode
   */
  private void setSecureAnyBoxLogMode(DiagnosticLogMode mode) {

    // Unlike the other groups, an unset mode gives explicit levels here rather than null, because
    // logback refuses a null level on the root logger.
    if (mode == null) {
      // default configuration
      logger.setLevel(Level.WARN);
      auditLogger.setLevel(Level.INFO);
      tdpLogger.setLevel(Level.INFO);
      tdpLibsLogger.setLevel(Level.WARN);
      return;
    }

    switch (mode) {
      case DEFAULT:
        logger.setLevel(Level.WARN);
        auditLogger.setLevel(Level.INFO);
        tdpLogger.setLevel(Level.INFO);
        tdpLibsLogger.setLevel(Level.WARN);
        break;

      case DETAILED:
        logger.setLevel(Level.WARN);
        auditLogger.setLevel(Level.DEBUG);
        tdpLogger.setLevel(Level.DEBUG);
        tdpLibsLogger.setLevel(Level.INFO);
        break;

      case DEBUG:
        logger.setLevel(Level.DEBUG);
        auditLogger.setLevel(Level.DEBUG);
        tdpLogger.setLevel(Level.DEBUG);
        tdpLibsLogger.setLevel(Level.DEBUG);
        break;
    }
  }

  /**
   * Sets log level for Web Engine (Restlet, Jetty, Spring)
   *
   * @param mode a diagnostic log mode
   */
  private void setEngineLogMode(DiagnosticLogMode mode) {

    if (null == mode) {
      // A null level makes the logger inherit the effective level of its nearest configured
      // ancestor, usually ROOT.
      restletLogger.setLevel(null); // DEFAULT
      jettyLogger.setLevel(null); // DEFAULT
      springLogger.setLevel(null); // DEFAULT
      return;
    }
    switch (mode) {
      case DEFAULT:
        restletLogger.setLevel(Level.WARN);
        jettyLogger.setLevel(Level.WARN);
        springLogger.setLevel(Level.WARN);
        break;

      case DETAILED:
        auditLogger.setLevel(Level.DEBUG);
        restletLogger.setLevel(Level.INFO);
        jettyLogger.setLevel(Level.INFO);
        springLogger.setLevel(Level.INFO);
        break;
      case DEBUG:
        auditLogger.setLevel(Level.DEBUG);
        restletLogger.setLevel(Level.DEBUG);
        jettyLogger.setLevel(Level.INFO);
        springLogger.setLevel(Level.DEBUG);
        break;
    }
  }

  /**
   * Sets log level for SecureAnyBox Services (jOOQ, passwords, services).
   *
   * @param mode a diagnostic log mode
   */
  private void setServicesLogMode(DiagnosticLogMode mode) {

    if (null == mode) {
      jooqLogger.setLevel(null); // DEFAULT
      passwordsLogger.setLevel(null); // DEFAULT
      servicesLogger.setLevel(null); // DEFAULT
      return;
    }
    switch (mode) {
      case DEFAULT:
        jooqLogger.setLevel(Level.WARN);
        passwordsLogger.setLevel(Level.WARN);
        servicesLogger.setLevel(Level.WARN);
        break;

      case DETAILED:
        jooqLogger.setLevel(Level.INFO);
        passwordsLogger.setLevel(Level.INFO);
        servicesLogger.setLevel(Level.INFO);
        break;
      case DEBUG:
        jooqLogger.setLevel(Level.DEBUG);
        passwordsLogger.setLevel(Level.DEBUG);
        servicesLogger.setLevel(Level.DEBUG);
        break;
    }
  }

  /**
   * Sets log level for SecureAnyBox Interfaces.
   *
   * @param mode a diagnostic log mode
   */
  private void setResourcesLogMode(DiagnosticLogMode mode) {

    if (mode == null) {
      sabApiLogger.setLevel(null); // DEFAULT
      sabApiFiltersLogger.setLevel(null); // DEFAULT
      return;
    }
    switch (mode) {
      case DEFAULT:
        sabApiLogger.setLevel(Level.INFO);
        sabApiFiltersLogger.setLevel(Level.INFO);
        break;

      case DETAILED:
        sabApiLogger.setLevel(Level.DEBUG);
        sabApiFiltersLogger.setLevel(Level.DEBUG);
        break;
      case DEBUG:
        sabApiLogger.setLevel(Level.TRACE);
        sabApiFiltersLogger.setLevel(Level.TRACE);
        break;
    }
  }

  /**
   * Sets log level for authentication and security.
   *
   * @param mode a diagnostic log mode
   */
  private void setAuthLogMode(DiagnosticLogMode mode) {

    if (null == mode) {
      sabAuthLogger.setLevel(null); // DEFAULT
      sabSecurityLogger.setLevel(null); // DEFAULT
      return;
    }
    switch (mode) {
      case DEFAULT:
        sabAuthLogger.setLevel(Level.INFO);
        sabSecurityLogger.setLevel(Level.INFO);
        break;

      case DETAILED:
        sabAuthLogger.setLevel(Level.DEBUG);
        sabSecurityLogger.setLevel(Level.DEBUG);
        break;
      case DEBUG:
        sabAuthLogger.setLevel(Level.TRACE);
        sabSecurityLogger.setLevel(Level.TRACE);
        break;
    }
  }

  /**
   * Sets log level for KShield.
   *
   * @param mode a diagnostic log mode
   */
  private void setKShieldLogMode(DiagnosticLogMode mode) {

    if (null == mode) {
      sabKshieldLogger.setLevel(null); // DEFAULT
      sabKshieldPollLogger.setLevel(null); // DEFAULT
      sabKshieldNotifyLogger.setLevel(null); // DEFAULT
      tdpKshieldLogger.setLevel(null); // DEFAULT
      httpApacheLogger.setLevel(null); // DEFAULT
      return;
    }
    switch (mode) {
      case DEFAULT:
        sabKshieldLogger.setLevel(Level.INFO);
        sabKshieldPollLogger.setLevel(Level.INFO);
        sabKshieldNotifyLogger.setLevel(Level.INFO);
        tdpKshieldLogger.setLevel(Level.WARN);
        httpApacheLogger.setLevel(Level.ERROR);
        break;

      case DETAILED:
        sabKshieldLogger.setLevel(Level.DEBUG);
        sabKshieldPollLogger.setLevel(Level.DEBUG);
        sabKshieldNotifyLogger.setLevel(Level.DEBUG);
        tdpKshieldLogger.setLevel(Level.INFO);
        httpApacheLogger.setLevel(Level.WARN);
        break;
      case DEBUG:
        sabKshieldLogger.setLevel(Level.TRACE);
        sabKshieldPollLogger.setLevel(Level.TRACE);
        sabKshieldNotifyLogger.setLevel(Level.TRACE);
        tdpKshieldLogger.setLevel(Level.DEBUG);
        httpApacheLogger.setLevel(Level.INFO);
        break;
    }
  }

  /**
   * Sets the diagnostic log mode.
   *
   * @param section
   */
  private void setDiagnosticLogMode(ConfigSection section) {

    // Order matters. The engine mode runs after the SecureAnyBox mode and, for DETAILED and DEBUG,
    // overwrites the audit logger level set there.
    setSecureAnyBoxLogMode(logLevel(section, "diagnosticLogMode"));
    setEngineLogMode(logLevel(section, "engineLogMode"));
    setServicesLogMode(logLevel(section, "servicesLogMode"));
    setResourcesLogMode(logLevel(section, "resourcesLogMode"));
    setAuthLogMode(logLevel(section, "authLogMode"));
    setKShieldLogMode(logLevel(section, "kshieldLogMode"));
    // Fixed levels
    ((Logger) LoggerFactory.getLogger("ch.qos.logback")).setLevel(Level.WARN);
    ((Logger) LoggerFactory.getLogger("org.eclipse.jetty.util.thread")).setLevel(Level.ERROR);

    RollingFileAppender<ILoggingEvent> ap
            = (RollingFileAppender<ILoggingEvent>) logger.getAppender(APPENDER_NAME);
    if (ap != null) {
      EventEvaluatorBase<ILoggingEvent> eval = new UserSyncEvaluator("user-sync-");
      eval.setContext(ap.getContext());
      eval.start();

      EvaluatorFilter<ILoggingEvent> evalFilter = new EvaluatorFilter<>();
      // Events the evaluator matches are dropped from the log file. Others get a NEUTRAL reply and
      // pass on to the remaining filters.
      evalFilter.setOnMatch(FilterReply.DENY);
      evalFilter.setEvaluator(eval);
      evalFilter.setContext(ap.getContext());
      evalFilter.start();
      ap.addFilter(evalFilter);
    }

    // Clearing before adding keeps a repeated start from stacking the interceptor. Both calls
    // reach the same context-wide list.
    clearTurbofilters(logger);
    clearTurbofilters(tdpLogger);
    if (logInterceptor != null) {
      // Attaching through tdpLogger still makes the interceptor see events from every logger in
      // the context.
      addTurbofilter(tdpLogger, logInterceptor);
    }
  }

  /**
   * Clears logger's TurboFilterList.
   *
   * @param _logger logger to be cleared.
   */
  private void clearTurbofilters(Logger _logger) {

    // Turbo filters belong to the LoggerContext, not to the logger passed in, so this clears every
    // turbo filter in the whole context, including any declared in logback.xml.
    TurboFilterList filters = _logger.getLoggerContext().getTurboFilterList();
    filters.clear();
  }

  /**
   * Adds filter to logger.
   *
   * @param _logger logger to add filter to.
   * @param filter filter
   */
  private void addTurbofilter(Logger _logger, TurboFilter filter) {

    TurboFilterList filters = _logger.getLoggerContext().getTurboFilterList();
    filters.add(filter);
  }

  /**
   * Adds syslog target.
   *
   * @param section the syslog configuration section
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

      SyslogAppender sla = createSyslogAppender(syslogID, syslogHost, syslogPort, facility, auditLog);
      if (auditLog) {
        // Audit targets receive only events carrying the AUDIT_LOG marker. Everything else is
        // denied, and no level threshold applies.
        addMarkerFilter((AppenderBase<ILoggingEvent>) sla, DiagnosticLogMode.AUDIT_LOG);
        // An unknown or missing format throws here. The exception reaches configure, which skips
        // the remaining syslog targets and all log levels.
        AuditLogFormat auditLogFormat = AuditLogFormat.valueOf(section.get("syslogAuditLogFormat"));
        log.debug("setting '{}' audit record formatter", auditLogFormat);
        // The conversion word only exists in layouts built by SABSyslogAppender, which is why
        // audit targets are always created as that class.
        sla.setSuffixPattern("[SecureAnyBox-audit] %" + auditLogFormat.formatterName());
      } else {
        String level = section.get("syslogLevelThreshold");
        addThresholdFilter((AppenderBase<ILoggingEvent>) sla, level);
        log.debug("setting diagnostic syslog record formatter");
        // %logger{0} keeps only the last segment of the logger name, and %ex{short} keeps only the
        // first line of a stack trace.
        sla.setSuffixPattern("[SecureAnyBox] %logger{0} %level %msg %ex{short}");
      }

      startAppender(sla, syslogID);
    }
  }

  /**
   * Starts the syslog appender. If the appender fails to start, logs the error
   * message.
   *
   * @param sla the syslog appender
   * @param syslogID syslog instance ID for logging
   */
  private void startAppender(SyslogAppender sla, String syslogID) {

    // clear any previous status messages
    sla.getStatusManager().clear();
    // start the appender
    sla.start();
    // if the appender started successfully, add it to logger
    if (sla.isStarted()) {
      // The appender is attached only after a successful start, so a target that fails leaves the
      // root logger's appenders unchanged.
      logger.addAppender(sla);
    } // if it failed, log the error status messages and exit
    else {
      // The status manager is shared by the context, so this list holds everything reported since
      // the clear above, not only this appender's messages.
      List<Status> statusList = sla.getStatusManager().getCopyOfStatusList();
      for (Status status : statusList) {
        // Only WARN and ERROR statuses are reported. INFO statuses are ignored.
        if (status.getLevel() >= Status.WARN) {
          logStatusMessage(syslogID, status);
        }
      }
    }
  }

  /**
   * Creates syslog appender.
   *
   * @param syslogID syslog instance ID for logging
   * @param syslogHost the syslog host
   * @param syslogPort the syslog port
   * @param facility the syslog facility
   * @param audit indicates a logback appender instance for audit log
   */
  private SyslogAppender createSyslogAppender(String syslogID, String syslogHost, int syslogPort, String facility,
          boolean audit) {

    // Audit appenders take the audit logger's context and diagnostic appenders the root's. The
    // name prefix lets later restarts find and remove them.
    SyslogAppender sla = audit ? new SABSyslogAppender() : new SyslogAppender();
    LoggerContext context = audit ? auditLogger.getLoggerContext() : logger.getLoggerContext();
    sla.setName("syslog_" + syslogID);
    sla.setContext(context);
    sla.setSyslogHost(syslogHost);
    sla.setPort(syslogPort);
    sla.setFacility(facility);
    return sla;
  }

  /**
   * Adds threshold filter.
   *
   * @param appender the appender object
   * @param level the threshold level, i.e. debug, info, warn, error
   */
  private void addThresholdFilter(AppenderBase<ILoggingEvent> appender, String level) {

    ThresholdFilter filter = new ThresholdFilter();
    filter.setName("thresholdFilter");
    // The level text is converted with logback's default of DEBUG, so a missing or unrecognized
    // threshold passes DEBUG and above.
    filter.setLevel(level);
    filter.start();

    appender.addFilter(filter);
  }

  /**
   * Adds marker filter.
   *
   * @param appender the appender object
   * @param marker the marker to match
   */
  private void addMarkerFilter(AppenderBase<ILoggingEvent> appender, Marker marker) {

    EvaluatorFilter<ILoggingEvent> filter = new EvaluatorFilter<>();
    filter.setName("markerFilter-" + marker.getName());

    OnMarkerEvaluator evaluator = new OnMarkerEvaluator();
    evaluator.setContext(appender.getContext());
    evaluator.addMarker(marker.getName());
    evaluator.start();

    filter.setOnMatch(FilterReply.ACCEPT);
    filter.setOnMismatch(FilterReply.DENY);
    filter.setEvaluator(evaluator);
    filter.start();

    appender.addFilter(filter);
  }

  /**
   * Logs status message.
   *
   * @param appenderName logger instance name for error log
   * @param status status from syslog appender to be logged
   */
  private void logStatusMessage(String appenderName, Status status) {

    StringBuilder msg = new StringBuilder(300);
    msg.append("Failed to initialize syslog appender '");
    msg.append(appenderName);

    Throwable ex = status.getThrowable();
    // For an unknown host the exception message is the host name. The throwable is dropped so the
    // error is logged without a stack trace.
    if (ex instanceof UnknownHostException) {
      msg.append("' - Unknown host: ");
      msg.append(ex.getMessage());
      ex = null;
    } else {
      if (ex != null) {
        msg.append("' - ");
        msg.append(status.getMessage());
        msg.append(" : ");
        msg.append(ex.getMessage());
      } else {
        msg.append("' - ");
        msg.append(status.getMessage());
      }
    }

    log.error(msg.toString(), ex);
  }

  /**
   * Gets file path of log file defined by calendar.
   *
   * @param cal a calendar object with set date
   * @return the full log file path
   */
  public String getLogFilePath(Calendar cal) {

    // The date part of the rolling pattern is filled from the calendar's time, giving the file
    // that rolling produced for that period.
    return fileNamePattern.convert(cal.getTime());
  }

  /**
   * Gets log file name defined by calendar.
   *
   * @param cal a calendar object with set date
   * @return the log file name
   */
  public String getLogFilename(Calendar cal) {

    // Strips the directory part and keeps only the last path element.
    return new File(getLogFilePath(cal)).getName();
  }

  /**
   * Gets the log display lines configuration value.
   *
   * @return the log display lines
   */
  public int getDisplayLines() {

    return displayLines;
  }

  ///// INNER CLASS /////

  /**
   * Internal extension of {@link SyslogAppender} providing custom layout. The
   * layout is configured to exclude throwable.
   */
  private static class SABSyslogAppender extends SyslogAppender {

    /**
     * Default constructor.
     */
    SABSyslogAppender() {

      // Audit syslog records carry no stack traces, whatever the event holds.
      setThrowableExcluded(true);
    }

    /**
     * Builds the layout with the audit log converters registered.
     */
    @Override
    public Layout<ILoggingEvent> buildLayout() {

      Layout<ILoggingEvent> layout = super.buildLayout();
      // The layout returned by the base class is already started, so its pattern has been parsed
      // without the audit converters. Stopping it, registering the converters and starting it
      // again lets the audit suffix pattern resolve its custom conversion word.
      layout.stop();
      for (AuditLogFormat format : AuditLogFormat.values()) {
        ((PatternLayout) layout).getInstanceConverterMap().put(format.formatterName(), format.formatterClassName());
      }
      layout.start();

      return layout;
    }
  }
}
