/* Stand-in for the other application's ColIndexFormContentManager: only the members this module calls. */
package com.rentedex.apps.collaboration.manager;

public interface ColIndexFormContentManager {
}
