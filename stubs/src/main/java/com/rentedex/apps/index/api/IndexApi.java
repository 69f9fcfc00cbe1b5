/* Stand-in for the other application's IndexApi: only the members this module calls. */
package com.rentedex.apps.index.api;

public class IndexApi {
}
