/*
 * Searches the daily audit log files for lines that contain a literal string and joins the matches
 * into one text report. The constructor finds the logback "audit" logger, its AUDITLOG rolling
 * appender and that appender's time-based policy, and builds a file name pattern from them. query
 * turns that pattern into one file name per day, working back from today. If any step of the
 * lookup fails, only an error is logged and the pattern stays unset.
 */
package cz.drabevex.securewinbox.audit;

import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.rolling.helper.FileNamePattern;

import cz.drabevex.libs.grep.Grep;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogReportService {
  Logger log = LoggerFactory.getLogger(LogReportService.class);
  private FileNamePattern fileNamePattern;

  public LogReportService() {
    // The casts assume logback classic is the SLF4J binding; any other binding makes this cast
    // throw ClassCastException.
    ch.qos.logback.classic.Logger auditLog = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("audit");

    if (auditLog != null) {
      RollingFileAppender appender = (RollingFileAppender) auditLog.getAppender("AUDITLOG");
      if (appender != null) {
        TimeBasedRollingPolicy policy = (TimeBasedRollingPolicy) appender.getRollingPolicy();
        if (policy != null) {
          fileNamePattern = new FileNamePattern(policy.getFileNamePattern(), policy.getContext());
        } else {
          log.error("No rolling policy defined under appender AUDITLOG in logback.xml");
        }
      } else {
        log.error("No 'AUDITLOG' appender defined in logback.xml");
      }
    } else {
      log.error("No 'audit' logger defined in logback.xml");
    }
  }

  public String query(String queryString, int reportDays, boolean withFilenames) {
    log.debug("grepping logs for '" + queryString + "'...");

    // Pattern.quote makes the query match literally, and the surrounding ".*" lets a line match
    // wherever the text appears in it.
    Grep grep = new Grep(".*" + Pattern.quote(queryString) + ".*", true);

    Calendar cal = Calendar.getInstance();

    StringBuilder logReport = new StringBuilder(100000);

    // Runs reportDays times starting with today, e.g. 3 covers today, yesterday and the day
    // before; zero or a negative value gives an empty report.
    for (int days = reportDays; days > 0; days--) {
      String fileName = fileNamePattern.convert(cal.getTime());

      File file = new File(fileName);
      // If the ".zip" file for a day does not exist, the name without ".zip" is tried instead,
      // e.g. "x.log.zip" becomes "x.log".
      if (!file.exists() && fileName.endsWith(".zip")) {
        fileName = fileName.substring(0, fileName.length() - 4);
        file = new File(fileName);
      }

      // The file name is written before the search, so it appears even when that day's file turns
      // out to be missing.
      if (withFilenames) {
        logReport.append(fileName);
        logReport.append("\r\n");
      }

      try {
        grep.grep(new File(fileName), logReport);
      } catch (ZipException e) {
        /* If there occurs a ZipException, append the error message to report */
        logReport.append(e.getMessage() + "\r\n");
      } catch (IOException e) {
        // A missing day's file is skipped with nothing added, while any other I/O error adds its
        // message to the report.
        if (!(e instanceof FileNotFoundException))
          /*
          * for IOExceptions other than FileNotFoundException append the error message to report
          */
          logReport.append(e.getMessage() + "\r\n");
      }
      // Calendar carries the step back across month and year boundaries.
      cal.add(Calendar.DAY_OF_MONTH, -1);
    }

    return logReport.toString();
  }

}
