/* Stand-in for the platform's CAPMenuManager: only the members this module calls. */
package com.rentedex.ctp.form.modules.business;

public class CAPMenuManager {
}
