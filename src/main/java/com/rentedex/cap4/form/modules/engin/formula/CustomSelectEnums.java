/*
 * Defines preset variables for custom dropdown fields in two nested enums: organization variables
 * that resolve to ID strings for the logged-in user, and date variables that resolve to time
 * ranges. Each constant carries a key, a default text, a field type, an input type, a
 * canSetDefault flag and an i18n key, and builds a FormFieldBean from these when it is created.
 * Callers find a constant by key or by localized text, with the key tried first, and then ask it
 * for its value. Organization values come from the OrgManager bean and FormulaOrgFunction. Date
 * ranges come from FormulaDateFunction date strings, parsed by DateUtil and widened to whole days
 * by Datetimes.
 */
package com.rentedex.cap4.form.modules.engin.formula;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.function.FormulaDateFunction;
import com.rentedex.cap4.form.modules.engin.formula.function.FormulaOrgFunction;
import com.rentedex.cap4.form.util.Enums.FieldType;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.bo.MemberPost;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Datetimes;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Holds no state of its own besides the logger; it only groups the two enums.
 */
public class CustomSelectEnums {

  /**
   * Shared by DateTime4CustomSelect, which logs the exceptions getValue catches and an unmatched
   * constant in getTimeValue.
   */
  private static final Log LOGGER = CtpLogFactory.getLog(CustomSelectEnums.class);

  /**
   * Every constant here is VARCHAR with canSetDefault false; the input type is member, department
   * or multi-department, and getIdValue turns the constant into one or more comma-joined IDs.
   */
  public static enum SystemVar4CustomSelect {// 自定义下拉框的枚举数据

    org_currentUserDeptManagerId("org_currentUserDeptManagerId", "登录人员部门主管ID", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MEMBER.getKey(), false, "form.formula.formulavar.currentUserDeptManagerId"),
    org_currentUserSuperiorDeptManagerId("org_currentUserSuperiorDeptManagerId", "登录人员所在上级部门主管ID", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MEMBER.getKey(), false, "form.formula.formulavar.currentUserSuperiorDeptManagerId"),
    /**
     * Resolved from the user's concurrent posts, so this can yield several department IDs.
     */
    org_currentUserJZDeptId("org_currentUserJZDeptId", "登录人员所在兼职部门ID", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_DEPARTMENT.getKey(), false, "form.formula.formulavar.currentUserJZDeptId"),
    org_currentUserDepartmentId("org_currentUserDepartmentId", "登录人员所在部门ID", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_DEPARTMENT.getKey(), false, "form.formula.formulavar.currentUserDepartmentId"),
    org_currentUserSuperiorDeptId("org_currentUserSuperiorDeptId", "登录人员所在上级部门ID", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_DEPARTMENT.getKey(), false, "form.formula.formulavar.currentUserSuperiorDeptId"),
    /**
     * The include-child variants return the same single ID as their plain counterparts in
     * getIdValue; only their multi-department input type differs.
     */
    org_currentUserIncludeChildDepartmentId("org_currentUserIncludeChildDepartmentId", "登录人员所在部门ID(包含子部门)", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey(), false, "form.formula.formulavar.currentUserIncludeChildDepartmentId"),
    org_currentUserIncludeChildSuperiorDeptId("org_currentUserIncludeChildSuperiorDeptId", "登录人员所在上级部门ID(包含子部门)", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey(), false, "form.formula.formulavar.currentUserIncludeChildSuperiorDeptId"),
    org_currentUserIncludeChildFirstDeptId("org_currentUserIncludeChildFirstDeptId", "登录人员所在一级部门ID(包含子部门)", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey(), false, "form.formula.formulavar.currentUserIncludeChildFirstDeptId");

    private String key;
    /**
     * Stored but never read back: getText resolves the i18n key instead of returning this default
     * text.
     */
    private String text;
    private String fieldType;
    private String inputType;

    /**
     * Mutable through setCanSetDefault; since each enum constant is a single shared instance, a
     * change is seen by every caller in the JVM.
     */
    private boolean canSetDefault;

    /**
     * Built once in the constructor and returned as the same instance by getFormFieldBean.
     */
    private FormFieldBean fieldBean;

    private String i18n;

