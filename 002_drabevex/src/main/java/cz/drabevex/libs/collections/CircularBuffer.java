package cz.drabevex.libs.collections;

/**
 * The fixed-capacity list of cz.drabevex.logging.CircularBuffer with access to its oldest (head)
 * and newest (tail) entries, and clearing.
 */
public class CircularBuffer<E> extends cz.drabevex.logging.CircularBuffer<E> {

	public CircularBuffer(int capacity) {
		super(capacity);
	}

	/** The oldest entry kept, or null when empty. */
	public E head() {
		return isEmpty() ? null : get(0);
	}

	/** The newest entry, or null when empty. */
	public E tail() {
		return isEmpty() ? null : get(size() - 1);
	}

	@Override
	public void clear() {
		while (!isEmpty()) {
			remove();
		}
	}
}
