/* Stand-in for the utility library's typed array list: only the members this module calls. */
package org.songjian.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;

/** An ArrayList that knows its item class, so it can export a typed array. */
public class ArrayListFixType<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    private final Class<E> fItemClass;

    public ArrayListFixType(Class<E> aItemClass) {
        super();
        fItemClass = aItemClass;
    }

    public ArrayListFixType(int aCapacity, Class<E> aItemClass) {
        super(aCapacity);
        fItemClass = aItemClass;
    }

    /** The items as an array of the item class. */
    @SuppressWarnings("unchecked")
    public E[] exportArray() {
        E[] result = (E[]) Array.newInstance(fItemClass, size());
        return toArray(result);
    }
}
