/* Stand-in for the other application's IndexEnable: only the members this module calls. */
package com.rentedex.apps.index.manager;

public interface IndexEnable {
}
