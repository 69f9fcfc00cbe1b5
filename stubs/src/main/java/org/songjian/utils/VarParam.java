/* Stand-in for the utility library's out-parameter holder: only the members this module calls. */
package org.songjian.utils;

/** Holds one value that a callee sets for its caller. */
public class VarParam<T> {

    public T fValue;

    public VarParam() {
    }

    public VarParam(T aValue) {
        fValue = aValue;
    }

    public T getValue() {
        return fValue;
    }

    public void setValue(T aValue) {
        fValue = aValue;
    }
}
