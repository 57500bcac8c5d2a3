package cz.drabevex.securewinbox.ldap;

/**
 * Utility class for converting IPv4 addresses to and from LDAP network
 * address values: the bytes '1' and '#' followed by the four address bytes.
 */
public final class NetworkAddress {

	public static String toString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		// Only six-byte values starting with '1','#' are decoded; anything else gives null.
		if (data.length == 6 && data[0] == '1' && data[1] == '#') {
			// Java bytes are signed; (256 + b) % 256 maps -64 to 192.
			sb.append(String.valueOf((256 + data[2]) % 256));
			sb.append('.');
			sb.append(String.valueOf((256 + data[3]) % 256));
			sb.append('.');
			sb.append(String.valueOf((256 + data[4]) % 256));
			sb.append('.');
			sb.append(String.valueOf((256 + data[5]) % 256));
			return sb.toString();
		} else {
			return null;
		}
	}

	public static byte[] toBytes(String ipAddress) {
		String[] parts = ipAddress.split("[.]");
		if (parts.length == 4) {
			byte[] addr = new byte[6];
			addr[0] = '1';
			addr[1] = '#';
			// The cast keeps only the low 8 bits, so 192 is stored as -64 and 256 wraps to 0
			// without error. Non-numeric parts throw NumberFormatException.
			addr[2] = (byte) (Integer.parseInt(parts[0]));
			addr[3] = (byte) (Integer.parseInt(parts[1]));
			addr[4] = (byte) (Integer.parseInt(parts[2]));
			addr[5] = (byte) (Integer.parseInt(parts[3]));
			return addr;
		} else {
			return null;
		}
	}

	private NetworkAddress() {
	}
}
