/* Stand-in for the platform's FormManager: only the members this module calls. */
package com.rentedex.ctp.form.service;

public class FormManager {
}
