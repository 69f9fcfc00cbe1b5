/* Stand-in for the platform's FormService: only the members this module calls. */
package com.rentedex.ctp.form.service;

public class FormService {
}
