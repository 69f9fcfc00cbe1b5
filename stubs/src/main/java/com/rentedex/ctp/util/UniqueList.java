/* Stand-in for the platform's list without duplicates: only the members this module calls. */
package com.rentedex.ctp.util;

import java.util.ArrayList;
import java.util.Collection;

/** A list in insertion order that keeps each element (by equals) once: adding a present element does nothing. */
@SuppressWarnings("rawtypes")
public class UniqueList extends ArrayList {

    private static final long serialVersionUID = 1L;

    public UniqueList() {
        super();
    }

    public UniqueList(int initialCapacity) {
        super(initialCapacity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean add(Object o) {
        if (contains(o)) {
            return false;
        }
        return super.add(o);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void add(int index, Object o) {
        if (!contains(o)) {
            super.add(index, o);
        }
    }

    @Override
    public boolean addAll(Collection c) {
        boolean changed = false;
        for (Object o : c) {
            changed |= add(o);
        }
        return changed;
    }
}
