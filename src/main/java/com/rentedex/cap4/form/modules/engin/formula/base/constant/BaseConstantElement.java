/*
 * Acts as the entry point for constant elements in a formula. The constructor registers five
 * constant element classes under the keys "String", "Number", "Null", "DateTime" and "Timestamp"
 * through the inherited addElement. A constant's concrete class can then be looked up by that key.
 * Being a value element, a constant is treated as a value by bracket placement.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.constant;

import com.rentedex.cap4.form.modules.engin.formula.base.variation.BaseValueElement;
import com.rentedex.cap4.form.modules.engin.formula.constant.DateTimeConstantElement;
import com.rentedex.cap4.form.modules.engin.formula.constant.NullConstantElement;
import com.rentedex.cap4.form.modules.engin.formula.constant.NumberConstantElement;
import com.rentedex.cap4.form.modules.engin.formula.constant.StringConstantElement;
import com.rentedex.cap4.form.modules.engin.formula.constant.TimestampConstantElement;

public class BaseConstantElement extends BaseValueElement implements ExpressionConstantElement {

  public BaseConstantElement() {
    this.addElement("String", StringConstantElement.class);
    this.addElement("Number", NumberConstantElement.class);
    this.addElement("Null", NullConstantElement.class);
    this.addElement("DateTime", DateTimeConstantElement.class);
    this.addElement("Timestamp", TimestampConstantElement.class);
  }
}
