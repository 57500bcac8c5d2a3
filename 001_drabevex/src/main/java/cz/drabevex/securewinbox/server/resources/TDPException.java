/*
 * Checked exception offering the four standard Exception constructors; it carries only a message
 * and/or a cause and no extra state.
 */
package cz.drabevex.securewinbox.server.resources;

public class TDPException extends Exception
		{
		private static final long serialVersionUID = 1L;

		public TDPException()
			{
			}

		public TDPException(String message, Throwable cause)
			{
			super(message, cause);
			}

		public TDPException(String message)
			{
			super(message);
			}

		public TDPException(Throwable cause)
			{
			super(cause);
			}

		}
