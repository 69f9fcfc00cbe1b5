/* Stand-in for the collaboration application's handling kinds: only the members this module calls. */
package com.rentedex.apps.collaboration.enums;

public enum ColHandleType {

    finish, wait, stepBack, specialback, stepStop, repeal, takeBack
}