    private SystemVar4CustomSelect(String key, String text, String fieldType, String inputType, boolean canSetDefault, String i18n) {
      // Must run before the bean is built, because getText, used on the last constructor line,
      // reads the i18n key; set later, that key would still be null there.
      setI18n(i18n);
      this.key = key;
      this.text = text;
      this.fieldType = fieldType;
      this.inputType = inputType;
      this.canSetDefault = canSetDefault;
      // The bean's text is resolved once, when the constant is created, and is not refreshed by
      // later calls to getFormFieldBean.
      this.fieldBean = new FormFieldBean(getKey(), getText(), getFieldType(), getInputType());
    }

    public String getKey() {
      return key;
    }

    /**
     * Looks up the resource string for the i18n key on every call rather than returning the stored
     * text.
     */
    public String getText() {
      return ResourceUtil.getString(getI18n());
    }

    public String getFieldType() {
      return fieldType;
    }

    public String getInputType() {
      return inputType;
    }

    public boolean isCanSetDefault() {
      return canSetDefault;
    }

    public void setCanSetDefault(boolean canSetDefault) {
      this.canSetDefault = canSetDefault;
    }

    public FormFieldBean getFormFieldBean() {
      return fieldBean;
    }

    /**
     * Linear scan over all constants with an exact, case-sensitive match; returns null when
     * nothing matches, including for a null key, since equals(null) is false.
     */
    public static SystemVar4CustomSelect getEnumByKey(String key) {
      for (SystemVar4CustomSelect e : SystemVar4CustomSelect.values()) {
        if (e.getKey().equals(key)) {
          return e;
        }
      }
      return null;
    }

    /**
     * Compares the given text with each constant's i18n key through FormUtil; the first match in
     * declaration order wins, and null means no match.
     */
    public static SystemVar4CustomSelect getEnumByText(String text) {
      for (SystemVar4CustomSelect e : SystemVar4CustomSelect.values()) {
        if(FormUtil.isEqualsWithI18nValue(text, e.i18n)){
          return e;
        }
      }
      return null;
    }

    /**
     * The key lookup runs first, so a string that is both a key and a localized text resolves to
     * the constant with that key.
     */
    public static SystemVar4CustomSelect getEnumByKeyOrText(String kText) {
      SystemVar4CustomSelect e = getEnumByKey(kText);
      if (e == null) {
        e = getEnumByText(kText);
      }
      return e;
    }

    /**
     * values() gives a fresh copy of the constant array on each call, so a caller changing the
     * array does not affect the enum.
     */
    public static SystemVar4CustomSelect[] getFormulaVars() {
      SystemVar4CustomSelect[] fvAry = SystemVar4CustomSelect.values();
      return fvAry;
    }

    public String getI18n() {
      return i18n;
    }

    public void setI18n(String i18n) {
      this.i18n = i18n;
    }


