/* Stand-in for the other application's CollaborationApi: only the members this module calls. */
package com.rentedex.apps.collaboration.api;

public class CollaborationApi {
}
