/*
 * Distinguishes the two expression kinds, condition and formula, each with a key and a display
 * name. getType looks a constant up by exact key and returns null when none matches. The
 * constructor stores its label argument as the key.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.enums;

public enum ExpressionType {

  condition("componentType_condition", "条件式"), formula("componentType_formula", "计算式");

  ExpressionType(String label, String name) {
    this.key = label;
    this.name = name;
  }
  public static ExpressionType  getType(String key){
      for(ExpressionType type:ExpressionType.values()){
          if(type.getKey().equals(key)){
              return type;
          }
      }
      return null;
  }
  public boolean isCondition(){
      return this==condition?true:false;
  }
  public boolean isFormula(){
      return this==formula?true:false;
  }
  private String name;
  private String key;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

}
