/*
 * Drives a FallbackApp directly, without a running server, with a GET for a hostname and port that
 * no interface is set for. It asks once for JSON and once for HTML. Both must get a 404 whose body
 * quotes the hostname without its port.
 */
package cz.drabevex.securewinbox.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Status;

/**
 * The fallback host answers a request for a hostname that no web interface is assigned to.
 */
public class FallbackAppTest {

    /**
     * Builds a new app and request on each call, so the two calls share no state. The app gets an
     * empty Context. The single Accept preference is the media type passed in, and that is what
     * chooses the body's format.
     */
    private Response call(MediaType accept) throws Exception {
        FallbackApp app = new FallbackApp();
        app.setContext(new Context());
        Request request = new Request(Method.GET, "http://unknown.example:8080/public/api/status");
        request.getClientInfo().getAcceptedMediaTypes().add(new Preference<>(accept));
        Response response = new Response(request);
        app.handle(request, response);
        return response;
    }

    @Test
    public void unknownHostGetsNotFoundAsJsonOrHtml() throws Exception {
        Response json = call(MediaType.APPLICATION_JSON);
        assertEquals(Status.CLIENT_ERROR_NOT_FOUND, json.getStatus());
        String body = json.getEntity().getText();
        // The body doubles as the failure message, so a mismatch shows the whole text; a "msg" key
        // and the hostname sentence must both appear.
        assertTrue(body, body.contains("\"msg\"") && body.contains("Hostname 'unknown.example' is not assigned"));

        Response html = call(MediaType.TEXT_HTML);
        assertEquals(Status.CLIENT_ERROR_NOT_FOUND, html.getStatus());
        // For HTML the entity's media type is checked as well, not only its text.
        assertEquals(MediaType.TEXT_HTML, html.getEntity().getMediaType());
        assertTrue(html.getEntity().getText().contains("Error: Hostname 'unknown.example'"));
    }
}
