/*
 * Supplies the field list for the "triggerItem" left-to-right picker, which sorts at position 6.
 * It first runs the shared Left2RightUtil filter with the filter object registered under this
 * name. It then drops more fields itself and converts the rest to view objects that carry their
 * table name.
 */
package com.rentedex.cap4.form.modules.component.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.component.Left2RightFilterVO;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.ArrayList;
import java.util.List;

public class ComponentLeft2Right4TriggerItem extends SimpleLeft2RightImpl {

    @Override
    public String getName() {
        return "triggerItem";
    }

    @Override
    public Integer getSort() {
        return 6;
    }

    @Override
    public List<Left2RightVO> filterFieldList(FormBean formBean) throws BusinessException {
        List<FormFieldBean> fieldBeans = Left2RightUtil.filterFormFieldBean(formBean, Left2RightUtil.getFilterVO(getName()));
        List<FormFieldBean> resultList = new ArrayList<>();
        // The "extParams" thread-context value selects the side. String.valueOf turns a missing
        // value into "null", so only an exact "right" turns on the right-side exclusion below.
        String leftOrRight = String.valueOf(AppContext.getThreadContext("extParams"));
        for(FormFieldBean fieldBean : fieldBeans){
            FormFieldComEnum comEnum = fieldBean.getInputTypeEnum();
            //排除非地图标注的lbs字段、序号字段（包括明细的序号字段），右侧排除流程处理意见
            if ((fieldBean.isLbs()&&comEnum!= FormFieldComEnum.MAP_MARKED)
                    || comEnum == FormFieldComEnum.LINE_NUMBER
                    ||("right".equals(leftOrRight) && comEnum == FormFieldComEnum.FLOWDEALOPITION)) {
                continue;
            }
            resultList.add(fieldBean);
        }
        return Left2RightUtil.convertFields2Vos(resultList, true);
    }

    @Override
    public Left2RightFilterVO getFilterVO() {
        // The nine flags are passed by position, so their meaning follows the order of the
        // Left2RightFilterVO constructor's parameters.
        return new Left2RightFilterVO(Boolean.FALSE,Boolean.TRUE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,Boolean.TRUE,Boolean.FALSE,Boolean.FALSE);
    }
}
