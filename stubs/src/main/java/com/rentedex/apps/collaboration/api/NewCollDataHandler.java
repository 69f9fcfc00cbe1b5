/* Stand-in for the other application's NewCollDataHandler: only the members this module calls. */
package com.rentedex.apps.collaboration.api;

public abstract class NewCollDataHandler {
}
