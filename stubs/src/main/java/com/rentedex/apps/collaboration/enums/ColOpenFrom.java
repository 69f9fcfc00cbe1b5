/* Stand-in for the collaboration application's list names (where a collaboration is opened from): only the members this module calls. */
package com.rentedex.apps.collaboration.enums;

public enum ColOpenFrom {

    listPending, listDone, listSent, listWaitSend
}
