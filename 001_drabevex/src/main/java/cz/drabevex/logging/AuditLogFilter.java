/*
 * Accepts audit lines that match an example AuditLogLine through matchesExample, where the chained
 * setters fill in the example's src, user and ip before filtering.
 */
package cz.drabevex.logging;

public class AuditLogFilter implements LogLineFilter<AuditLogLine> {
	private final AuditLogLine example;
	
	public AuditLogFilter() {
		example = new AuditLogLine();
	}
	
	@Override
	public boolean accept(AuditLogLine logLine) {
		return logLine.matchesExample(example);
	}
	
	public AuditLogFilter setSrc(String src) {
		example.setSrc(src);
		return this;
	}
	
	public AuditLogFilter setUser(String user) {
		example.setUser(user);
		return this;
	}
	
	public AuditLogFilter setIp(String ip) {
		example.setIp(ip);
		return this;
	}
}
