/* Stand-in for the platform's body save states: only the members this module calls. */
package com.rentedex.ctp.common.content.mainbody;

public enum MainbodyStatus {
    STATUS_POST_SAVE,
    STATUS_POST_UPDATE
}
