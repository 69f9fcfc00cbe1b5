/* Stand-in for the data-service engine's attribute types: only the members this module calls. */
package com.rentedex.datamagic.engine.domain;

public class AttributeType {

    /** The types an argument, a return value or a metadata attribute can have. */
    public enum Type {
        String("String"),
        Integer("Integer"),
        Long("Long"),
        Object("Object"),
        Map("Map"),
        ListArray("ListArray"),
        Customization("Customization");

        private final java.lang.String name;

        Type(java.lang.String name) {
            this.name = name;
        }

        public java.lang.String getName() {
            return name;
        }
    }

    private final Type type;

    public AttributeType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public java.lang.String getName() {
        return type.getName();
    }
}
