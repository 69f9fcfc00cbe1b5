/* Stand-in for the platform's formula validation stack: only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.formula.validate;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EmptyStackException;

public class Stack<T> {

    private final Deque<T> items = new ArrayDeque<T>();

    public void push(T item) {
        items.push(item);
    }

    /** Takes the newest item off the stack. */
    public T pop() {
        if (items.isEmpty()) {
            throw new EmptyStackException();
        }
        return items.pop();
    }

    public T peek() {
        return items.peek();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }
}
