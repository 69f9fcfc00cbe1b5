/* Stand-in for the utility library's "not found" marker: only the members this module calls. */
package org.songjian.utils;

/** One shared marker object that stands for "looked up, nothing found". */
public final class NotFoundObj {

    private static final NotFoundObj NOT_FOUND = new NotFoundObj();

    private NotFoundObj() {
    }

    public static NotFoundObj getNotFound() {
        return NOT_FOUND;
    }

    public static boolean isNotFoundObj(Object aObj) {
        return aObj == NOT_FOUND;
    }

    @Override
    public String toString() {
        return "<not found>";
    }
}
