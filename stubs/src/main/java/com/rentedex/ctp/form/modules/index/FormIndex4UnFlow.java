/* Stand-in for the platform's FormIndex4UnFlow: only the members this module calls. */
package com.rentedex.ctp.form.modules.index;

public class FormIndex4UnFlow {
}
