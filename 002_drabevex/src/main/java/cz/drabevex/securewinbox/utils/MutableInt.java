package cz.drabevex.securewinbox.utils;

/**
 * An int counter that can be kept in a map and changed in place.
 */
public class MutableInt {

    private int value;

    public MutableInt(int value) {
        this.value = value;
    }

    public void increment() {
        value++;
    }

    public int get() {
        return value;
    }
}
