/* Stand-in for the platform's FormIndexModuleType: only the members this module calls. */
package com.rentedex.ctp.form.modules.index;

public class FormIndexModuleType {
}
