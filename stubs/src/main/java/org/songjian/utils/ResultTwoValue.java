/* Stand-in for the utility library's pair holder: only the members this module calls. */
package org.songjian.utils;

/** Two values returned together. */
public class ResultTwoValue<A, B> {

    public A Value1;
    public B Value2;

    public ResultTwoValue() {
    }

    public ResultTwoValue(A aValue1, B aValue2) {
        Value1 = aValue1;
        Value2 = aValue2;
    }
}
