/* Stand-in for the platform's FormRelationManager: only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.relation;

public class FormRelationManager {
}
