/* Stand-in for the platform's Stack: only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.formula.validate;

public class Stack {
}
