/*
 * Predicate deciding whether CollectionMakerEntityProcessor keeps an entity.
 */
package cz.drabevex.safe.berkleydb;

public interface EntityFilter<EntityType> {

	public boolean accept(EntityType entity);
}
