/* Stand-in for the other application's VReportApi: only the members this module calls. */
package com.rentedex.apps.vreport.api;

public class VReportApi {
}
