/* Stand-in for the other application's MplusApi: only the members this module calls. */
package com.rentedex.apps.mplus.api;

public class MplusApi {
}
