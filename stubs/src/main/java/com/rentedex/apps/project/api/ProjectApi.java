/* Stand-in for the other application's ProjectApi: only the members this module calls. */
package com.rentedex.apps.project.api;

public class ProjectApi {
}
