package cz.drabevex.libs.util;

import java.nio.ByteBuffer;

/**
 * Splits bytes read in chunks into lines. Each line (without its "\n" or "\r\n") is gathered in
 * the line buffer, which holds at most maxLineLen bytes: the rest of a longer line is dropped.
 */
public class LineParser {

	private final ByteBuffer lineBuffer;
	private boolean lineDone;

	public LineParser(int maxLineLen) {
		lineBuffer = ByteBuffer.allocate(maxLineLen);
	}

	public void reset() {
		lineBuffer.clear();
		lineDone = false;
	}

	/**
	 * Takes bytes from data up to the end of the next line. Returns true when a whole line stands
	 * in the line buffer (in write mode: position is its length), false when data ran out first;
	 * the part read so far stays in the buffer for the next call.
	 */
	public boolean parse(ByteBuffer data) {
		if (lineDone) {
			lineBuffer.clear();
			lineDone = false;
		}
		while (data.hasRemaining()) {
			byte b = data.get();
			if (b == '\n') {
				int len = lineBuffer.position();
				if (len > 0 && lineBuffer.get(len - 1) == '\r') {
					lineBuffer.position(len - 1);
				}
				lineDone = true;
				return true;
			}
			if (lineBuffer.hasRemaining()) {
				lineBuffer.put(b);
			}
		}
		return false;
	}

	public ByteBuffer getLineBuffer() {
		return lineBuffer;
	}
}
