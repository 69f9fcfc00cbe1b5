/* Stand-in for the platform's SerialNumberManager: only the members this module calls. */
package com.rentedex.ctp.form.modules.serialNumber;

public class SerialNumberManager {
}
