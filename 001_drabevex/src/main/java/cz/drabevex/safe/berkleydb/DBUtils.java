package cz.drabevex.safe.berkleydb;

import com.sleepycat.persist.ForwardCursor;

public class DBUtils {

	/**
	 * Passes each entity of the cursor to the processor until it returns false, then closes the cursor.
	 */
	public static <EntityType> void each(ForwardCursor<EntityType> cursor,
	        EntityProcessor<EntityType> processor) {
		try {
			for (EntityType entity : cursor) {
				if (!processor.process(entity)) {
					break;
				}
			} 
		} finally {
			// The cursor is closed even when the processor or convertor throws, so callers must
			// not use it afterwards.
			cursor.close();
		}
	}

	/**
	 * Like {@link #each(ForwardCursor, EntityProcessor)}, converting each entity first.
	 */
	public static <SourceEntityType, DestinationEntityType> void each(
	        ForwardCursor<SourceEntityType> cursor, EntityProcessor<DestinationEntityType> processor,
	        EntityConvertor<SourceEntityType, DestinationEntityType> convertor) {
		try {
			for (SourceEntityType entity : cursor) {
				if (!processor.process(convertor.convert(entity))) {
					break;
				}
			} 
		} finally {
			cursor.close();
		}
	}

}
