/*
 * An EntityProcessor that adds each entity passing an optional EntityFilter to the given
 * collection. process always returns true, so DBUtils.each runs it over the whole cursor.
 */
package cz.drabevex.safe.berkleydb;

import java.util.Collection;

public class CollectionMakerEntityProcessor<EntityType> implements EntityProcessor<EntityType> {

	private Collection<EntityType> collection;

	private EntityFilter<EntityType> filter;

	public CollectionMakerEntityProcessor(Collection<EntityType> collection) {
		super();
		this.collection = collection;
	}

	public CollectionMakerEntityProcessor(Collection<EntityType> collection, EntityFilter<EntityType> filter) {
		super();
		this.collection = collection;
		this.filter = filter;
	}

	@Override
	public boolean process(EntityType entity) {
		// With no filter every entity is added.
		if (filter == null || filter.accept(entity)) {
			collection.add(entity);
		}
		return true;
	}

}
