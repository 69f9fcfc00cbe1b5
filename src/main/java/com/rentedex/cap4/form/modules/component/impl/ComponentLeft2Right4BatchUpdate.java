/*
 * Component named batchUpdate with sort 1. Its field list comes from
 * CAP4FormBindDesignManager.getBathUpdateFields instead of the flag filter, and each field becomes
 * a picker entry whose value carries the owning table name. System variables come from the
 * inherited implementation.
 */
package com.rentedex.cap4.form.modules.component.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.cap4.form.modules.engin.bind.CAP4FormBindDesignManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * 批量操作
 *
 */
public class ComponentLeft2Right4BatchUpdate extends SimpleLeft2RightImpl {
	private static final Log LOGGER = CtpLogFactory.getLog(ComponentLeft2Right4BatchUpdate.class);
	/**
	 * Setter-injected; filterFieldList dereferences it, so it must be set before that method is
	 * called.
	 */
	private CAP4FormBindDesignManager cap4FormBindDesignManager;
	
	@Override
	public String getName() {
		return "batchUpdate";
	}
	
	@Override
	public Integer getSort() {
		return 1;
	}
	
	@Override
	public List<Left2RightVO> filterFieldList(FormBean formBean) throws BusinessException {
		List<FormFieldBean> list = cap4FormBindDesignManager.getBathUpdateFields(formBean);
		List<Left2RightVO> vos = new ArrayList<Left2RightVO>();
		for (FormFieldBean fieldBean : list) {
			// Passing true prefixes each value with the owner table name, so field f1 of table
			// formmain_1 gives formmain_1.f1.
			Left2RightVO vo = new Left2RightVO(fieldBean, true);
			vos.add(vo);
		}
		return vos;
	}
	
	public void setCap4FormBindDesignManager(CAP4FormBindDesignManager cap4FormBindDesignManager) {
		this.cap4FormBindDesignManager = cap4FormBindDesignManager;
	}
}
