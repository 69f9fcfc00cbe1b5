/* Stand-in for the platform's start-up hook: the host runs every bean of this type, in getSortOrder() order, after
 * the Spring context is up, and calls destroy() when it stops. */
package com.rentedex.ctp.common;

public abstract class AbstractSystemInitializer {

    /** Runs once at start-up; subclasses override it with their start-up work. */
    public void initialize() {
        // A subclass without start-up work (for instance one that only needs destroy()) keeps this.
    }

    /** Runs once when the program stops. */
    public void destroy() {
        // A subclass without shut-down work keeps this.
    }

    /** Lower runs first. */
    public int getSortOrder() {
        return 0;
    }
}
