/* Stand-in for the other application's MobileMessageManager: only the members this module calls. */
package com.rentedex.v3x.mobile.message.manager;

public class MobileMessageManager {
}
