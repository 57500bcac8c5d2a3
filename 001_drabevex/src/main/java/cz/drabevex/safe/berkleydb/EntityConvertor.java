/*
 * Converts a cursor entity before DBUtils.each hands it to the processor.
 */
package cz.drabevex.safe.berkleydb;

public interface EntityConvertor<SourceEntityType, DestinationEntityType> {
	
	public DestinationEntityType convert(SourceEntityType entity);
}
