/* Stand-in for the platform's lock states: only the members this module calls. */
package com.rentedex.ctp.common.lock.manager;

public enum LockState {
    /** The lock is held and has not run out. */
    effective_lock,
    /** The lock's time ran out. */
    invalid_lock,
    /** No such lock. */
    none_lock
}
