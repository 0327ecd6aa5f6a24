package org.cyberex.array;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

import org.cyberex.Selfless;

/**
 * Immutable array: every change answers a new array. Equal when the elements are equal.
 */
public class ConstArray<E> implements Selfless, Iterable<E>, Serializable {
    private static final long serialVersionUID = 1L;
    private final Object[] elements;

    ConstArray(Object[] elements) {
        this.elements = elements;
    }

    /** Copies the given values. */
    @SafeVarargs
    public static <E> ConstArray<E> array(E... values) {
        return new ConstArray<E>(values.clone());
    }

    public int length() {
        return elements.length;
    }

    @SuppressWarnings("unchecked")
    public E get(int i) {
        return (E) elements[i];
    }

    /** A new array with value added at the end. */
    public ConstArray<E> with(E value) {
        Object[] more = Arrays.copyOf(elements, elements.length + 1);
        more[elements.length] = value;
        return new ConstArray<E>(more);
    }

    /** A new array without the element at index i. */
    public ConstArray<E> without(int i) {
        Object[] less = new Object[elements.length - 1];
        System.arraycopy(elements, 0, less, 0, i);
        System.arraycopy(elements, i + 1, less, i, less.length - i);
        return new ConstArray<E>(less);
    }

    /** The elements in a new array of the prototype's type. */
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] prototype) {
        return (T[]) Arrays.copyOf(elements, elements.length, prototype.getClass());
    }

    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private int next = 0;

            public boolean hasNext() {
                return next < elements.length;
            }

            public E next() {
                return get(next++);
            }
        };
    }

    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
            && Arrays.equals(elements, ((ConstArray<?>) other).elements);
    }

    public int hashCode() {
        return Arrays.hashCode(elements);
    }
}
