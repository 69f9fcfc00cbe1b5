/* Stand-in for the utility library's array list: only the members this module calls. */
package org.songjian.utils;

import java.util.ArrayList;
import java.util.Collection;

/** An ArrayList that can be emptied and given a fresh capacity in one call. */
public class ArrayListEx<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public ArrayListEx(int aCapacity) {
        super(aCapacity);
    }

    public ArrayListEx(Collection<? extends E> aItems) {
        super(aItems);
    }

    /** Empties the list and sets its storage back to aCapacity. */
    public void reNew(int aCapacity) {
        clear();
        trimToSize();
        ensureCapacity(aCapacity);
    }
}
