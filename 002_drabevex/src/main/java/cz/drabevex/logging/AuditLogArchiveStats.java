package cz.drabevex.logging;

import java.sql.Timestamp;

/**
 * Result of one audit log archiving run: how many records went into which zip file, and the
 * timestamps of the first and last archived record.
 */
public class AuditLogArchiveStats {

    /**
     * Nothing was archived: no lines, no file, no dates.
     */
    public static final AuditLogArchiveStats EMPTY = new AuditLogArchiveStats(0, null, null, null);

    private final long archivedLines;
    private final String filename;
    private final Timestamp startOfArchive;
    private final Timestamp endOfArchive;

    public AuditLogArchiveStats(long archivedLines, String filename, Timestamp startOfArchive, Timestamp endOfArchive) {
        this.archivedLines = archivedLines;
        this.filename = filename;
        this.startOfArchive = startOfArchive;
        this.endOfArchive = endOfArchive;
    }

    public long getArchivedLines() {
        return archivedLines;
    }

    public String getFilename() {
        return filename;
    }

    public Timestamp getStartOfArchive() {
        return startOfArchive;
    }

    public Timestamp getEndOfArchive() {
        return endOfArchive;
    }
}
