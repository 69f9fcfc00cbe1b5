/*
 * Declares no fields or methods, so instances carry no state.
 */
package com.rentedex.cap4.form.vo;

public class SelectedDateVo {
}
