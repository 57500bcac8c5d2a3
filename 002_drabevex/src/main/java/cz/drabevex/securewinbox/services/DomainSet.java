package cz.drabevex.securewinbox.services;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A wrapper class for an optional set of explicitly selected domain IDs.
 */
public class DomainSet {

    /**
     * Creates a new domain set object for the specified collection of domain IDs.
     */
    public DomainSet(Collection<Integer> explicitDomains, Integer... additionalExplicitDomain) {
        // Copies the given IDs, so later changes to the caller's collection do not affect this
        // set.
        this.explicitDomains = Optional.of(new HashSet<>(explicitDomains));
        this.explicitDomains.get().addAll(Arrays.asList(additionalExplicitDomain));
    }

    /**
     * A domain set that represents ALL available domains.
     */
    public static final DomainSet ALL_DOMAINS = new DomainSet();

    private final Optional<Set<Integer>> explicitDomains;

    private DomainSet() {
        explicitDomains = Optional.empty();
    }

    /**
     * A callback is called if the domain set contains explicitly selected domain IDs.<br>
     * The set of these IDs is passed as the argument to the callback.
     */
    public void ifExplicitSet(Consumer<? super Set<Integer>> callback) {
        // The callback receives the stored set itself, not a copy, so any changes it makes alter
        // this domain set.
        explicitDomains.ifPresent(callback);
    }

    /**
     * Returns the set of explicitly selected domain IDs if there is one,
     * otherwise the result of the callback is returned.
     */
    public Set<Integer> getExplicitSetOr(Supplier<? extends Set<Integer>>callback) {
        // When an explicit set is present, the stored set itself is returned. The supplier runs
        // only for ALL_DOMAINS.
        return explicitDomains.orElseGet(callback);
    }

    /**
     * Tells if the specified domain belongs to this domain set.
     */
    public boolean contains(Domain domain) {
        return contains(domain.getId());
    }

    /**
     * Tells if the domain with the specified ID belongs to this domain set.
     */
    public boolean contains(Integer domainId) {
        // An empty Optional means all domains, so ALL_DOMAINS contains every ID, even null. An
        // explicit set never contains null.
        return explicitDomains.map(set -> domainId != null && set.contains(domainId)).orElse(true);
    }
}
