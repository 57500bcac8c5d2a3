/*
 * Fixed-capacity list that keeps the most recent items. add writes to the slot after the last
 * item, and once the list is full it advances head, so the oldest item is overwritten. get maps a
 * logical index to head plus offset modulo capacity, and remove takes items from the front.
 */
package cz.drabevex.logging;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public class CircularBuffer<E> extends AbstractList<E> implements RandomAccess {
    private final int capacity;
    private final List<E> buf;
    private int head = 0;
    private int size = 0;

    public CircularBuffer(int capacity) {
        this.capacity = capacity;
        // Pre-filled with capacity nulls so that set can write to any slot before it has ever been
        // added to.
        buf = new ArrayList<E>(Collections.nCopies(capacity, (E) null));
    }

    private int wrapIndex(int i) {
        return i % capacity;
    }

    @Override
    public E get(int i) {
        if (i >= 0 && i < size()) {
            return buf.get(wrapIndex(head + i));
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean add(E item) {
        // With capacity 3 holding a, b, c and head 0, adding d writes slot 0 and moves head to 1,
        // so get(0) then returns b.
        buf.set(wrapIndex(head + size), item);
        if (size < capacity) {
            size++;
        } else {
            head = wrapIndex(head + 1);
        }
        return true;
    }

    /**
     * Returns null instead of throwing when the buffer is empty.
     */
    public E remove() {
        E item = null;
        if (size() != 0) {
            item = buf.get(head);
            head = wrapIndex(head + 1);
            size--;
        }
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof List) {
            return super.equals(o);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
