/*
 * Abstract base for map-based field controls, usable only when both the cap4 and map plugins are
 * present. The VARCHAR value holds the numeric id of a location record. The display and
 * protected-value paths fetch the lbsManager bean and resolve that id to the record's address. The
 * capability flags exclude search conditions, calculations, word injection, workflow branches,
 * batch update and extension. Sub-tables and relations are allowed.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.lbs.manager.LbsManager;
import com.rentedex.ctp.common.lbs.vo.AttendanceListItem;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.util.List;

/**
 * 地图类
 *
 */
public abstract class FormFieldMapCtrl extends FormFieldCtrl {

    public boolean canInSearchCondition() {
        return false;
    }

    /**
     * ctrl默认值枚举信息集合
     *
     * @param externalType 外部类型
     * @return
     */
    @Override
    public List<String[]> getListShowDefaultVal(Integer externalType) {
        return null;
    }

    @Override
    public boolean canInCalc() {
        return false;
    }

    public boolean canInSubTable() {
        return true;
    }

    public boolean canInjectionWord() {
        return false;
    }

    public boolean canInWorkFlowBranch() {
        return false;
    }

    @Override
    public boolean canBathUpdate() {
        return false;
    }

    public boolean canUse() {
        // Both plugins must be present; missing either one disables every map control that
        // inherits this method.
        return  AppContext.hasPlugin("cap4")
                && AppContext.hasPlugin("map");
    }

    public boolean canUse(Enums.FormType formType) {
        return this.canUse();
    }

    public InputTypeCategory getCategory() {
        return InputTypeCategory.BUSINESS;
    }

    public Enums.FieldType[] getFieldType() {
        return new Enums.FieldType[]{Enums.FieldType.VARCHAR};
    }

    @Override
    public boolean canRelation() {
        return true;
    }

    @Override
    public boolean canExtend() {
        return false;
    }

    public boolean isAttachment() {
        return false;
    }

    /**
     * 是否有条码内容，是则条形码内容为fieldName，否则条形码内容为其值
     * @return
     */
    public boolean barcodeContent() {
        return false;
    }

    public void init() {
    }

    public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub, boolean forExport) throws BusinessException {
        // An empty value leaves returnArr untouched, and so does an id with no matching record. A
        // non-numeric value makes Long.parseLong throw, and that exception is not caught here.
        if(!StringUtil.checkNull(valueStr)) {
            LbsManager lbsManager = (LbsManager) AppContext.getBean("lbsManager");
            Long varId = Long.parseLong(valueStr);
            AttendanceListItem item = lbsManager.getAttendanceInfoById(varId);
            if(null != item) {
                // Slot 0 becomes the parsed Long id, and both text slots show the record's
                // address.
                returnArr[0] = varId;
                returnArr[1] = item.getLbsAddr();//显示地址为首要
                returnArr[2] = item.getLbsAddr();
            }
        }
    }

    @Override
    public String getProtectedValue(Object value) {
        LbsManager lbsManager = ((LbsManager) AppContext.getBean("lbsManager"));
        try {
            String dbValue = getDbValue(value);
            // A blank stored value is returned unchanged without calling the location manager.
            if(Strings.isBlank(dbValue)){
                return dbValue;
            }
            Long varId = Long.parseLong(getDbValue(value));
            AttendanceListItem item = lbsManager.getAttendanceInfoById(varId);
            // If no record is found, the raw stored id is returned. Only BusinessException falls
            // back to that id; any other failure is passed to the caller.
            return null != item ? item.getLbsAddr() : dbValue;
        } catch (BusinessException e) {
            return getDbValue(value);
        }
    }

    /**
     * 获取表单默认值
     *
     * @param defaultValue
     * @return
     */
    public String[] getDefaultVal(String defaultValue) {
        String[] returnValue = new String[2];
        // The id slot and the display slot both receive the value of the formula variable named by
        // defaultValue.
        returnValue[0] = returnValue[1] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
        return returnValue;
    }
}
