/* Stand-in for the other application's AIApi: only the members this module calls. */
package com.rentedex.apps.ai.api;

public class AIApi {
}
