/*
 * Component named formLogs that changes only the filter flags and inherits everything else; its
 * six-argument filter sets filterHW and filterCustom and leaves all other flags false.
 */
package com.rentedex.cap4.form.modules.component.impl;

import com.rentedex.cap4.form.modules.component.Left2RightFilterVO;
import com.rentedex.ctp.common.log.CtpLogFactory;

import org.apache.commons.logging.Log;

/**
 * 表单日志组件的过滤
 *
 */
public class ComponentLeft2Right4FormLogs extends SimpleLeft2RightImpl {
	private static final Log LOGGER = CtpLogFactory.getLog(ComponentLeft2Right4FormLogs.class);
	
	@Override
	public String getName() {
		return "formLogs";
	}
	
	@Override
	public Left2RightFilterVO getFilterVO() {
		return new Left2RightFilterVO(false, true, false, false, false, true);
	}
}
