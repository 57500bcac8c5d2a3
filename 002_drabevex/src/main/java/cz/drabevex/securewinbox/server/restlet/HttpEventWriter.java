/*
 * Writes server-sent events as UTF-8 text, one block of id, event and data lines per call, each
 * ended by a blank line.
 */
package cz.drabevex.securewinbox.server.restlet;

import cz.drabevex.securewinbox.beans.HttpEvent;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class HttpEventWriter implements Closeable {

	private long eventId = 0;
	private final OutputStreamWriter writer;
	
	public HttpEventWriter(OutputStream out) {
		writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
	}

	public void write(String event, String data) throws IOException {
		// The counter is incremented before writing, so the first event gets id 1.
		eventId++;
		writer.write("id: " + eventId + "\n");
		writer.write("event: " + event + "\n");
		writer.write("data: " + data + "\n\n");
		// Each event is flushed so it reaches the client at once.
		writer.flush();
	}


	public void write(HttpEvent event) throws IOException {
		write(event.getEvent(), event.toJSON());
	}
	
	@Override
	public void close() throws IOException {
		writer.close();
	}
}
