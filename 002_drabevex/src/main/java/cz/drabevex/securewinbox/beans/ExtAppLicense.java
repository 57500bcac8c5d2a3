/*
 * Couples an ExtApp record with its licensed limits for users, safeboxes and safebox groups, each
 * kept both as an int and as a caller-supplied display string, plus a client key. The app, counts,
 * strings and key are fixed at construction. The three remaining-notes start as null and are
 * filled in later through their setters. Name and id lookups go to the wrapped ExtApp on each
 * call.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.schema.tables.pojos.ExtApp;

import org.apache.commons.lang.StringUtils;

public class ExtAppLicense {
    
    private final ExtApp extApp;
    
    private final int users;
    private final int safeboxes;
    private final int safeboxGroups;
    
    private final String clientKey;

    /**
     * The text forms are passed in separately and never derived from the int fields, so nothing
     * here keeps the two in step.
     */
    private final String usersStr;
    private final String safeboxesStr;
    private final String safeboxGroupsStr;
    
    private String usersRemainingNote;
    private String safeboxesRemainingNote;
    private String safeboxGroupsRemainingNote;

    /**
     * A null extApp is accepted here, but it makes getApplicationId, getName and getDisplayName
     * throw NullPointerException.
     */
    public ExtAppLicense(ExtApp extApp, int users, String usersStr, int safeboxes, String safeboxesStr, int safeboxGroups, String safeboxGroupsStr, String clientKey) {
        this.extApp = extApp;
        this.users = users;
        this.usersStr = usersStr;
        this.safeboxes = safeboxes;
        this.safeboxesStr = safeboxesStr;
        this.safeboxGroups = safeboxGroups;
        this.safeboxGroupsStr = safeboxGroupsStr;
        this.clientKey = clientKey;
    }

    public ExtApp getExtApp() {
        return extApp;
    }

    public String getApplicationId() {
        return extApp.getApplicationId();
    }

    public String getName() {
        return extApp.getName();
    }
    
    /**
     * Falls back to the application id when the name is null, empty or only whitespace. For
     * example, a name of " " yields the id.
     */
    public String getDisplayName() {
        return StringUtils.isNotBlank(getName()) ? getName() : getApplicationId();
    }

    public int getUsers() {
        return users;
    }

    public int getSafeboxes() {
        return safeboxes;
    }

    public int getSafeboxGroups() {
        return safeboxGroups;
    }
    
    public String getClientKey() {
        return clientKey;
    }

    public String getUsersStr() {
        return usersStr;
    }
    
    public String getSafeboxesStr() {
        return safeboxesStr;
    }
    
    public String getSafeboxGroupsStr() {
        return safeboxGroupsStr;
    }
    
    public String getUsersRemainingNote() {
        return usersRemainingNote;
    }

    public void setUsersRemainingNote(String usersRemainingNote) {
        this.usersRemainingNote = usersRemainingNote;
    }
    
    public String getSafeboxesRemainingNote() {
        return safeboxesRemainingNote;
    }
    
    public void setSafeboxesRemainingNote(String safeboxesRemainingNote) {
        this.safeboxesRemainingNote = safeboxesRemainingNote;
    }

    public String getSafeboxGroupsRemainingNote() {
        return safeboxGroupsRemainingNote;
    }

    public void setSafeboxGroupsRemainingNote(String safeboxGroupsRemainingNote) {
        this.safeboxGroupsRemainingNote = safeboxGroupsRemainingNote;
    }

}
