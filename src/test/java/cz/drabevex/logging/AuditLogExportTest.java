/*
 * Checks that audit events survive the trip between the writers and readers in this package. A
 * logback event carrying audit arguments is turned into a CSV line and a CEF line by the
 * converters. The CSV line is then read back by the parser. A stored audit record is written as a
 * plain or full CSV line, parsed, and matched by a filter. The event helper fixes the argument
 * order the converters take: source code, client address, user, action, parameter text and
 * parameter names.
 */
package cz.drabevex.logging;

import static org.junit.Assert.assertEquals;

import cz.drabevex.securewinbox.db.schema.tables.pojos.AuditRecord;

import java.io.ByteArrayOutputStream;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;

import org.junit.Test;

public class AuditLogExportTest {

    private static LoggingEvent event(AuditEventGeneral action, String params) {
        // The Java literal holds DOM\joe with a single backslash; the CSV expectations keep it
        // single, while the CEF expectation shows it doubled.
        Object[] args = {action.src().code(), "10.0.0.1", "DOM\\joe", action, params, action.paramNames()};
        return new LoggingEvent("x", new LoggerContext().getLogger("AUDIT"), Level.WARN, "{}: {}, {}, {}, {}", null, args);
    }

    @Test
    public void csvLineOfTheConverterIsReadBackByTheAuditParser() {
        // The bracketed parameter text is split on commas outside quotes, so "a,b" stays one
        // quoted CSV field after grp/box.
        String csv = new AuditRecordCSVConverter().convert(event(AuditEventSafe.GET_PASSWORD, "[grp/box,\"a,b\"]"));
        assertEquals("SAFE,10.0.0.1,DOM\\joe,GET PASSWORD,grp/box,\"a,b\"", csv);
        // The parser expects a leading quoted date field, so one is prepended. On reading, the
        // quotes are dropped and the parameters come back bracketed as [grp/box,a,b].
        AuditLogLine line = new AuditLogLineParser().parse(CharBuffer.wrap("\"17/12/2026 10:00:00\"," + csv));
        assertEquals("17/12/2026 10:00:00|SAFE|10.0.0.1|DOM\\joe|GET PASSWORD|[grp/box,a,b]", String.join("|",
                line.getDate(), line.getSrc(), line.getIp(), line.getUser(), line.getAction(), line.getDescription()));
        // With empty parameter text no trailing field is written, and the station-password event
        // reports SWB as its source.
        assertEquals("SWB,10.0.0.1,DOM\\joe,GET PASSWORD",
                new AuditRecordCSVConverter().convert(event(AuditEventSAB.GET_STATION_PASSWORD, "")));
    }

    @Test
    public void cefLineEscapesHeaderAndExtensionsAndNamesTheValues() {
        String cef = new AuditRecordCEFConverter().convert(event(AuditEventAuth.USER_LOGIN_BAN, "[a=b|c,extra]"));
        // In the extensions, an equals sign and a backslash are escaped but a pipe is not, so
        // a=b|c becomes a\=b|c and DOM\joe becomes DOM\\joe. The first parameter is named user,
        // and the second falls back to the positional name param2.
        assertEquals("CEF:0|TDP|SecureAnyBox|4.3.7|AUTH.USER_LOGIN_BAN|user login ban|7|src=10.0.0.1 suser=DOM\\\\joe "
                + "act=USER_LOGIN_BAN user=a\\=b|c param2=extra", cef);
        // An action argument that is not an audit event yields a line naming the exception and its
        // message instead of a CEF line.
        assertEquals("ex=java.lang.IllegalStateException, msg=AuditLog event received invalid action type!",
                new AuditRecordCEFConverter().convert(new LoggingEvent("x", new LoggerContext().getLogger("A"),
                        Level.INFO, "m", null, new Object[] {"S", "c", "u", "NOT_AN_EVENT", "", null})));
    }

    @Test
    public void exportedAuditLinesAreReadBackAndFilteredByExample() throws Exception {
        AuditRecord rec = new AuditRecord();
        rec.setTimestamp(Timestamp.valueOf("2026-12-17 10:00:00"));
        rec.setSource("SAFE");
        rec.setClient("10.0.0.1");
        rec.setUsername("DOM\\joe");
        rec.setAction("TRASH_RECORD");
        // The description stored is the message key followed by its parameters in brackets.
        rec.setDescription(AuditEventSafe.TRASH_RECORD.message("grp/box", "rec"));
        assertEquals("m:audit.trash.record[grp/box,rec]", rec.getDescription());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AuditLogLine(rec).write(out);
        String text = out.toString("UTF-8");
        // The plain line quotes every field, gives each bracketed parameter its own field, and
        // ends in CRLF.
        assertEquals("\"17/12/2026 10:00:00\",\"SAFE\",\"10.0.0.1\",\"DOM\\joe\",\"TRASH_RECORD\",\"grp/box\",\"rec\"\r\n", text);

        AuditLogLine back = new AuditLogLineParser().parse(CharBuffer.wrap(text));
        assertEquals("DOM\\joe|TRASH_RECORD|[grp/box,rec]", back.getUser() + "|" + back.getAction() + "|" + back.getDescription());
        // The filter trims its values and ignores case, so " safe " and dom\JOE both match the
        // read-back line.
        assertEquals(true, new AuditLogFilter().setSrc(" safe ").setUser("dom\\JOE").accept(back));
        // A single differing field, here the address, is enough to reject the line.
        assertEquals(false, new AuditLogFilter().setSrc("SAFE").setIp("10.0.0.2").accept(back));

        rec.setOwnerId(7);
        out.reset();
        // The full line keeps the description whole, then adds the owner id and three empty
        // fields.
        new FullAuditLogLine(rec).write(out);
        assertEquals("\"17/12/2026 10:00:00\",\"SAFE\",\"10.0.0.1\",\"DOM\\joe\",\"TRASH_RECORD\","
                + "\"m:audit.trash.record[grp/box,rec]\",\"7\",\"\",\"\",\"\"\r\n", new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
