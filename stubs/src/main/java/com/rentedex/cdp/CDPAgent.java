/* Stand-in for the other application's CDPAgent: only the members this module calls. */
package com.rentedex.cdp;

public class CDPAgent {
}
