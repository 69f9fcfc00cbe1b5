/*
 * Keeps a true/false flag for every ElementType plus an error message; the constructor starts
 * every flag at false, addElementType switches the given types on, isInContainer reads a flag and
 * clear switches all flags off again without removing any key.
 */
package com.rentedex.cap4.form.modules.engin.formula.validate;

import java.util.HashMap;
import java.util.Map;

public class ElementTypeContainer {
    private Map<ElementType, Boolean> container = new HashMap<ElementType, Boolean>(ElementType.values().length);
    private String errorMsg = "";

    /**
     * Package-private, so only code in this package can create a container.
     */
    ElementTypeContainer() {
        ElementType[] types = ElementType.values();
        if (types.length > 0) {
            for (ElementType elementType : types) {
                container.put(elementType, false);
            }

        }
    }

    public void clear() {
        for (Map.Entry<ElementType, Boolean> entry : container.entrySet()) {
            entry.setValue(false);
        }
    }

    public void addElementType(ElementType... elementTypes) {
        if (elementTypes != null) {
            for (ElementType et : elementTypes) {
                container.put(et, true);
            }
        }
    }

    public boolean isInContainer(ElementType et) {
        // Boolean.TRUE.equals turns a missing entry or a null argument into false rather than
        // throwing on unboxing.
        return Boolean.TRUE.equals(container.get(et));
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
