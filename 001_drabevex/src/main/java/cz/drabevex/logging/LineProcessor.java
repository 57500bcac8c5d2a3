/*
 * Callback handed each raw log line as bytes, returning a boolean flag.
 */
package cz.drabevex.logging;

import java.nio.ByteBuffer;

public interface LineProcessor {
    boolean onLogLine(ByteBuffer lineBuf);
}
