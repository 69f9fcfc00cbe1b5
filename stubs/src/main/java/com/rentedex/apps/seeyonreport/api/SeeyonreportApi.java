/* Stand-in for the other application's SeeyonreportApi: only the members this module calls. */
package com.rentedex.apps.seeyonreport.api;

public class SeeyonreportApi {
}
