/*
 * Converts values between a form's fields and a magic service method's arguments and results, in
 * the invoker direction. The constructor builds name-to-type maps from the service detail, then
 * prepares the inherited target field mapping and loads the source form. getConvertor wires the
 * instance as its own MagicConvertor, so every convert call runs on this same object. Conversion
 * failures are logged and return null.
 */
package com.rentedex.cap4.magic.convertor;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.magic.convertor.log.dao.MagicConvertorLogDao;
import com.rentedex.cap4.magic.vo.AttributeType;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.cap4.magic.vo.ResultConfig;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;

public class MagicInvokerDefaultConvertor extends MagicConvertorFactory{
	
	/**
	 * Maps each argument attribute name to its type, collected from every argument group. If a
	 * name repeats across groups, the last one read wins.
	 */
	private Map<String, ConvertorType> rawDataType = new HashMap<String, ConvertorType>();
	
	/**
	 * Maps each result attribute name to its type, taken from the result config.
	 */
	private Map<String, ConvertorType> resultDataType = new HashMap<String, ConvertorType>();
	
	private MagicConvertorLogDao magicConvertorLogDao;
	
	private MagicConvertor mc = null;
	
	/**
	 * setMc must run before init, because init is reached through getMc. Passing the instance as a
	 * MagicConvertor means its class implements that interface through MagicConvertorFactory.
	 */
	public static MagicInvokerDefaultConvertor getConvertor(String businessID,String versionID,String methodName,long sourceFormId){
		MagicInvokerDefaultConvertor mpdc = new MagicInvokerDefaultConvertor(businessID,versionID,methodName,sourceFormId);
		mpdc.setMc(mpdc);
		mpdc.getMc().init(businessID, versionID, methodName);
		return mpdc;
	}
	
	
	protected MagicInvokerDefaultConvertor(String businessID,String versionID,String methodName,long sourceFormId){
		super(businessID,versionID,methodName);
		this.magicConvertorLogDao = (MagicConvertorLogDao)AppContext.getBean("magicConvertorLogDao");
		MagicServiceDetail msd =  super.getMagicServiceDetail();
		// Without a service detail, both type maps stay empty, and neither the target field
		// mapping nor the source form is loaded.
		if(msd != null){
			Map<String, List<AttributeType>> argsMapper = msd.getArgsMapper();
			if(argsMapper != null){
				Set<Entry<String, List<AttributeType>>> temp = argsMapper.entrySet();
				for(Entry<String, List<AttributeType>> temp1 : temp){
					List<AttributeType> atList = temp1.getValue();
					if(atList != null && !atList.isEmpty()){
						for(AttributeType at : atList){
							rawDataType.put(at.getName(), new ConvertorType(at.getLimitConfig()));
						}
					}
				}
			}
			
			
			ResultConfig resultConfig = msd.getResultConfig();
			if(resultConfig != null){
				List<AttributeType> resultAt = resultConfig.getAttrs();
				if(resultAt != null && !resultAt.isEmpty()){
					for(AttributeType at : resultAt){
						resultDataType.put(at.getName(), new ConvertorType(at.getLimitConfig()));
					}
				}
			}
	       super.initTargetFieldMapper(sourceFormId);
		   sourceFormBean = super.getCap4FormCacheManager().getForm(sourceFormId);
		}
		
	}
	
	
	
	@Override
	public Object convertArgsData(Object rawData, String rawFieldName, String targetFieldName) {
		// The source type comes from the inherited targetConvertDataType, keyed by the form-side
		// name. The target type comes from the argument map, keyed by the argument name. A missing
		// entry passes null into convert.
		ConvertorType ct = targetConvertDataType.get(rawFieldName);
		try {
			 ConvertorType targetDataType = rawDataType.get(targetFieldName);
			 ConvertResult result = mc.convert(rawData, ct, targetDataType);
			 saveArgsLog(result,rawFieldName,targetFieldName);
			 return result.getData();
		} catch (ConvertorException e) {
			LOGGER.error(e);
			return null;
		}
	}


	@Override
	public Object convertResultData(Object rawData, String rawFieldName, String targetFieldName) {
		// This is the reverse of convertArgsData: the result type, found by result name, is the
		// source, and the form-side type, found by target name, is the target.
		ConvertorType ct = targetConvertDataType.get(targetFieldName);
		try {
			ConvertorType targetDataType = resultDataType.get(rawFieldName);
			 ConvertResult result = mc.convert(rawData, targetDataType, ct);
			 saveArgsLog(result,rawFieldName,targetFieldName);
			 return result.getData();
		} catch (ConvertorException e) {
			LOGGER.error(e);
			return null;
		}
	}

	protected void saveResultLog(ConvertResult result, String rawFieldName,
			String targetFieldName) {
		saveArgsLog(result,rawFieldName,targetFieldName);
	}


	protected void saveArgsLog(ConvertResult result, String rawFieldName,
			String targetFieldName) {
	}
	
	public MagicConvertor getMc() {
		return mc;
	}

	private void setMc(MagicConvertor mc) {
		this.mc = mc;
	}
	private FormBean sourceFormBean;
	private static final Log LOGGER = CtpLogFactory.getLog(MagicInvokerDefaultConvertor.class);
}
