/* Stand-in for the platform's FormLogManager: only the members this module calls. */
package com.rentedex.ctp.form.modules.bind;

public class FormLogManager {
}