    /**
     * 获取当前系统变量表达式 id，多个值以逗号分隔
     * @throws BusinessException
     */
    public String getIdValue() throws BusinessException {
      // The OrgManager is fetched from the application context on each call rather than held in a
      // field.
      OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
      StringBuilder sb = new StringBuilder();
      switch (this) {
        case org_currentUserDeptManagerId:// 登录人员部门主管ID - 部门主管
          // The department ID arrives as a string; an empty one skips the manager lookup, and a
          // non-empty one must be numeric for Long.valueOf.
          String depId = FormulaOrgFunction.org_currentUserDepartmentId().toString();
          if (StringUtils.isNotEmpty(depId)) {
            // Each DepManager member ID is added after a comma; for members 11 and 12 the builder
            // holds ",11,12", which becomes "11,12" after the leading comma is stripped below.
            List<V3xOrgMember> members = orgManager.getMembersByRole(Long.valueOf(depId), OrgConstants.Role_NAME.DepManager.name());
            for(V3xOrgMember mem : members){
              sb.append(",").append(mem.getId());
            }
          }
          break;
        case org_currentUserSuperiorDeptManagerId:// 登录人员所在上级部门主管ID
          // Same flow as the case above, but for the superior department, whose managers are
          // collected the same way.
          String superiorDepId = FormulaOrgFunction.org_currentUserSuperiorDeptId().toString();
          if (StringUtils.isNotEmpty(superiorDepId)) {
            List<V3xOrgMember> members = orgManager.getMembersByRole(Long.valueOf(superiorDepId), OrgConstants.Role_NAME.DepManager.name());
            for(V3xOrgMember mem : members){
              sb.append(",").append(mem.getId());
            }
          }
          break;
        // Falls through, so both department keys return the same single department ID with no
        // leading comma.
        case org_currentUserDepartmentId: // 登录人员所在部门ID - 当前用户所在部门
        case org_currentUserIncludeChildDepartmentId: // 登录人员所在部门ID(包含子部门) - 当前用户所在部门
          sb.append(FormulaOrgFunction.org_currentUserDepartmentId());
          break;
        // Falls through in the same way: both keys return only the superior department's ID.
        case org_currentUserSuperiorDeptId: // 登录人员所在上级部门ID - 当前用户所在部门的上级部门
        case org_currentUserIncludeChildSuperiorDeptId: // 登录人员所在上级部门ID(包含子部门) - 当前用户所在部门的上级部门
          sb.append(FormulaOrgFunction.org_currentUserSuperiorDeptId());
          break;
        case org_currentUserJZDeptId: // 登录人员所在兼职部门ID - 兼职部门
          // Uses the current user's concurrent posts; each post adds its department ID, so two
          // posts in the same department give the same ID twice.
          List<MemberPost> memPostList = orgManager.getMemberConcurrentPosts(AppContext.currentUserId());
          for (MemberPost memPost : memPostList) {
            sb.append(",").append(memPost.getDepId());
          }
          break;
        case org_currentUserIncludeChildFirstDeptId: // 登录人员所在一级部门ID(包含子部门) - 当前用户所在部门的一级部门
          // Returns only the first-level department ID, the same single-value pattern as the other
          // department cases.
          sb.append(FormulaOrgFunction.org_currentUserFirstDeptId());
          break;
        default:
          break;
      }
      // Only the multi-value cases start with a comma; stripping just the first character turns
      // ",a,b" into "a,b" and leaves an empty builder alone.
      if (sb.length() > 0 && sb.charAt(0) == ',') {
        sb.deleteCharAt(0);
      }

      // Empty when no managers or concurrent posts are found or the department ID is empty.
      return sb.toString();//返回一个ID值
    }
  }

  /**
   * 日期范围枚举
   */
  public static enum DateTime4CustomSelect {

