package cz.drabevex.logging;

/**
 * One line of the database diagnostics report, dated now like a log line written on the spot.
 */
public class DbDiagLine extends LogLine {

    public DbDiagLine(String level, String msg) {
        super(level, msg);
    }
}
