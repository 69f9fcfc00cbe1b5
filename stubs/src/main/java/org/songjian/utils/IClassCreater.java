/* Stand-in for the utility library's object factory contract: only the members this module calls. */
package org.songjian.utils;

/** Makes a new object on demand. */
public interface IClassCreater<T> {
    T createObject();
}
