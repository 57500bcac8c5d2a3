/*
 * Holds one record and the problem found on it, for the browser as an "account" event. The id,
 * name and template are copied from the SafeAccount at construction; the path, domain, contact,
 * dates and problem text are passed in already prepared by the caller. toJSON hands the whole bean
 * to JsonUtils.
 */
package cz.drabevex.securewinbox.beans;

import java.util.List;

import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;

/**
 * Bean for sending a problem found on one record to the browser. (It is transformed to JSON and sent back to the client)
 */
public class AccountDiagnostics implements HttpEvent {

    private final Integer id;
    private final String name;
    private final String template;
    private final List<PathData> path;
    private final String domain;
    private final String contact;
    /**
     * The dates arrive as strings and are only stored; this class does no date formatting.
     */
    private final String created;
    private final String modified;
    private final boolean deleted;
    private final String problem;

    public AccountDiagnostics(SafeAccount account, List<PathData> path, String domain, String contact,
            String created, String modified, boolean deleted, String problem) {
        // account must not be null; only these three values are read from it, so later changes to
        // the account do not reach this event.
        this.id = account.getId();
        this.name = account.getName();
        this.template = account.getTemplate();
        this.path = path;
        this.domain = domain;
        this.contact = contact;
        this.created = created;
        this.modified = modified;
        this.deleted = deleted;
        this.problem = problem;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTemplate() {
        return template;
    }

    public List<PathData> getPath() {
        return path;
    }

    public String getDomain() {
        return domain;
    }

    public String getContact() {
        return contact;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getProblem() {
        return problem;
    }

    @Override
    public String toJSON() {
        return JsonUtils.toString(this);
    }

    @Override
    public String getEvent() {
        // The same event name for every instance, sent alongside the JSON body.
        return "account";
    }
}
