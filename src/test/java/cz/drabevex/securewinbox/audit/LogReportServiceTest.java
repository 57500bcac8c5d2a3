/*
 * Writes two audit lines through Audit.log, one with a unique box name, and checks that
 * LogReportService.query finds just that line in today's audit log file. The report is text
 * separated by CRLF, listing each searched log file with its matching lines below it.
 */
package cz.drabevex.securewinbox.audit;

import static org.junit.Assert.assertEquals;

import cz.drabevex.securewinbox.utils.Audit;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.restlet.Response;

public class LogReportServiceTest {

    @Test
    public void findsTheAuditLinesOfTheLastDaysInTheAuditLogFiles() {
        Response.setCurrent(null); // outside a request: no client field
        // The nanoTime suffix makes the box name unique, so lines from earlier runs in the same
        // log file cannot match it.
        String box = "box(" + System.nanoTime() + ")";
        Audit.log("SAFE", "DOM\\joe", "GET PASSWORD", box, "");
        Audit.log("SAFE", "DOM\\ann", "VIEW ACCOUNT", "other");

        // Searches for the box over the last 2 days. The expected three entries are today's file
        // name, joe's line, and an earlier day's file with no match.
        String[] report = new LogReportService().query(box, 2, true).split("\r\n");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(3, report.length);
        assertEquals(true, report[0].endsWith("swb-audit-" + today + ".log"));
        // Parentheses are escaped so the box name matches literally inside the regex; ann's
        // "other" line must not appear.
        assertEquals(report[1], true, report[1].matches("\"\\d\\d/\\d\\d/\\d{4} [\\d:]{8}\",\"SAFE\",\"DOM\\\\joe\",\"GET PASSWORD\",\"" + box.replace("(", "\\(").replace(")", "\\)") + "\""));
        assertEquals(true, report[2].endsWith(".log") && !report[2].endsWith(today + ".log"));
    }
}
