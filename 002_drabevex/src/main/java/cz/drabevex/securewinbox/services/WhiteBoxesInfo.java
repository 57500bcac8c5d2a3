/*
 * Takes a snapshot of one domain's officer and envelope figures, read once in the constructor from
 * the domain settings and the user and box services. Its checks turn those figures into booleans
 * and Severity levels. Officers are sorted into initialized and uninitialized id sets using
 * computeIsOfficerInitialized. The initialized count is then taken as the total officer count
 * minus the uninitialized set size. Only status can change, through a setter that returns this.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.app.Message.Severity;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import java.util.Set;
import java.util.TreeSet;

public final class WhiteBoxesInfo {

    /**
     * officerCount comes from countOfficers, while the two sets come from listOfficers, so the two
     * sources are read separately.
     */
    protected WhiteBoxesInfo(ReadOnlyDomain domain, BoxService boxService, UserService userService) {
        officerCount = userService.countOfficers(domain.getId());
        minimumOfficerCount = domain.getMinimumOfficerCount();
        desiredOfficerCount = domain.getDesiredOfficerCount();
        officerQuorum = domain.getOfficerQuorum();
        officerQuorumTarget = domain.getOfficerQuorumTarget();
        activeEnvelopeCount = userService.countActiveWhiteUsers(domain.getId());
        inactiveEnvelopeCount = userService.countInactiveWhiteUsers(domain.getId());
        recoverableEnvelopeCount = boxService.countWhiteboxesWithoutOwnerKeys(domain.getId());
        for (User officer: userService.listOfficers(domain.getId())) {
            if (userService.computeIsOfficerInitialized(officer)) {
                initializedOfficers.add(officer.getId());
            } else {
                uninitializedOfficers.add(officer.getId());
            }
        }
    }

    /**
     * Not computed here; it stays UNINITIALIZED until setStatus is called.
     */
    private WhiteBoxesStatus status = WhiteBoxesStatus.UNINITIALIZED;

    private final int officerCount;
    private final int minimumOfficerCount;
    private final int desiredOfficerCount;

    private final int officerQuorum;
    private final int officerQuorumTarget;
    private final int activeEnvelopeCount;
    private final int inactiveEnvelopeCount;
    private final int recoverableEnvelopeCount;

    /**
     * Officer ids kept in ascending order. Each listed officer goes into exactly one of these two
     * sets.
     */
    private final Set<Integer> initializedOfficers = new TreeSet<>();
    private final Set<Integer> uninitializedOfficers = new TreeSet<>();

    public boolean canInitializeEnvelopes() {
        // Example: minimum 3, four officers, two uninitialized gives 4 - 2 = 2 initialized, so
        // this returns false.
        return getInitializedOfficerCount() >= minimumOfficerCount;
    }

    public boolean hasEnvelopes() {
        return (activeEnvelopeCount + inactiveEnvelopeCount) > 0;
    }

    public boolean hasActiveEnvelopes() {
        return activeEnvelopeCount > 0;
    }

    public boolean atLeastMinimumOfficerCountSet() {
        return officerCount >= minimumOfficerCount;
    }

    /**
     * Compares against the quorum, not the minimum officer count.
     */
    public boolean initializedOfficerCountDroppedBelowQuorum() {
        return getInitializedOfficerCount() < officerQuorum;
    }

    public boolean isOfficerInitialized(Integer userId) {
        return initializedOfficers.contains(userId);
    }

    public int getInitializedOfficerCount() {
        return officerCount - getUninitializedOfficerCount();
    }

    /**
     * getOfficerQuorumTargetStatus turns this same comparison into WARNING or INFO.
     */
    public boolean isQuorumChangePending() {
        return officerQuorumTarget != officerQuorum;
    }

    public boolean hasUninitializedOfficers() {
        return getUninitializedOfficerCount() > 0;
    }

    public int getOfficerCount() {
        return officerCount;
    }

    public int getMinimumOfficerCount() {
        return minimumOfficerCount;
    }

    public int getDesiredOfficerCount() {
        return desiredOfficerCount;
    }

    public int getUninitializedOfficerCount() {
        return uninitializedOfficers.size();
    }

    public int getOfficerQuorum() {
        return officerQuorum;
    }

    public int getOfficerQuorumTarget() {
        return officerQuorumTarget;
    }

    public WhiteBoxesStatus getStatus() {
        return status;
    }

    public WhiteBoxesInfo setStatus(WhiteBoxesStatus status) {
        this.status = status;
        return this;
    }

    public int getActiveEnvelopeCount() {
        return activeEnvelopeCount;
    }

    public int getInactiveEnvelopeCount() {
        return inactiveEnvelopeCount;
    }

    public int getEnvelopeCount() {
        return activeEnvelopeCount + inactiveEnvelopeCount;
    }

    public int getRecoverableEnvelopeCount() {
        return recoverableEnvelopeCount;
    }

    /**
     * WARNING when any recoverable envelope exists; getInactiveEnvelopeStatus below follows the
     * same rule for inactive envelopes.
     */
    public Severity getRecoverableEnvelopeStatus() {
        return (recoverableEnvelopeCount > 0) ? Severity.WARNING : Severity.INFO;
    }

    public Severity getInactiveEnvelopeStatus() {
        return (inactiveEnvelopeCount > 0) ? Severity.WARNING : Severity.INFO;
    }

    /**
     * Example with quorum 2 and desired 3, no one uninitialized: 3 initialized gives INFO, 2 gives
     * WARNING, 1 gives ERROR.
     */
    public Severity getInitializedOfficerStatus() {
        if (initializedOfficerCountDroppedBelowQuorum()) {
            return Severity.ERROR;
        } else if ( (hasUninitializedOfficers()) || (getInitializedOfficerCount() < desiredOfficerCount) ) {
            return Severity.WARNING;
        } else {
            return Severity.INFO;
        }
    }

    public boolean isOfficerCountBelowDesired() {
        return officerCount < desiredOfficerCount;
    }

    /**
     * Falling below the minimum is checked first, so it reports ERROR even when the count is also
     * below the desired number.
     */
    public Severity getOfficerStatus() {
        if (officerCount < minimumOfficerCount) {
            return Severity.ERROR;
        } else if (isOfficerCountBelowDesired() ) {
            return Severity.WARNING;
        } else {
            return Severity.INFO;
        }
    }

    public Severity getOfficerQuorumTargetStatus() {
        if (getOfficerQuorum() != getOfficerQuorumTarget()) {
            return Severity.WARNING;
        } else {
            return Severity.INFO;
        }
    }

    @Override
    public String toString() {
        return JsonUtils.toString(this);
    }

}
