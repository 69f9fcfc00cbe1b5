/* Stand-in for the platform's FormApi4Cap3: only the members this module calls. */
package com.rentedex.ctp.form.api;

public class FormApi4Cap3 {
}
