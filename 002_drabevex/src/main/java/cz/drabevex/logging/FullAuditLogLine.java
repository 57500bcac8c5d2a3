package cz.drabevex.logging;

import cz.drabevex.securewinbox.db.schema.tables.pojos.AuditRecord;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One audit record as an archive CSV line holding every column: date, source, client, user,
 * action, the whole description, owner, box and record ids and the agent config. Fields are
 * wrapped in double quotes, inner quotes are doubled, a missing value is written empty, and lines
 * end with CRLF.
 */
public class FullAuditLogLine extends AuditLogLine {

    private final AuditRecord rec;

    public FullAuditLogLine(AuditRecord rec) {
        super(rec);
        this.rec = rec;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder(200);
        append(sb, getDate());
        append(sb, getSrc());
        append(sb, getIp());
        append(sb, getUser());
        append(sb, getAction());
        append(sb, getDescription());
        append(sb, rec.getOwnerId());
        append(sb, rec.getBoxId());
        append(sb, rec.getRecordId());
        append(sb, rec.getAgentConfig());
        sb.setLength(sb.length() - 1);
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void append(StringBuilder sb, Object value) {
        sb.append('"');
        if (value != null) {
            sb.append(value.toString().replace("\"", "\"\""));
        }
        sb.append('"').append(',');
    }
}
