/*
 * Default ComponentLeft2Right implementation, registered under "base" with sort -1 and a default
 * filter object. filterFieldList looks up its filter by getName(), so a subclass that overrides
 * only getName reuses this flow with its own registered filter. The system-variable and portal
 * lists always come back as new empty lists.
 */
package com.rentedex.cap4.form.modules.component.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.component.ComponentLeft2Right;
import com.rentedex.cap4.form.modules.component.Left2RightFilterVO;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.ArrayList;
import java.util.List;

public class SimpleLeft2RightImpl implements ComponentLeft2Right {

    @Override
    public String getName() {
        return "base";
    }

    @Override
    public List<Left2RightVO> filterFieldList(FormBean formBean) throws BusinessException {
        // The filter comes from the registry, not from this instance's getFilterVO, so it is the
        // object captured when Left2RightUtil first loaded the beans.
        List<FormFieldBean> fieldBeans = Left2RightUtil.filterFormFieldBean(formBean, Left2RightUtil.getFilterVO(getName()));
        return Left2RightUtil.convertFields2Vos(fieldBeans, true);
    }

    @Override
    public List<Left2RightVO> filterSystemVarList(FormBean formBean) {
        return new ArrayList<>();
    }

    @Override
    public List<Left2RightVO> filterFieldList4Portal(FormBean formBean, Long queryId) throws BusinessException {
        return new ArrayList<>();
    }

    @Override
    public List<Left2RightVO> filterSystemVarList4Portal(FormBean formBean, Long queryId) throws BusinessException {
        return new ArrayList<>();
    }

    @Override
    public Integer getSort() {
        return -1;
    }

    @Override
    public Left2RightFilterVO getFilterVO() {
        return new Left2RightFilterVO();
    }
}
