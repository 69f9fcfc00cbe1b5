/* Stand-in for the platform's FormDataManager: only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.base.formData;

public class FormDataManager {
}
