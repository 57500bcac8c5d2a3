/*
 * Rethrows only ThreadDeath and VirtualMachineError; any other Throwable returns normally, so
 * callers can swallow it.
 */
package cz.drabevex.securewinbox.utils;

public final class ErrorUtil {
	
	public static void rethrowIfNeeded(Error ex) {
		if (ex instanceof ThreadDeath) {
			throw ex;
		}
		if (ex instanceof VirtualMachineError) {
			throw ex;
		}
	}
	
	public static void rethrowIfNeeded(Throwable ex) {
		if (ex instanceof Error) {
			rethrowIfNeeded((Error) ex);
		}
	}
	
	private ErrorUtil() { throw new AssertionError(); }
}
