/*
 * Holds the constants for form relation fields: one int level, SELECT_LEVEL at 0, and several
 * fixed string names.
 */
package com.rentedex.cap4.form.modules.engin.relation.constant;

/**
 * 表单关联关系字段常量
 */
public class CAPFormRelationConstant {

  public final static int                SELECT_LEVEL  = 0;

  public final static String            ENUM_ID       = "enumId";
  public final static String            ENUM_LEVEL = "enumLevel";
  public final static String            MODULE_TYPE = "moduleType";
  public final static String            MASTER_DATA_ID = "masterDataId";

  public final static String            CONTENT_TEMPLATE_ID = "contentTemplateId";

}
