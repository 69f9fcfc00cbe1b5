/*
 * Lists the value types a formula expression can produce, each with a numeric key and a name.
 * Number, Timestamp, DateTime and StringValue take their names from Enums.FieldType keys, while
 * Boolean and NullValue use literals. The predicates group types, for example isDateOrDateTime
 * covers both Timestamp and DateTime.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.enums;

import com.rentedex.cap4.form.util.Enums;

public enum ExpressionResultType {

  Number(1, Enums.FieldType.DECIMAL.getKey()), Boolean(2, "boolean"), Timestamp(3, Enums.FieldType.TIMESTAMP
      .getKey()), DateTime(4, Enums.FieldType.DATETIME.getKey()), NullValue(5, "nullvalue"), StringValue(6,
      Enums.FieldType.VARCHAR.getKey());
  private int key;
  private String name;

  ExpressionResultType(int key, String name) {
    this.key = key;
    this.name = name;
  }

  public boolean isNum() {
    return this == Number;
  }

  public boolean isBool() {
    return this == Boolean;
  }

  public boolean isStr() {
    return this == StringValue;
  }

  public boolean isNull() {
    return this == NullValue;
  }

  public boolean isDateOrDateTime() {
    return this == Timestamp || this == DateTime;
  }

  public int getKey() {
    return key;
  }

  public void setKey(int key) {
    this.key = key;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * "date" is checked first and maps to Timestamp, whatever its case. Any other name is matched
   * case-insensitively against each type's name, and no match, including null, returns null.
   */
  public static ExpressionResultType getResultType(String name) {
    if ("date".equalsIgnoreCase(name)) {
      return Timestamp;
    }
    for (ExpressionResultType type : ExpressionResultType.values()) {
      if (type.getName().equalsIgnoreCase(name)) {
        return type;
      }
    }
    return null;
  }
}
