/* Stand-in for the collaboration application's query condition names: only the members this module calls. */
package com.rentedex.apps.collaboration.enums;

public enum ColQueryCondition {

    templeteIds, currentUser, state
}
