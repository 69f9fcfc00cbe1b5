/* Stand-in for the platform's table-value sign DAO: only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.base.formBase;

public class FormTableValueSignDAO {
}