    /**
     * Every date constant is TIMESTAMP with datetime input and canSetDefault true; getTimeValue
     * maps each to a start and end Date, and getValue calls the formula function named by its key.
     */
    date_preSeason("date_preSeason", "上季度",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.preSeason.label"),
    date_thisSeason("date_thisSeason", "本季度",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.thisSeason.label"),
    date_nextSeason("date_nextSeason", "下季度",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.nextSeason.label"),
    date_preMonth("date_preMonth", "上月",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.preMonth.label"),
    date_thisMonth("date_thisMonth", "本月",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.thisMonth.label"),
    date_nextMonth("date_nextMonth", "下月",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.nextMonth.label"),
    date_preWeek("date_preWeek", "上周",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.preWeek.label"),
    date_thisWeek("date_thisWeek", "本周",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.thisWeek.label"),
    date_nextWeek("date_nextWeek", "下周",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.nextWeek.label"),
    date_yesterday("date_yesterday", "昨日",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.yesterday.label"),
    date_today("date_today", "本日",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.today.label"),
    date_tomorrow("date_tomorrow", "明日",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.tomorrow.label"),
    date_lastyear("date_lastyear", "去年",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.lastyear.label"),
    date_thisyear("date_thisyear", "本年",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.thisyear.label"),
    date_nextyear("date_nextyear", "明年",FieldType.TIMESTAMP.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey(), true, "form.formula.formulavar.nextyear.label");


    private String key;

    private String text;
    private String fieldType;
    private String inputType;

    private boolean canSetDefault;//是否能设置缺省值

    private FormFieldBean fieldBean;

    private String i18n;

    private DateTime4CustomSelect(String key, String text, String fieldType, String inputType, boolean canSetDefault, String i18n) {
      // Set first for the same reason as in SystemVar4CustomSelect: getText needs the i18n key
      // while the bean is built.
      setI18n(i18n);
      this.key = key;
      this.text = text;
      this.fieldType = fieldType;
      this.inputType = inputType;
      this.canSetDefault = canSetDefault;
      this.fieldBean = new FormFieldBean(getKey(), getText(), getFieldType(), getInputType());
    }

    public String getKey() {
      return key;
    }

    public String getText() {
      return ResourceUtil.getString(getI18n());
    }

    public String getFieldType() {
      return fieldType;
    }

    public String getInputType() {
      return inputType;
    }

    public boolean isCanSetDefault() {
      return canSetDefault;
    }

    public void setCanSetDefault(boolean canSetDefault) {
      this.canSetDefault = canSetDefault;
    }

    public FormFieldBean getFormFieldBean() {
      return fieldBean;
    }

    /**
     * Picks a function class from the key prefix and calls the static method whose name equals the
     * key; every key in this enum starts with "date_", so the date function class is used.
     */
    public String getValue() {
      String value = "";
      String keyValue = getKey();
      String className = "";
      try {
        if (null != keyValue) {
          if (keyValue.startsWith("org_")) {
            className = "com.rentedex.cap4.form.modules.engin.formula.function.FormulaOrgFunction";
          }
          else {
            if (keyValue.startsWith("date_")) {
              className = "com.rentedex.cap4.form.modules.engin.formula.function.FormulaDateFunction";
            }
          }
          // FormulaUtil resolves the class by name and invokes the method reflectively; any
          // failure it throws is caught below.
          Object result = FormulaUtil.invokeStaticMethod(className, keyValue);
          // A null result gives null, while a caught exception leaves the initial empty string, so
          // callers can tell the two outcomes apart.
          value = result == null ? null : String.valueOf(result);
        }
      }
      catch (Exception e) {
        // Errors are logged and swallowed, so callers never see an exception from getValue.
        LOGGER.error(e.getMessage(), e);
      }
      return value;
    }

    public static DateTime4CustomSelect getEnumByKey(String key) {
      for (DateTime4CustomSelect e : DateTime4CustomSelect.values()) {
        if (e.getKey().equals(key)) {
          return e;
        }
      }
      return null;
    }

    public static DateTime4CustomSelect getEnumByText(String text) {
      for (DateTime4CustomSelect e : DateTime4CustomSelect.values()) {
        if(FormUtil.isEqualsWithI18nValue(text, e.i18n)){
          return e;
        }
      }
      return null;
    }

    public static DateTime4CustomSelect getEnumByKeyOrText(String kText) {
      DateTime4CustomSelect e = getEnumByKey(kText);
      if (e == null) {
        e = getEnumByText(kText);
      }
      return e;
    }

    public static DateTime4CustomSelect[] getDateTimeVars() {
      DateTime4CustomSelect[] fvAry = DateTime4CustomSelect.values();
      return fvAry;
    }



    public String getI18n() {
      return i18n;
    }

    public void setI18n(String i18n) {
      this.i18n = i18n;
    }

    /**
     * Returns a two-element array of start and end, each widened to the first and last time of its
     * day, computed against the current date at the time of the call.
     */
    public Date[] getTimeValue(){
      // The Calendar starts at the current date and is moved only by the yesterday and tomorrow
      // cases; the other cases take their dates from FormulaDateFunction.
      Date currentDate = DateUtil.currentDate();
      Calendar c = Calendar.getInstance();
      c.setTime(currentDate);
      Date startTime = null;
      Date endTime = null;

      /**
       * 	本日
       * 	昨日
       * 	明日
       * 	明年
       * 	本月
       * 	下月
       * 	上月
       * 	本周
       * 	下周
       * 	本季度
       * 	上周
       * 	下季度
       * 	上季度
       * 	本年
       * 	去年
       */
      switch (this) {
        case date_preSeason:
          // 上季度第一天的起始时间到最后一天的结束时间
          startTime = Datetimes.getTodayFirstTime(DateUtil.toDate(FormulaDateFunction.date_firstDay4PreviousSeason().toString()));
          endTime =  Datetimes.getTodayLastTime(DateUtil.toDate(FormulaDateFunction.date_lastDay4PreviousSeason().toString()));
          break;
        case date_thisSeason:
          startTime = Datetimes.getTodayFirstTime(DateUtil.toDate(FormulaDateFunction.date_firstDay4ThisSeason().toString()));
          endTime =  Datetimes.getTodayLastTime(DateUtil.toDate(FormulaDateFunction.date_lastDay4ThisSeason().toString()));
          break;
        case date_nextSeason:
          startTime = Datetimes.getTodayFirstTime(DateUtil.toDate(FormulaDateFunction.date_firstDay4NextSeason().toString()));
          endTime =  Datetimes.getTodayLastTime(DateUtil.toDate(FormulaDateFunction.date_lastDay4NextSeason().toString()));
          break;
        case date_preMonth:
          // Same pattern at month granularity: the first day's start time to the last day's end
          // time.
          startTime = Datetimes.getTodayFirstTime(DateUtil.toDate(FormulaDateFunction.date_firstDay4PreviousMonth().toString()));
          endTime = Datetimes.getTodayLastTime( DateUtil.toDate(FormulaDateFunction.date_lastDay4PreviousMonth().toString()));
          break;
        case date_thisMonth:
          startTime = Datetimes.getTodayFirstTime(DateUtil.toDate(FormulaDateFunction.date_firstDay4ThisMonth().toString()));
          endTime = Datetimes.getTodayLastTime( DateUtil.toDate(FormulaDateFunction.date_lastDay4ThisMonth().toString()));
          break;
        case date_nextMonth:
          startTime = Datetimes.getTodayFirstTime(DateUtil.toDate(FormulaDateFunction.date_firstDay4NextMonth().toString()));
          endTime = Datetimes.getTodayLastTime( DateUtil.toDate(FormulaDateFunction.date_lastDay4NextMonth().toString()));
          break;
        case date_preWeek:
          // Week ranges follow the same pattern, using the first and last day returned by the week
          // functions.
          startTime = Datetimes.getTodayFirstTime(DateUtil.toDate(FormulaDateFunction.date_firstDay4PreviousWeek().toString()));
          endTime = Datetimes.getTodayLastTime( DateUtil.toDate(FormulaDateFunction.date_lastDay44PreviousWeek().toString()));
          break;
        case date_thisWeek:
          startTime = Datetimes.getTodayFirstTime(DateUtil.toDate(FormulaDateFunction.date_firstDay4ThisWeek().toString()));
          endTime = Datetimes.getTodayLastTime( DateUtil.toDate(FormulaDateFunction.date_lastDay4ThisWeek().toString()));
          break;
        case date_nextWeek:
          startTime = Datetimes.getTodayFirstTime(DateUtil.toDate(FormulaDateFunction.date_firstDay4NextWeek().toString()));
          endTime = Datetimes.getTodayLastTime( DateUtil.toDate(FormulaDateFunction.date_lastDay4NextWeek().toString()));
          break;
        case date_yesterday:// 昨日
          // Calendar.add rolls over month and year bounds, so on January 1 this gives December 31
          // of the previous year.
          c.add(Calendar.DATE, -1);
          startTime = Datetimes.getTodayFirstTime(c.getTime());
          // Start and end come from the same shifted day, so the range covers exactly that one
          // day.
          endTime = Datetimes.getTodayLastTime(c.getTime());
          break;
        case date_today://本日
          // Uses the current date directly, since no shift is needed.
          startTime = Datetimes.getTodayFirstTime(currentDate);//当天起始时间
          endTime = Datetimes.getTodayLastTime(currentDate);//当天结束时间
          break;
        case date_tomorrow:
          // Rolls forward across bounds in the same way, so December 31 becomes January 1 of the
          // next year.
          c.add(Calendar.DATE, 1);
          startTime = Datetimes.getTodayFirstTime(c.getTime());
          endTime = Datetimes.getTodayLastTime(c.getTime());
          break;
        case date_lastyear:
          // Year ranges run from the first day's start time to the last day's end time.
          startTime = Datetimes.getTodayFirstTime(DateUtil.toDate(FormulaDateFunction.date_firstDay4PreviousYear().toString()));
          endTime = Datetimes.getTodayLastTime( DateUtil.toDate(FormulaDateFunction.date_lastDay4PreviousYear().toString()));
          break;
        case date_thisyear:
          startTime = Datetimes.getTodayFirstTime(DateUtil.toDate(FormulaDateFunction.date_firstDay4ThisYear().toString()));
          endTime = Datetimes.getTodayLastTime( DateUtil.toDate(FormulaDateFunction.date_lastDay4ThisYear().toString()));
          break;
        case date_nextyear:
          startTime = Datetimes.getTodayFirstTime(DateUtil.toDate(FormulaDateFunction.date_firstDay4NextYear().toString()));
          endTime = Datetimes.getTodayLastTime( DateUtil.toDate(FormulaDateFunction.date_lastDay4NextYear().toString()));
          break;
        // No current constant reaches this branch, since each of the 15 has its own case; a
        // constant without a case is logged here and gets a null start and end.
        default:
          LOGGER.error("===DateTime4CustomSelect枚举不对！！！===");
          break;
      }

      // A new array on each call; an entry is null only when no case matched.
      return new Date[]{startTime,endTime};
    }
  }

}
