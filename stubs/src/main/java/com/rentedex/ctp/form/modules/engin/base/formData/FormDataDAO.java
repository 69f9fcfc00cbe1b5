/* Stand-in for the platform's FormDataDAO: only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.base.formData;

public class FormDataDAO {
}
