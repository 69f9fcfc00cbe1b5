/* Stand-in for the other application's MplusExtApi: only the members this module calls. */
package com.rentedex.apps.mplus.api;

public class MplusExtApi {
}
