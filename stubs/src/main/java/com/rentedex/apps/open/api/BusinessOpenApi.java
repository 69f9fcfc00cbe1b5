/* Stand-in for the other application's BusinessOpenApi: only the members this module calls. */
package com.rentedex.apps.open.api;

public interface BusinessOpenApi {
}
