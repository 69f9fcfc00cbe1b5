/* Stand-in for the other application's M3Api: only the members this module calls. */
package com.rentedex.apps.m3.api;

public class M3Api {
}
