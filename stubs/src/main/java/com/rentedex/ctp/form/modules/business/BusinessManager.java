/* Stand-in for the platform's BusinessManager: only the members this module calls. */
package com.rentedex.ctp.form.modules.business;

public interface BusinessManager {
}
