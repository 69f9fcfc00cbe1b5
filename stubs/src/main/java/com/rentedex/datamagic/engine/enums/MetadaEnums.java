/* Stand-in for the data-service engine's enumerations: only the members this module calls. */
package com.rentedex.datamagic.engine.enums;

public class MetadaEnums {

    /** What a generated source is. */
    public enum ObjectType {
        /** A metadata entity class. */
        ENTITY,
        /** A service interface. */
        INTERFACE,
        /** An implementation class. */
        IMPLEMENT
    }
}
