/*
 * Has no members; an instance holds no data beyond its identity.
 */
package com.rentedex.cap4.form.vo;

public class ShowCheckboxVo {
}
