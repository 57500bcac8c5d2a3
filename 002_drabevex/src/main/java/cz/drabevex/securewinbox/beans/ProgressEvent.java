package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.config.json.JsonUtils;

/**
 * Bean for sending progress events to the browser. (It is transformed to JSON and sent back to the client)
 */
public class ProgressEvent implements HttpEvent {

    private float progress = 0f;
    private long current = 0;
    private long total = 0;
    private String progressText = "";
    private String message;

    public float getProgress() {
        return progress;
    }

    public long getCurrent() {
        return current;
    }

    public long getTotal() {
        return total;
    }

    public String getProgressText() {
        return progressText;
    }

    public String getMessage() {
        return message;
    }

    public ProgressEvent(final String message) {
        this.message = message;
    }

    public ProgressEvent set(final long current, final long total) {
        this.current = current;
        this.total = total;
        // The cast gives float division, so 1/3 yields 0.333 and the text "33.3". With total 0 the
        // result is NaN or Infinity, and the text is that word.
        progress = (float) current / total;
        // doing this conversion here instead on client-side
        progressText = String.format("%.1f", progress * 100);

        return this;
    }

    @Override
    public String toJSON() {
        return JsonUtils.toString(this);
    }

    @Override
    public String getEvent() {
        return "progress";
    }

}
