package cz.drabevex.passwords.core;

/**
 * Group keys per user in the older store; A is the account id type, as in BoxKeyRepository.
 */
public interface GroupKeyRepository<G, A, U> {

	GroupKey<G, U> getGroupKey(G group, U user);

	void deleteGroupKey(G group, U user);
}
