/*
 * Callback per cursor entity; returning false makes DBUtils.each stop early.
 */
package cz.drabevex.safe.berkleydb;

public interface EntityProcessor<EntityType> {
	
	public boolean process(EntityType entity);
}
