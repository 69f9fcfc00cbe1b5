/*
 * Component named relationItem with sort 2. It filters form fields by flags, then by the relation
 * id passed as extParams through the thread context, which the controller sets before this call.
 */
package com.rentedex.cap4.form.modules.component.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.component.Left2RightFilterVO;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * 关联项
 *
 */
public class ComponentLeft2Right4RelationItem extends SimpleLeft2RightImpl {
	private static final Log LOGGER = CtpLogFactory.getLog(ComponentLeft2Right4RelationItem.class);
	
	@Override
	public String getName() {
		return "relationItem";
	}
	
	@Override
	public Integer getSort() {
		return 2;
	}
	
	@Override
	public List<Left2RightVO> filterFieldList(FormBean formBean) throws BusinessException {
		List<FormFieldBean> fieldBeans = Left2RightUtil.filterFormFieldBean(formBean, Left2RightUtil.getFilterVO(getName()));
		List<FormFieldBean> resultField = new ArrayList<FormFieldBean>();
		
		// extParams 格式：关联ID[,是否过滤]
		String idStr = String.valueOf((Object) AppContext.getThreadContext("extParams"));
		// For example, "15,false" gives relationId 15 and turns relation filtering off, while "15"
		// keeps filtering on. With three or more parts the flag is ignored and filtering stays on.
		String[] arr = idStr.split(",");
		// An empty first part gives 0, which lets no relation field through.
		Long relationId = StringUtil.checkNull(arr[0]) ? 0L : Long.valueOf(arr[0]).longValue();
		
		boolean needFilter = true;
		if(arr.length == 2){
			needFilter = Boolean.parseBoolean(arr[1]);
		}
		
		for (FormFieldBean field : fieldBeans) {
			if(!needFilter){
				resultField.add(field);
				continue;
			}
			
			// Non-relation fields always pass; relation fields pass only when their relation id
			// equals a non-zero relationId.
			if(!field.isRelationField()){
				resultField.add(field);
				continue;
			}
			
			if(relationId.longValue() != 0L && field.getRelationId() == relationId.longValue()){
				resultField.add(field);
			}
		}
		
		return Left2RightUtil.convertFields2Vos(resultField, false);
	}
	
	//不过滤图片
	@Override
	public Left2RightFilterVO getFilterVO() {
		return new Left2RightFilterVO(false, true, false, false, false, true);
	}
}
