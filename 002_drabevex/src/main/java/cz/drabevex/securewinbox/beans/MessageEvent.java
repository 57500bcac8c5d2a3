package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.config.json.JsonUtils;

/**
 * Bean for sending a line of plain text to the browser. (It is transformed to JSON and sent back to the client)
 */
public class MessageEvent implements HttpEvent {

    private final String message;

    public MessageEvent(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toJSON() {
        return JsonUtils.toString(this);
    }

    @Override
    public String getEvent() {
        return "message";
    }
}
